/*
 * Sets up the app's single activity: it colours and styles the system bars, inflates the layout
 * binding, initializes the block log with the application context, and links the bottom navigation
 * bar to the navigation host's controller.
 */
package com.brarolix.xin

import android.os.Bundle

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.setupWithNavController

import com.brarolix.xin.databinding.ActivityMainBinding
import com.brarolix.xin.util.BlockLog

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    // 权限请求，结果在此不做处理
    @JvmField val vpnPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { _ ->
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 状态栏/导航栏颜色
        window.statusBarColor = 0xFFFFF0F5.toInt()
        window.navigationBarColor = 0xFFFFF0F5.toInt()
        // The controller is asserted non-null, and the light-appearance flags switch the bar icons
        // to dark so they stay readable on the bar colour set above.
        val controller = WindowCompat.getInsetsController(window, window.decorView)!!
        controller.isAppearanceLightStatusBars = true
        controller.isAppearanceLightNavigationBars = true

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 初始化拦截日志
        BlockLog.init(applicationContext)

        // Navigation Graph + 底部导航
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host)
                as NavHostFragment
        val navController = navHostFragment.navController
        // Tapping a bottom item navigates to the graph destination with the same ID, and the
        // highlighted item follows later navigation.
        binding.bottomNav.setupWithNavController(navController)
    }
}
