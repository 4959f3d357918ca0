// Stand-in for the VPN tunnel device, registered for the tests and the start in
// robolectric.properties. VpnService.Builder.establish() has no device here: it returns the tunnel
// end of a connected pair of loopback UDP sockets, one datagram per IP packet; the other end,
// [ShadowTunnelVpnService.device], is the device side that carries queries in and replies out.
package tunnel

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.io.FileDescriptor
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel

@Implements(VpnService::class)
class ShadowTunnelVpnService : ShadowVpnService() {

    /** Sockets of this JVM need no protection from a tunnel that routes nothing. */
    @Implementation
    fun protect(socket: DatagramSocket): Boolean = true

    @Implements(VpnService.Builder::class)
    class ShadowBuilder {
        @RealObject
        lateinit var builder: VpnService.Builder

        // The framework parses these with Android's InetAddress.parseNumericAddress, which the
        // JVM lacks; the InetAddress forms do the rest.
        @Implementation
        fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
            builder.addAddress(InetAddress.getByName(address), prefixLength)

        @Implementation
        fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
            builder.addRoute(InetAddress.getByName(address), prefixLength)

        @Implementation
        fun addDnsServer(address: String): VpnService.Builder = builder.addDnsServer(InetAddress.getByName(address))

        /**
         * Unlike Android, which returns null when the app is not prepared, this stub always
         * returns a tunnel and ignores the addresses, routes and DNS servers set.
         */
        @Implementation
        fun establish(): ParcelFileDescriptor {
            val loopback = InetAddress.getLoopbackAddress()
            val tunnel = DatagramChannel.open().bind(InetSocketAddress(loopback, 0))
            val device = DatagramChannel.open().bind(InetSocketAddress(loopback, 0))
            tunnel.connect(device.localAddress)
            device.connect(tunnel.localAddress)
            ShadowTunnelVpnService.device = device
            return Tunnel(ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_READ_ONLY), tunnel, device)
        }
    }

    /** The tunnel end as the service holds it; closing it wakes a read that waits on it with a byte. */
    class Tunnel(wrapped: ParcelFileDescriptor, private val tunnel: DatagramChannel, private val device: DatagramChannel) :
        ParcelFileDescriptor(wrapped) {
        override fun getFileDescriptor(): FileDescriptor =
            tunnel.javaClass.getDeclaredField("fd").apply { isAccessible = true }.get(tunnel) as FileDescriptor

        override fun close() {
            if (device.isOpen) device.write(ByteBuffer.wrap(byteArrayOf(0)))
            tunnel.close()
            super.close()
        }
    }

    companion object {
        /** The device side of the tunnel last established. */
        @Volatile
        lateinit var device: DatagramChannel
    }
}
