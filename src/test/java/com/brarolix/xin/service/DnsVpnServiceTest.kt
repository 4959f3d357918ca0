/*
 * Before each test, starts DnsVpnService through Robolectric with cleared preferences, a saved
 * total of 5 blocked queries and one custom rule. The tests send hand-built IPv4/UDP DNS packets
 * into ShadowTunnelVpnService's device and read the raw replies. A 20-byte IP header and an 8-byte
 * UDP header put the DNS id at byte 28, its flags at 30 and its answer count at 34.
 */
package com.brarolix.xin.service

import android.content.Intent
import android.app.Notification
import com.brarolix.xin.R
import com.brarolix.xin.clearPrefs
import com.brarolix.xin.util.BlockLog
import com.brarolix.xin.util.Prefs
import com.brarolix.xin.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import tunnel.ShadowTunnelVpnService
import java.io.File
import java.net.DatagramPacket
import java.net.SocketTimeoutException

/**
 * DnsVpnService as Android starts it, with the tunnel stand-in and a local dnsmasq as the upstream
 * DNS server (127.0.0.77:53, answering hello.test with 10.1.2.3).
 */
@RunWith(RobolectricTestRunner::class)
class DnsVpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: ServiceController<DnsVpnService>

    @Before
    fun startTheService() {
        clearPrefs()
        upstream()
        runBlocking { Prefs.setUpstreamDns(app, UPSTREAM) }
        Prefs.saveTotalBlocked(app, 5)
        File(app.filesDir, "custom_rules.txt").writeText("ads.example.com")
        BlockLog.clear()
        service = Robolectric.buildService(DnsVpnService::class.java, Intent(DnsVpnService.ACTION_START)).create().startCommand(0, 1)
        // Both conditions are awaited, so every test starts with the service running and a packet
        // loop thread present.
        waitUntil { DnsVpnService.isRunning && packetLoops() > 0 }
    }

    @After
    fun stopTheService() {
        service.withIntent(Intent(DnsVpnService.ACTION_STOP)).startCommand(0, 9)
    }

    @Test
    fun startLoadsTheStatsEstablishesTheTunnelAndPostsItsNotification() {
        assertEquals(5, DnsVpnService.blockedTotal)
        assertEquals(1, DnsVpnService.ruleCount)
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals(R.drawable.ic_shield, notification.smallIcon.resId)
        assertEquals("已拦截 5 个广告", notification.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(ShadowTunnelVpnService.device.isConnected)
    }

    @Test
    fun blockedQueryGetsNxdomainWithSwappedAddressesAndPorts() {
        val query = packet(0x4242, "cdn.ads.example.com")
        val reply = exchange(query)!!
        assertTrue(checksumValid(reply))
        // Addresses at bytes 12–16 and 16–20 and ports at 20–22 and 22–24 come back swapped, so
        // the reply goes from the VPN's DNS address back to the asking app.
        assertArrayEquals(query.copyOfRange(16, 20), reply.copyOfRange(12, 16))
        assertArrayEquals(query.copyOfRange(12, 16), reply.copyOfRange(16, 20))
        assertArrayEquals(query.copyOfRange(22, 24), reply.copyOfRange(20, 22))
        assertArrayEquals(query.copyOfRange(20, 22), reply.copyOfRange(22, 24))
        // The IP total length at byte 2 counts the whole packet; the UDP length at byte 24 counts
        // all but the 20-byte IP header.
        assertEquals(reply.size, u16(reply, 2))
        assertEquals(reply.size - 20, u16(reply, 24))
        assertEquals(0x4242, u16(reply, 28))
        // 0x8183 is a response with recursion desired and recursion available, and response code
        // 3, NXDOMAIN.
        assertEquals(0x8183, u16(reply, 30))
        assertEquals(1L, DnsVpnService.sessionBlocked)
        // The saved 5 plus this block make 6; the rule ads.example.com also catches its subdomain
        // cdn.ads.example.com.
        assertEquals(6L, DnsVpnService.blockedTotal)
        assertTrue(BlockLog.getAll().single().blocked)
    }

    @Test
    fun otherQueriesAreForwardedUpstreamThenAnsweredFromTheCache() {
        val reply = exchange(packet(0x1111, "hello.test"))!!
        assertTrue(checksumValid(reply))
        assertEquals(0x1111, u16(reply, 28))
        // The low four flag bits are the response code; 0 means the name resolved.
        assertEquals(0, u16(reply, 30) and 0xF)
        assertArrayEquals(byteArrayOf(10, 1, 2, 3), reply.copyOfRange(reply.size - 4, reply.size))
        assertFalse(BlockLog.getAll().single().blocked)
        // Type 28 asks for an IPv6 address, and dnsmasq holds only the IPv4 record, so the answer
        // count is 0.
        assertEquals(0, u16(exchange(packet(0x1112, "hello.test", type = 28))!!, 34))
        dnsmasq?.destroy()
        dnsmasq?.waitFor()
        // With dnsmasq stopped, the answer can only come from the cache: it carries the new id,
        // and every byte from the flags on matches the first reply.
        val cached = exchange(packet(0x2222, "hello.test"))!!
        assertEquals(0x2222, u16(cached, 28))
        assertArrayEquals(reply.copyOfRange(30, reply.size), cached.copyOfRange(30, cached.size))
    }

    @Test
    fun reloadBlocksARuleAddedSince() {
        File(app.filesDir, "custom_rules.txt").appendText("\nlate.example.org")
        assertTrue(u16(exchange(packet(1, "late.example.org"))!!, 30) and 0xF != 3)
        service.withIntent(Intent(DnsVpnService.ACTION_RELOAD_RULES)).startCommand(0, 2)
        waitUntil { DnsVpnService.ruleCount == 2 }
        assertEquals(3, u16(exchange(packet(2, "late.example.org"))!!, 30) and 0xF)
    }

    @Test
    fun stopEndsTheLoopSavesTheLogAndRemovesTheNotification() {
        exchange(packet(7, "ads.example.com"))
        service.withIntent(Intent(DnsVpnService.ACTION_STOP)).startCommand(0, 3)
        assertFalse(DnsVpnService.isRunning)
        assertTrue(File(app.filesDir, "block_log.txt").readText().contains("|1|ads.example.com"))
        assertTrue(shadowOf(service.get()).isForegroundStopped)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        waitUntil { packetLoops() == 0 }
    }

    @Test
    fun aSecondStartReplacesTheTunnelAndEndsTheOldLoop() {
        val first = ShadowTunnelVpnService.device
        service.withIntent(Intent(DnsVpnService.ACTION_START)).startCommand(0, 4)
        waitUntil { ShadowTunnelVpnService.device !== first }
        waitUntil { packetLoops() == 1 }
        assertEquals(3, u16(exchange(packet(8, "ads.example.com"))!!, 30) and 0xF)
    }

    @Test
    fun aQueryTheUpstreamLeavesUnansweredGetsNoReplyAndItsSocketIsClosed() {
        dnsmasq?.destroy()
        dnsmasq?.waitFor()
        val before = sockets()
        assertNull(exchange(packet(0x3333, "hello.test")))
        // The socket opened for the unanswered forward is closed some time later; the count of
        // socket descriptors must return to its earlier value within 8 seconds.
        waitUntil(8000) { sockets() == before }
    }

    private fun packetLoops() = Thread.getAllStackTraces().values.count { trace -> trace.any { "processPackets" in it.className } }

    private fun sockets() = File("/proc/self/fd").listFiles()!!
        .count { runCatching { java.nio.file.Files.readSymbolicLink(it.toPath()).toString() }.getOrNull()?.startsWith("socket:") == true }

    @Test
    fun packetsThatAreNoDnsQueriesAreIgnored() {
        val query = packet(9, "ads.example.com")
        // Each copy breaks one thing: IP version 6, protocol 6 (TCP) instead of 17, destination
        // port 54, the response bit set in the DNS flags, or a cut to 40 bytes that leaves no
        // question. None of them gets a reply.
        assertNull(exchange(query.copyOf().also { it[0] = 0x65 }))
        assertNull(exchange(query.copyOf().also { it[9] = 6 }))
        assertNull(exchange(query.copyOf().also { it[23] = 54 }))
        assertNull(exchange(query.copyOf().also { it[30] = 0x81.toByte() }))
        assertNull(exchange(query.copyOf(40)))
        assertEquals(3, u16(exchange(query)!!, 30) and 0xF)
    }

    /** Sends one packet into the tunnel and returns the reply, or null when none comes. */
    private fun exchange(packet: ByteArray): ByteArray? {
        val device = ShadowTunnelVpnService.device.socket()
        device.send(DatagramPacket(packet, packet.size))
        device.soTimeout = 1500
        val reply = DatagramPacket(ByteArray(4096), 4096)
        return try {
            device.receive(reply)
            reply.data.copyOf(reply.length)
        } catch (e: SocketTimeoutException) {
            null
        }
    }

    companion object {
        const val UPSTREAM = "127.0.0.77"
        var dnsmasq: Process? = null

        /** Starts the upstream DNS server (Debian's dnsmasq) unless it runs already. */
        fun upstream() {
            // dnsmasq is kept in the companion across tests and started again here when a test has
            // killed it.
            if (dnsmasq?.isAlive == true) return
            dnsmasq = ProcessBuilder("dnsmasq", "--keep-in-foreground", "--conf-file=/dev/null", "--no-resolv",
                "--no-hosts", "--bind-interfaces", "--listen-address=$UPSTREAM", "--port=53", "--pid-file",
                "--host-record=hello.test,10.1.2.3").inheritIO().start()
            val started = dnsmasq!!
            Runtime.getRuntime().addShutdownHook(Thread { started.destroy() })
            Thread.sleep(500)
            check(dnsmasq!!.isAlive) { "dnsmasq did not start" }
        }

        fun u16(b: ByteArray, at: Int) = ((b[at].toInt() and 0xFF) shl 8) or (b[at + 1].toInt() and 0xFF)

        /**
         * Adds the ten 16-bit words of the IPv4 header and folds the carries back in; a header
         * with a correct checksum sums to 0xFFFF.
         */
        fun checksumValid(ip: ByteArray): Boolean {
            var sum = 0
            for (i in 0 until 20 step 2) sum += u16(ip, i)
            while (sum shr 16 != 0) sum = (sum and 0xFFFF) + (sum shr 16)
            return sum == 0xFFFF
        }

        /** An IPv4/UDP packet from the app (10.233.0.1:40000) to the VPN's DNS (10.233.0.2:53). */
        fun packet(id: Int, name: String, type: Int = 1): ByteArray {
            val dns = java.io.ByteArrayOutputStream()
            dns.write(byteArrayOf((id shr 8).toByte(), id.toByte(), 1, 0, 0, 1, 0, 0, 0, 0, 0, 0))
            // Each label is one length byte followed by its text, so hello.test becomes 5 hello 4
            // test; a label over 255 bytes would not fit its length byte.
            for (label in name.split('.')) { dns.write(label.length); dns.write(label.toByteArray()) }
            // Writes the root label 0, then the query type as a zero byte plus its low byte, so
            // only types up to 255 fit, then class 1.
            dns.write(byteArrayOf(0, 0, type.toByte(), 0, 1))
            val udp = 8 + dns.size()
            // Version 4 with a 5-word header, TTL 64 and protocol 17 (UDP), with both checksums
            // left 0. For hello.test the DNS part is 28 bytes, so udp is 36 and the total length
            // 56.
            val ip = byteArrayOf(0x45, 0, ((20 + udp) shr 8).toByte(), (20 + udp).toByte(), 0, 7, 0, 0, 64, 17, 0, 0,
                10, 233.toByte(), 0, 1, 10, 233.toByte(), 0, 2, (40000 shr 8).toByte(), 40000.toByte(), 0, 53,
                (udp shr 8).toByte(), udp.toByte(), 0, 0)
            return ip + dns.toByteArray()
        }
    }
}
