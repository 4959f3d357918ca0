/*
 * Tests the rules screen and DnsFilter. It covers counts read from custom_rules.txt, the built-in
 * row's toast, the list dialogs with adding and deleting rules, and DnsFilter's matching,
 * whitelist priority and reload. openRules writes the blacklist file and waits for the count label
 * before returning, and openDialog clicks a row and returns the latest dialog, so every test works
 * on a loaded screen and a shown dialog.
 */
package com.brarolix.xin.ui

import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brarolix.xin.R
import com.brarolix.xin.filter.DnsFilter
import com.brarolix.xin.idleMain
import com.brarolix.xin.openScreen
import com.brarolix.xin.view
import com.brarolix.xin.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RulesFragmentTest {
    /**
     * A getter, so the application's filesDir is looked up on every use.
     */
    private val files get() = RuntimeEnvironment.getApplication().filesDir

    private fun openRules(vararg rules: String): RulesFragment {
        // Rules are joined by newlines; calling it with no rules writes an empty file, and the
        // wait is then for a count of 0.
        File(files, "custom_rules.txt").writeText(rules.joinToString("\n"))
        val fragment = openScreen<RulesFragment>(R.id.nav_rules)
        // The count label updates after an asynchronous load, so the test polls for the expected
        // size.
        waitUntil { fragment.binding.tvCustomBlackCount.text == "${rules.size} 条" }
        return fragment
    }

    private fun openDialog(fragment: RulesFragment, row: Int): android.app.Dialog {
        fragment.requireView().view<android.view.View>(row).performClick()
        // idleMain lets the dialog be created before getLatestDialog reads it.
        idleMain()
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun countsComeFromTheRuleFiles() {
        val fragment = openRules("ads.example.com", "track.example.net")
        // No whitelist file is written here, so the whitelist count is 0.
        assertEquals("2 条", fragment.binding.tvBlacklistCount.text)
        assertEquals("0 条", fragment.binding.tvWhitelistCount.text)
    }

    @Test
    fun builtInRowOnlyShowsItsToast() {
        val fragment = openRules()
        fragment.binding.rowBuiltin.performClick()
        assertEquals("来自 Miss-Xin 的内置规则，无法查看和更改哦", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun listDialogsShowTheCustomRulesAndClose() {
        val fragment = openRules("b.example.com", "a.example.com")
        val dialog = openDialog(fragment, R.id.row_custom_black)
        assertEquals("自定义黑名单", dialog.view<TextView>(R.id.tv_dialog_title).text)
        val list = dialog.view<RecyclerView>(R.id.rv_rules)
        assertEquals(2, list.adapter!!.itemCount)
        dialog.view<TextView>(R.id.tv_close).performClick()
        assertFalse(dialog.isShowing)
        val white = openDialog(fragment, R.id.row_custom_white)
        assertEquals("自定义白名单", white.view<TextView>(R.id.tv_dialog_title).text)
    }

    @Test
    fun addPutsAValidDomainOnTopAndRejectsOthers() {
        val fragment = openRules("a.example.com")
        val dialog = openDialog(fragment, R.id.row_custom_black)
        val field = dialog.view<EditText>(R.id.et_domain)
        val adapter = dialog.view<RecyclerView>(R.id.rv_rules).adapter!!
        // "  Ads.Example.ORG " is trimmed and lowercased to ads.example.org; it is then saved,
        // blocked by the fragment's filter and counted (1 to 2), and the field is cleared.
        field.setText("  Ads.Example.ORG ")
        dialog.view<android.view.View>(R.id.btn_add).performClick()
        assertEquals("", field.text.toString())
        assertEquals(2, adapter.itemCount)
        assertEquals("2 条", fragment.binding.tvCustomBlackCount.text)
        assertTrue(File(files, "custom_rules.txt").readLines().contains("ads.example.org"))
        assertTrue(fragment.filter.isBlocked("ads.example.org"))
        // An empty entry and the single label localhost are both refused with a toast, and the
        // list stays at 2.
        for (bad in listOf("", "localhost")) {
            field.setText(bad)
            dialog.view<android.view.View>(R.id.btn_add).performClick()
            assertEquals("请输入有效域名", ShadowToast.getTextOfLatestToast())
            assertEquals(2, adapter.itemCount)
        }
    }

    @Test
    fun deleteRemovesTheRowsRule() {
        val fragment = openRules("a.example.com", "b.example.com")
        val dialog = openDialog(fragment, R.id.row_custom_black)
        val list = dialog.view<RecyclerView>(R.id.rv_rules)
        // The dialog's list is never laid out on its own in the test; measure and layout create
        // the view holders so that row 0 can be found.
        list.measure(0, 0)
        list.layout(0, 0, 800, 800)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("a.example.com", row.view<TextView>(R.id.tv_rule_item).text)
        row.view<android.view.View>(R.id.iv_delete).performClick()
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("1 条", fragment.binding.tvCustomBlackCount.text)
        // Delete rewrites the file without the rule, and the filter stops blocking it.
        assertEquals(listOf("b.example.com"), File(files, "custom_rules.txt").readLines())
        assertFalse(fragment.filter.isBlocked("a.example.com"))
    }

    @Test
    fun filterMatchesParentsLetsTheWhitelistWinAndReloadsReplace() = runBlocking {
        // The blank line is skipped and the padded line is trimmed, so 2 rules load.
        File(files, "custom_rules.txt").writeText("example.com\n\n  ads.test  \n")
        val filter = DnsFilter(RuntimeEnvironment.getApplication())
        // Nothing is blocked before load runs.
        assertFalse(filter.isBlocked("example.com"))
        filter.load()
        assertTrue(filter.isBlocked("example.com"))
        // Matching ignores case and covers subdomains, but notexample.com is not a subdomain of
        // example.com, so it is not blocked.
        assertTrue(filter.isBlocked("cdn.Example.com"))
        assertTrue(filter.isBlocked("ads.test"))
        assertFalse(filter.isBlocked("notexample.com"))
        assertEquals(2, filter.getBlockedCount())
        filter.addWhitelistRule("cdn.example.com")
        assertFalse(filter.isBlocked("img.cdn.example.com"))
        assertTrue(filter.isBlocked("www.example.com"))
        filter.removeCustomRule("ads.test")
        assertFalse(filter.isBlocked("ads.test"))
        // Load replaces the rules instead of merging them: example.com is dropped, and with the
        // whitelist file gone the whitelist count is 0.
        File(files, "custom_rules.txt").writeText("other.org")
        File(files, "custom_rules_white.txt").delete()
        filter.load()
        assertFalse(filter.isBlocked("example.com"))
        assertTrue(filter.isBlocked("other.org"))
        assertEquals(0, filter.getWhitelistCount())
    }
}
