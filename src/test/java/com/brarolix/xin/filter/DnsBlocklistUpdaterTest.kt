/*
 * Runs DnsBlocklistUpdater against a loopback HTTP server that answers from the lists map, keyed
 * by "/host/path". The companion's stream handler sends every https URL in this JVM to that
 * server, so the updater's own addresses are used unchanged. The test checks merging, failure
 * reports, when needsUpdate asks for a refresh, and what happens to the saved file when an update
 * fails.
 */
package com.brarolix.xin.filter

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

/** The updater against a local HTTP server that stands in for the three list hosts. */
@RunWith(RobolectricTestRunner::class)
class DnsBlocklistUpdaterTest {
    private val lists = mutableMapOf<String, String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val body = lists[exchange.requestURI.path]?.toByteArray()
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }

    init {
        // routed lives in the companion because the handler is installed once per JVM; each
        // instance writes in the port of its own server.
        routed = server.address.port
    }

    @Test
    fun mergesTheSourcesThatAnswerAndNeedsUpdateFollowsTheFile() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val file = DnsBlocklistUpdater.getOnlineFile(context)
        assertTrue(DnsBlocklistUpdater.needsUpdate(context))
        lists["/cdn.jsdelivr.net/gh/privacy-protection-tools/anti-AD@master/hosts.txt"] =
            "# anti-AD\n! note\n127.0.0.1 localhost\n::1 localhost\n0.0.0.0 localhost\n\n" +
                (1..600).joinToString("\n") { "0.0.0.0 Ads$it.example.com" }
        lists["/cdn.jsdelivr.net/gh/StevenBlack/hosts@master/hosts"] =
            "plainword\n" + (501..1100).joinToString("\n") { "ads$it.example.com" }
        val progress = mutableListOf<String>()
        assertTrue(DnsBlocklistUpdater.update(context) { progress += it })
        // The first source has 600 names and the third has 600, overlapping in 501..600, so 1100
        // remain. Comment lines, localhost entries, the dotless word and the address column are
        // dropped, and names are lower-cased.
        assertEquals((1..1100).map { "ads$it.example.com" }.toSet(), file.readLines().toSet())
        // The second source in the updater's order has no entry in the map and answers 404, which
        // is reported and skipped.
        assertEquals(listOf("下载第 1/3 份规则...", "下载第 2/3 份规则...", "第 2 份下载失败，继续...",
            "下载第 3/3 份规则...", "规则更新完成，共 1100 条（含国内专属规则）"), progress)
        assertFalse(DnsBlocklistUpdater.needsUpdate(context))
        // A file written just now is not due for an update, but one 25 hours old is.
        file.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L)
        assertTrue(DnsBlocklistUpdater.needsUpdate(context))

        lists.clear()
        lists["/adrules.top/hosts.txt"] = "few.example.com"
        val kept = file.readText()
        // With only one source answering, holding a single name, update returns false and leaves
        // the earlier file untouched.
        assertFalse(DnsBlocklistUpdater.update(context) { progress += it })
        assertEquals("下载失败，使用内置规则", progress.last())
        assertEquals(kept, file.readText())
        server.stop(0)
    }

    companion object {
        @Volatile
        var routed = 0

        init {
            // The updater's https URLs stay as the code has them; this JVM routes them to the
            // local server as http://127.0.0.1:<port>/<host>/<path>.
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL): URLConnection =
                        URL("http://127.0.0.1:$routed/${u.host}${u.path}").openConnection()
                }
            }
        }
    }
}
