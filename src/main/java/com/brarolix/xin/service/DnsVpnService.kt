/*
 * Runs a local VPN that routes only one fake DNS address into a tun interface, reads raw IPv4/UDP
 * packets from it and answers DNS queries itself. A start intent loads rules and counters on the
 * IO scope, then calls startVpn, which establishes the interface and launches the read loop in
 * processPackets. Each query goes through handleDnsPacket, which answers blocked names with
 * NXDOMAIN, replays fresh cache entries, or launches forwardDns to a protected upstream socket.
 * Every reply is wrapped by buildIpUdpResponse. Which read loop stays alive is decided by
 * isRunning and by the identity of vpnInterface.
 */
package com.brarolix.xin.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import com.brarolix.xin.MainActivity
import com.brarolix.xin.R
import com.brarolix.xin.filter.DnsFilter
import com.brarolix.xin.filter.DnsPacket
import com.brarolix.xin.util.BlockLog
import com.brarolix.xin.util.BlockStats
import com.brarolix.xin.util.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * 始终使用 FAKE_DNS 模式：
 * - VPN 捕获发往 10.233.0.2 的 DNS 包
 * - 解析域名，黑名单 → NXDOMAIN，其他 → protect() 转发上游 DNS
 */
class DnsVpnService : VpnService() {

    companion object {
        const val ACTION_START = "com.brarolix.xin.START"
        const val ACTION_STOP = "com.brarolix.xin.STOP"
        const val ACTION_RELOAD_RULES = "com.brarolix.xin.RELOAD_RULES"

        /**
         * Set true only after establish succeeds in startVpn and false first in stopVpn; the
         * packet loop checks it on every iteration.
         */
        @Volatile var isRunning = false
        @Volatile var ruleCount = 0
        /**
         * sessionBlocked is reset on every successful startVpn, while blockedTotal and
         * todayBlocked are reloaded from BlockStats on each start intent.
         */
        @Volatile var sessionBlocked = 0L
        @Volatile var blockedTotal = 0L
        @Volatile var todayBlocked = 0L
        @Volatile var lastDate = ""
        /**
         * False while a start coroutine reloads rules and counters, true just before startVpn
         * runs, so readers can tell the counters are still stale.
         */
        @Volatile var isStatsLoaded = false

        const val CHANNEL_ID = "miss_xin_vpn"
        const val NOTIF_ID = 1
        private const val TAG = "MissXin"
        // VPN 接口地址（虚拟网卡自身 IP）
        private const val VPN_ADDR = "10.233.0.1"
        // Fake DNS IP：发往此 IP:53 的 UDP 包都会被 VPN 捕获
        private const val FAKE_DNS_IP = "10.233.0.2"
    }

    /**
     * SupervisorJob keeps one failed forward coroutine from cancelling the packet loop or its
     * siblings; stopVpn cancels only the children, and onDestroy cancels the scope itself.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var vpnInterface: ParcelFileDescriptor? = null
    private lateinit var filter: DnsFilter
    /**
     * Replaced from Prefs on each start intent before the interface is established, and read again
     * by every forward.
     */
    private var upstreamDns = "223.5.5.5"

    // 简易 DNS 缓存：key = 域名 + 查询类型, value = (响应包, 过期时间)
    private val dnsCache = java.util.concurrent.ConcurrentHashMap<String, CacheEntry>()

    /**
     * expireMs is absolute wall-clock time. Entries are not evicted one by one: expiry is only
     * checked on lookup, and the whole map is cleared on start and stop.
     */
    data class CacheEntry(val response: ByteArray, val expireMs: Long)

    override fun onCreate() {
        super.onCreate()
        // lateinit is safe here because Android runs onCreate before any onStartCommand.
        filter = DnsFilter(applicationContext)
        createNotificationChannel()
        // 预初始化 BlockLog
        BlockLog.init(applicationContext)
    }

    override fun onDestroy() {
        // stopVpn runs before the scope is cancelled, so BlockLog is saved and the interface
        // closed while the service is still intact.
        stopVpn()
        scope.cancel()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 第一时间发送前台通知
        createNotificationChannel()
        // Runs before the action is inspected, so every command, including stop, first posts the
        // notification; stopVpn then removes it.
        startForeground(NOTIF_ID, buildNotification("启动中..."))
        // Each branch returns START_STICKY. A null intent, as on a sticky restart, falls into the
        // else branch and starts the VPN.
        return when (intent?.action) {
            ACTION_STOP -> {
                stopVpn()
                START_STICKY
            }
            ACTION_RELOAD_RULES -> {
                // Reload swaps the rules without touching the interface, so the running loop sees
                // the new filter on its next query.
                scope.launch {
                    filter.load()
                    ruleCount = filter.getBlockedCount()
                    Log.d(TAG, "Rules reloaded: $ruleCount rules")
                }
                START_STICKY
            }
            else -> {
                // Stats load before startVpn so that the notification built there shows the loaded
                // blockedTotal.
                scope.launch {
                    isStatsLoaded = false
                    filter.load()
                    ruleCount = filter.getBlockedCount()
                    upstreamDns = Prefs.getUpstreamDns(applicationContext)
                    blockedTotal = BlockStats.getTotal(applicationContext)
                    lastDate = BlockStats.today()
                    todayBlocked = BlockStats.getToday(applicationContext)
                    isStatsLoaded = true
                    Log.d(TAG, "Stats loaded: total=$blockedTotal, today=$todayBlocked")
                    startVpn()
                }
                START_STICKY
            }
        }
    }

    /**
     * Runs inside the start coroutine. establish returns null when the user has not granted VPN
     * permission, and then nothing changes.
     */
    private fun startVpn() {
        // Only FAKE_DNS_IP/32 is routed, so all other traffic bypasses the tunnel, and only
        // resolver queries sent to that address arrive here.
        val builder = Builder()
            .setMtu(1500)
            .addAddress(VPN_ADDR, 32)
            // 只把 FAKE_DNS_IP 加入路由表，排除 VPN 自己的上游 DNS 避免循环
            .addRoute(FAKE_DNS_IP, 32)
            .addDnsServer(FAKE_DNS_IP)
            .setSession("Miss-Xin")
            .setConfigureIntent(mainPendingIntent())

        val descriptor = builder.establish() ?: run {
            Log.e(TAG, "Failed to establish VPN")
            return
        }
        // A start while running replaces the interface. As in stopVpn, the old loop's condition
        // fails before its interface closes, so the loop ends.
        val replaced = vpnInterface
        // Assigned before the old descriptor closes so the old loop's identity check already fails
        // when its read errors out.
        vpnInterface = descriptor
        replaced?.close()
        isRunning = true
        sessionBlocked = 0L
        // Cleared because the upstream server may have changed with this start.
        dnsCache.clear()
        Log.d(TAG, "VPN started")

        startForeground(NOTIF_ID, buildNotification())
        // Must follow the assignment above, because processPackets captures whatever vpnInterface
        // holds.
        processPackets()
    }

    /**
     * isRunning is cleared first so the loop exits and its read errors are not logged. The loop
     * and pending forwards are then cancelled before the descriptor closes.
     */
    private fun stopVpn() {
        isRunning = false
        BlockLog.save(applicationContext)
        scope.coroutineContext[Job]?.cancelChildren()
        vpnInterface?.close()
        vpnInterface = null
        dnsCache.clear()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        Log.d(TAG, "VPN stopped")
    }

    /**
     * The default is evaluated on each call, so every rebuilt notification shows the current
     * blockedTotal.
     */
    private fun buildNotification(status: String = "已拦截 $blockedTotal 个广告"): Notification {
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Miss-Xin 防护中")
            .setContentText(status)
            .setSmallIcon(R.drawable.ic_shield)
            .setContentIntent(mainPendingIntent())
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(false)
            .setWhen(System.currentTimeMillis())
            .build()
    }

    /**
     * Request code 0 and an immutable flag. The same intent serves both the notification tap and
     * the VPN configure action.
     */
    private fun mainPendingIntent(): PendingIntent {
        val intent = Intent(this, MainActivity::class.java)
        return PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * IMPORTANCE_LOW keeps the persistent notification silent; re-creating an existing channel id
     * on each command does no harm.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID, "Miss-Xin", NotificationManager.IMPORTANCE_LOW
        )
        getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(channel)
    }

    /**
     * One buffer is reused for every read. Each packet is copied out because a forward coroutine
     * may still hold it while the next read overwrites the buffer.
     */
    private fun processPackets() {
        val fd = vpnInterface ?: return
        val inStream = FileInputStream(fd.fileDescriptor)
        val outStream = FileOutputStream(fd.fileDescriptor)
        val buffer = ByteArray(32767)

        scope.launch {
            Log.d(TAG, "Packet loop started")
            // The loop ends when stopVpn clears isRunning or a new start replaces the interface.
            while (isRunning && vpnInterface === fd) {
                try {
                    // Each read returns a single IP packet from the tun device.
                    val length = inStream.read(buffer)
                    if (length > 0) {
                        Log.v(TAG, "Packet received len=$length")
                        val packet = buffer.copyOf(length)
                        handleDnsPacket(packet, outStream)
                    } else {
                        // A read of 0 or -1 waits 1 ms instead of spinning.
                        delay(1) // 避免空转，但保持快速响应
                    }
                } catch (e: Exception) {
                    // After a stop, errors are expected and not logged; the 5 ms delay keeps
                    // repeated failures from busy-looping.
                    if (isRunning) Log.w(TAG, "Packet read error: ${e.message}")
                    delay(5)
                }
            }
            Log.d(TAG, "Packet loop ended")
        }
    }

    /**
     * 处理 VPN 捕获的包
     * 1. 黑名单域名：直接写 NXDOMAIN 回包
     * 2. 缓存命中：用缓存响应回包
     * 3. 其他：在独立协程中 forward，不阻塞 VPN 包读取循环
     */
    private suspend fun handleDnsPacket(packet: ByteArray, outStream: FileOutputStream) {
        // 28 bytes is a 20-byte IPv4 header plus an 8-byte UDP header.
        if (packet.size < 28) return
        val version = (packet[0].toInt() and 0xF0) shr 4
        if (version != 4) return
        val protocol = packet[9].toInt() and 0xFF
        if (protocol != 17) return

        // IHL counts 32-bit words, so a first byte of 0x45 gives 5 × 4 = 20 bytes.
        val ipHeaderLen = (packet[0].toInt() and 0x0F) * 4
        val dstPort = ((packet[ipHeaderLen + 2].toInt() and 0xFF) shl 8) or
                       (packet[ipHeaderLen + 3].toInt() and 0xFF)
        if (dstPort != 53) return

        val dnsOffset = ipHeaderLen + 8
        // The DNS part must be longer than its fixed 12-byte header to hold a question.
        if (packet.size <= dnsOffset + 12) return

        // QR=1 表示响应包，不是查询，直接忽略
        val dnsFlags = ((packet[dnsOffset + 2].toInt() and 0xFF) shl 8) or
                        (packet[dnsOffset + 3].toInt() and 0xFF)
        if ((dnsFlags and 0x8000) != 0) return

        // A null domain skips blocking, logging and caching, but the query is still forwarded.
        val domain = DnsPacket.INSTANCE.extractDomain(packet, dnsOffset)
        Log.d(TAG, "DNS query: $domain")

        if (domain != null && filter.isBlocked(domain)) {
            blockedTotal++
            sessionBlocked++
            BlockLog.add(domain, true)
            Log.d(TAG, "BLOCKED: $domain (total=$blockedTotal)")
            // The last argument is the length of the DNS payload, that is, the packet minus its IP
            // and UDP headers.
            val nxResp = DnsPacket.INSTANCE.buildNxDomainResponse(packet, dnsOffset, packet.size - dnsOffset)
            val response = buildIpUdpResponse(packet, ipHeaderLen, nxResp)
            withContext(Dispatchers.IO) { outStream.write(response) }
            return
        }

        // Allowed queries are logged too, marked false.
        if (domain != null) BlockLog.add(domain, false)

        // 检查缓存
        val cached = domain?.let { dnsCache[cacheKey(packet, dnsOffset, it)] }
        // Expired entries are ignored here but stay in the map until they are overwritten or the
        // map is cleared.
        if (cached != null && System.currentTimeMillis() < cached.expireMs) {
            Log.d(TAG, "Cache hit: $domain")
            // The cached bytes carry the transaction ID of the query that filled them. A copy gets
            // the current query's ID so the client accepts it, and the cache entry stays
            // unchanged.
            val patched = patchDnsId(cached.response, packet[dnsOffset], packet[dnsOffset + 1])
            val response = buildIpUdpResponse(packet, ipHeaderLen, patched)
            withContext(Dispatchers.IO) { outStream.write(response) }
            return
        }

        // 在独立协程中转发上游 DNS，不阻塞循环
        scope.launch {
            // Runs off the loop, so a slow upstream delays only this reply.
            forwardDns(packet, ipHeaderLen, dnsOffset, domain, outStream)
        }
    }

    /**
     * 通过 protect() 的 DatagramSocket 向上游 DNS 转发，结果写回 VPN
     */
    private suspend fun forwardDns(
        packet: ByteArray,
        ipHeaderLen: Int,
        dnsOffset: Int,
        domain: String?,
        outStream: FileOutputStream
    ) {
        var socket: DatagramSocket? = null
        try {
            // Only the DNS payload is sent; the socket adds its own IP and UDP headers.
            val dnsQuery = packet.copyOfRange(dnsOffset, packet.size)
            socket = DatagramSocket()
            // protect exempts the socket from the VPN. Only FAKE_DNS_IP is routed here, and
            // protect keeps the upstream query on the real network in all cases.
            protect(socket) // 让该 socket 绕过 VPN，避免回环
            // After 5 s, receive throws. The exception is caught below and no reply is written, so
            // the client's own retry takes over; finally closes the socket on that path too.
            socket.soTimeout = 5000

            val upstreamAddr = InetAddress.getByName(upstreamDns)
            socket.send(java.net.DatagramPacket(dnsQuery, dnsQuery.size, upstreamAddr, 53))

            // A reply longer than 4096 bytes is truncated by DatagramPacket, and only the bytes
            // received are kept.
            val recvBuf = ByteArray(4096)
            val recvPkt = java.net.DatagramPacket(recvBuf, recvBuf.size)
            socket.receive(recvPkt)
            // Closing again in finally has no further effect on a closed DatagramSocket.
            socket.close()

            val dnsResponse = recvBuf.copyOf(recvPkt.length)

            // 写入缓存（TTL 60秒）
            domain?.let {
                // Cached for 60 s regardless of the TTLs in the answer.
                dnsCache[cacheKey(packet, dnsOffset, it)] = CacheEntry(dnsResponse, System.currentTimeMillis() + 60_000)
            }

            val response = buildIpUdpResponse(packet, ipHeaderLen, dnsResponse)
            withContext(Dispatchers.IO) { outStream.write(response) }

        } catch (e: Exception) {
            Log.w(TAG, "DNS forward failed for $domain: ${e.message}")
            // 上游失败不回包
        } finally {
            socket?.close()
        }
    }

    /**
     * Cache key: the name and the query type that follows it in the question (the name's labels
     * take domain.length + 2 bytes), so an A and an AAAA query for one name get their own answers.
     */
    private fun cacheKey(packet: ByteArray, dnsOffset: Int, domain: String): String {
        // The question begins 12 bytes after dnsOffset. For "ab.cd" (length 5) at dnsOffset 28,
        // typeAt = 28 + 12 + 7 = 47. Bytes beyond the packet become "null" in the key.
        val typeAt = dnsOffset + 12 + domain.length + 2
        return "$domain/${packet.getOrNull(typeAt)}/${packet.getOrNull(typeAt + 1)}"
    }

    /** 构建完整 IP+UDP 回包（交换 src/dst） */
    private fun buildIpUdpResponse(original: ByteArray, ipHeaderLen: Int, dnsResp: ByteArray): ByteArray {
        // Bytes 12–15 hold the source address and 16–19 the destination; both are swapped below.
        val srcIp = original.copyOfRange(12, 16)
        val dstIp = original.copyOfRange(16, 20)
        val srcPort = original.copyOfRange(ipHeaderLen, ipHeaderLen + 2)
        val dstPort = original.copyOfRange(ipHeaderLen + 2, ipHeaderLen + 4)
        val udpLen = 8 + dnsResp.size
        val totalLen = ipHeaderLen + udpLen
        val response = ByteArray(totalLen)
        // The original IHL is kept, but any option bytes after 20 stay zero in the reply.
        response[0] = ((4 shl 4) or (ipHeaderLen / 4)).toByte()
        response[1] = 0
        response[2] = (totalLen shr 8).toByte()
        response[3] = (totalLen and 0xFF).toByte()
        response[4] = original[4]; response[5] = original[5] // copy ID
        response[6] = 0x40; response[7] = 0x00 // flags: don't fragment
        response[8] = 64  // TTL
        response[9] = 17  // UDP
        dstIp.copyInto(response, 12, 0, 4)
        srcIp.copyInto(response, 16, 0, 4)
        // Computed after every header field, including the swapped addresses, is set; it covers
        // only the IP header.
        fillIpChecksum(response, ipHeaderLen)
        dstPort.copyInto(response, ipHeaderLen, 0, 2)
        srcPort.copyInto(response, ipHeaderLen + 2, 0, 2)
        response[ipHeaderLen + 4] = (udpLen shr 8).toByte()
        response[ipHeaderLen + 5] = (udpLen and 0xFF).toByte()
        // A zero UDP checksum means "not computed", which IPv4 allows.
        response[ipHeaderLen + 6] = 0; response[ipHeaderLen + 7] = 0
        dnsResp.copyInto(response, ipHeaderLen + 8, 0, dnsResp.size)
        return response
    }

    private fun patchDnsId(dns: ByteArray, tid0: Byte, tid1: Byte): ByteArray {
        val copy = dns.copyOf()
        copy[0] = tid0; copy[1] = tid1
        return copy
    }

    /**
     * One's-complement sum of 16-bit words with carries folded back: a sum of 0x12345 folds to
     * 0x2346, and the inverted result is 0xDCB9.
     */
    private fun fillIpChecksum(buf: ByteArray, ihl: Int) {
        // The checksum field is zeroed first so that its old value is not included in the sum.
        buf[10] = 0; buf[11] = 0
        var sum = 0
        var i = 0
        while (i < ihl) { sum += ((buf[i].toInt() and 0xFF) shl 8) or (buf[i + 1].toInt() and 0xFF); i += 2 }
        while (sum shr 16 != 0) sum = (sum and 0xFFFF) + (sum shr 16)
        val chk = sum.inv() and 0xFFFF
        buf[10] = (chk shr 8).toByte(); buf[11] = (chk and 0xFF).toByte()
    }
}
