/*
 * Starts the DNS VPN service in the foreground after the device boots, but only for a boot
 * broadcast and when the saved settings and VPN consent allow it.
 */
package com.brarolix.xin.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.brarolix.xin.util.Prefs

/** 开机自启：已开启自启、处于 VPN 模式且已获 VPN 授权时，启动防护 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        // VpnService.prepare returns non-null until the user has granted VPN consent, so boot
        // never starts the tunnel without it.
        if (!Prefs.isAutoStart(context) || Prefs.isRootMode(context) || VpnService.prepare(context) != null) return
        context.startForegroundService(Intent(context, DnsVpnService::class.java).setAction(DnsVpnService.ACTION_START))
    }
}
