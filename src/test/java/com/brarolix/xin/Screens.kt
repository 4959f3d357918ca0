package com.brarolix.xin

import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.brarolix.xin.util.dataStore
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity as Android would and steps to a screen through the bottom navigation. */
fun <T : Fragment> openScreen(destination: Int): T {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // The idle below commits the navigation's fragment transaction before the host is queried.
    activity.findViewById<BottomNavigationView>(R.id.bottom_nav)!!.selectedItemId = destination
    idleMain()
    val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment
    @Suppress("UNCHECKED_CAST")
    return host.childFragmentManager.primaryNavigationFragment as T
}

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the condition holds: work on IO threads posts back to it. */
fun waitUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
    // System.currentTimeMillis is real time here, matching the background threads the condition
    // waits on.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        idleMain()
        if (condition()) return
        // The deadline is checked after the condition, so a condition met on the final pass still
        // succeeds.
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(10)
    }
}

fun <T : android.view.View> android.app.Dialog.view(id: Int): T = findViewById<T>(id)!!

fun <T : android.view.View> android.view.View.view(id: Int): T = findViewById<T>(id)!!

/** The view in the tree whose text is exactly this. */
fun android.view.View.withText(text: String): android.view.View? = when {
    this is android.widget.TextView && this.text.toString() == text -> this
    this is android.view.ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
    else -> null
}

/** The preferences DataStore is one per process, so each test starts it empty. */
fun clearPrefs() {
    // runBlocking waits until the cleared store is written before the test goes on.
    runBlocking { RuntimeEnvironment.getApplication().dataStore.edit { it.clear() } }
}

/**
 * Lets the app's preference writes finish before a test ends. DataStore runs an edit's transform in
 * the caller's context, here the main looper, which Robolectric empties between tests: a write left
 * waiting there would block every later edit. Edits run one at a time, so one made from another
 * thread ends only after those before it, while the main looper runs.
 */
@OptIn(DelicateCoroutinesApi::class)
fun settlePrefs() {
    val edit = GlobalScope.async(Dispatchers.IO) { RuntimeEnvironment.getApplication().dataStore.edit { } }
    waitUntil { edit.isCompleted }
}

/** The folder that stands for the device's root (stubs/device/bin/su), emptied; without root, su refuses. */
fun device(root: Boolean): java.io.File {
    // SU_ROOT must be set in the environment, since File(null) throws NullPointerException.
    val folder = java.io.File(System.getenv("SU_ROOT"))
    folder.deleteRecursively()
    folder.mkdirs()
    // The folder was just emptied, so the deny marker has to be recreated on each call without
    // root.
    if (!root) java.io.File(folder, "deny").createNewFile()
    return folder
}
