/*
 * The activity starts on the home screen. After each tab selection the test checks the nav
 * controller's current destination, the class of the primary fragment, and that this fragment's
 * view is shown.
 */
package com.brarolix.xin

import android.os.Looper
import androidx.navigation.fragment.NavHostFragment
import com.brarolix.xin.ui.HomeFragment
import com.brarolix.xin.ui.LogFragment
import com.brarolix.xin.ui.RulesFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun bottomNavigationMovesBetweenTheThreeScreens() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottom_nav)!!
        assertTrue(host.childFragmentManager.primaryNavigationFragment is HomeFragment)
        for ((id, screen) in listOf(R.id.nav_rules to RulesFragment::class.java,
                R.id.nav_log to LogFragment::class.java, R.id.nav_home to HomeFragment::class.java)) {
            nav.selectedItemId = id
            // Selecting a tab only posts the navigation; idling the main looper runs it before the
            // assertions read the state.
            shadowOf(Looper.getMainLooper()).idle()
            // The menu item ids must equal the navigation destination ids for this check to hold.
            assertEquals(id, host.navController.currentDestination!!.id)
            val shown = host.childFragmentManager.primaryNavigationFragment!!
            assertEquals(screen, shown.javaClass)
            assertTrue(shown.requireView().isShown)
        }
    }
}
