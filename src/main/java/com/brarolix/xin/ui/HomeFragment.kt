/*
 * Shows the current protection state and lets the user switch between the VPN and root hosts
 * modes. onResume starts a coroutine loop in lifecycleScope that calls updateStatus every two
 * seconds, and onPause cancels it. switchRootMode pauses that loop, stops the running VPN service,
 * awaits SystemHostsManager, then restarts polling. The methods share binding (null once the view
 * is destroyed), cardColor (the last colour target, -1 meaning none yet), a cached root check
 * result and the pendingVpnStop flag, which keeps polling from overwriting the status text.
 */
package com.brarolix.xin.ui

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.brarolix.xin.MainActivity
import com.brarolix.xin.service.DnsVpnService
import com.brarolix.xin.util.BlockLog
import com.brarolix.xin.util.Prefs
import app.ui.tasks.ActionClickListener
import app.ui.tasks.HomeClickListener
import listeners.AutoStartListener
import databinding.FragmentHomeBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeFragment : Fragment() {
    /**
     * Set in onCreateView and cleared in onDestroyView, so any code that runs after the view is
     * gone must handle null.
     */
    @JvmField var binding: FragmentHomeBinding? = null

    private var refreshJob: Job? = null
    /**
     * While true, updateStatus leaves tvStatus and tvBlockedCount alone, while the switch, card
     * colour and counters still refresh.
     */
    @JvmField @Volatile var pendingVpnStop = false
    /**
     * Set when switchRootMode begins a switch and cleared after the SystemHostsManager call
     * returns.
     */
    @JvmField @Volatile var modeSwitching = false
    /**
     * Last root-mode result from updateStatus; null until the first check finishes, and then
     * onResume has nothing to paint early.
     */
    @Volatile private var rootCheckResult: Boolean? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = FragmentHomeBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding!!.apply {
            switchProtection.setOnClickListener(HomeClickListener(this@HomeFragment, 3))

            updateModeViews(Prefs.isRootMode(requireContext()))

            layoutVpnMode.setOnClickListener(HomeClickListener(this@HomeFragment, 4))
            layoutRootMode.setOnClickListener(HomeClickListener(this@HomeFragment, 5))
            btnRestore.setOnClickListener(HomeClickListener(this@HomeFragment, 6))

            switchAutoStart.isChecked = Prefs.isAutoStart(requireContext())
            switchAutoStart.setOnCheckedChangeListener(AutoStartListener(1, this@HomeFragment))

            btnQq.setOnClickListener(HomeClickListener(this@HomeFragment, 0))
            btnTg.setOnClickListener(HomeClickListener(this@HomeFragment, 1))
            btnSponsor.setOnClickListener(HomeClickListener(this@HomeFragment, 2))
        }
    }

    override fun onResume() {
        super.onResume()
        // The stop is no longer treated as pending once the service reports running, so the
        // loading indicator is hidden.
        if (pendingVpnStop && DnsVpnService.isRunning) {
            pendingVpnStop = false
            setLoadingVisible(false)
        }
        if (Prefs.isRootMode(requireContext())) {
            // Paints the cached root state at once, because the fresh check in updateStatus only
            // finishes after an IO round trip.
            rootCheckResult?.let { protectionActive ->
                val bgColor = if (protectionActive) COLOR_PROTECTING else COLOR_STOPPED
                binding?.cardStatus?.setCardBackgroundColor(bgColor)
                // Keeps cardColor in step with the colour just set, so the next animateCardColor
                // starts from it or skips it.
                cardColor = bgColor
                binding?.tvStatus?.text = if (protectionActive) "Root 防护中\n永久生效" else "Root 防护已停止"
                binding?.tvBlockedCount?.text = if (protectionActive) "Root 模式下不统计拦截数量" else ""
                setProtectionChecked(protectionActive)
            }
        }
        // Runs on every resume; startStatusCollection cancels any earlier job, so only one loop
        // runs.
        startStatusCollection()
    }

    override fun onPause() {
        super.onPause()
        // lifecycleScope cancels only on destroy, so polling is stopped here while the fragment is
        // paused.
        refreshJob?.cancel()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
        // A new view starts with no known colour, so its first animateCardColor call jumps
        // straight to the target.
        cardColor = -1
    }

    private var cardColor = -1

    /**
     * Each call reads the current mode and refreshes the mode views, switch, card colour, status
     * text and counters; it returns early when the view is gone.
     */
    suspend fun updateStatus() {
        if (binding == null || !isAdded) return
        val rootMode = Prefs.isRootMode(requireContext())
        updateModeViews(rootMode)
        if (!rootMode) {
            val running = DnsVpnService.isRunning
            val sessionBlocked = DnsVpnService.sessionBlocked
            // These counts are read on the calling coroutine's dispatcher, which is the main
            // thread when called from lifecycleScope.
            val totalBlocked = BlockLog.totalBlocked()
            val todayBlocked = BlockLog.todayBlockedCount()
            setProtectionChecked(running)
            animateCardColor(if (running) COLOR_PROTECTING else COLOR_STOPPED)
            if (!pendingVpnStop) {
                binding!!.tvStatus.text = if (running) "防护运行中" else "防护已停止"
                binding!!.tvBlockedCount.text =
                    if (running && sessionBlocked > 0L) "本次已拦截 $sessionBlocked 个广告" else ""
            }
            binding!!.tvTodayCount.text = todayBlocked.toString()
            binding!!.tvTotalCount.text = totalBlocked.toString()
            return
        }
        // Root mode: the hosts state is checked off the main thread, block counts are not tracked
        val protectionActive = withContext(Dispatchers.IO) { SystemHostsManager.isRootModeActive() }
        // Checked again because the view may have been destroyed while the IO check was suspended.
        if (binding != null && isAdded) {
            rootCheckResult = protectionActive
            setProtectionChecked(protectionActive)
            animateCardColor(if (protectionActive) COLOR_PROTECTING else COLOR_STOPPED)
            if (!pendingVpnStop) {
                binding!!.tvStatus.text = if (protectionActive) "Root 防护中\n永久生效" else "Root 防护已停止"
                binding!!.tvBlockedCount.text = if (protectionActive) "Root 模式下不统计拦截数量" else ""
            }
            // Block counts are not available in root mode, so both counters show dashes.
            binding!!.tvTodayCount.text = "--"
            binding!!.tvTotalCount.text = "--"
        }
    }

    private fun animateCardColor(toColor: Int) {
        val vb = binding ?: return
        // Polling calls this every two seconds, so an unchanged target starts no animation.
        if (cardColor == toColor) return
        // For example, cardColor -1 with target COLOR_STOPPED animates COLOR_STOPPED to itself,
        // which sets the colour with no visible fade.
        val fromColor = if (cardColor == -1) toColor else cardColor
        android.animation.ValueAnimator
            .ofObject(android.animation.ArgbEvaluator(), fromColor, toColor).apply {
                duration = 350
                addUpdateListener { animator ->
                    vb.cardStatus.setCardBackgroundColor(animator.animatedValue as Int)
                }
                start()
            }
        // The target is recorded at once, so a repeat call during the 350 ms fade is a no-op.
        cardColor = toColor
    }

    private fun startStatusCollection() {
        refreshJob?.cancel()
        refreshJob = lifecycleScope.launch {
            // Ends only when the job is cancelled by onPause, switchRootMode, a new
            // startStatusCollection or the lifecycle's destruction.
            while (true) {
                updateStatus()
                delay(2000)
            }
        }
    }

    fun setStatusText(text: String) {
        binding?.tvStatus?.text = text
    }

    fun setProtectionChecked(checked: Boolean) {
        val vb = binding ?: return
        // The switch is written only when its state differs from the wanted one.
        if (vb.switchProtection.isChecked != checked) {
            vb.switchProtection.isChecked = checked
        }
    }

    fun setLoadingVisible(visible: Boolean) {
        binding?.progressLoading?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun switchRootMode(enableRoot: Boolean) {
        val isCurrentlyRoot = Prefs.isRootMode(requireContext())
        // Asking for the mode that is already active does nothing.
        if (isCurrentlyRoot == enableRoot) return
        modeSwitching = true
        // Polling stops so updateStatus cannot repaint the view halfway through the switch.
        refreshJob?.cancel()

        if (DnsVpnService.isRunning) {
            // The cast throws if the host activity is not MainActivity.
            val ctx = requireActivity() as MainActivity
            val intent = Intent(ctx, DnsVpnService::class.java)
            intent.action = "com.brarolix.xin.STOP"
            ctx.startService(intent)
        }

        if (enableRoot) {
            lifecycleScope.launch {
                // Polling resumes only after this suspend call returns; the disable branch below
                // follows the same order.
                SystemHostsManager.enableRootMode(requireActivity())
                modeSwitching = false
                startStatusCollection()
            }
        } else {
            lifecycleScope.launch {
                SystemHostsManager.disableRootMode(requireContext())
                modeSwitching = false
                startStatusCollection()
            }
        }
    }

    internal fun updateModeViews(isRoot: Boolean) {
        val vb = binding ?: return
        // INVISIBLE keeps each check icon's space, so the mode rows keep their layout.
        vb.ivVpnCheck.visibility = if (isRoot) View.INVISIBLE else View.VISIBLE
        vb.ivRootCheck.visibility = if (isRoot) View.VISIBLE else View.INVISIBLE
        vb.layoutRootActions.visibility = if (isRoot) View.VISIBLE else View.GONE
        vb.tvModeDesc.text = if (isRoot) "Root · 修改系统 hosts 文件" else "免 Root · VPN DNS 拦截"
    }

    companion object {
        const val STATE_NONE = 0
        private const val COLOR_PROTECTING = 0xFFFF8FAD.toInt()
        private const val COLOR_STOPPED = 0xFFB0B0B0.toInt()

        /**
         * Appends to container a one-pixel divider and then a clickable row with a bold title and
         * a smaller grey description; the row's ActionClickListener gets the dialog, 0 and
         * onClick.
         */
        fun addDialogItem(
            context: Context, container: LinearLayout, dialog: Dialog,
            title: String, desc: String, onClick: () -> Unit
        ) {
            View(context).apply {
                setBackgroundColor(0x15000000)
                // Width -1 is LayoutParams.MATCH_PARENT, and the height is one pixel.
                container.addView(this, LinearLayout.LayoutParams(-1, 1))
            }

            val btn = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                // setPadding takes raw pixels, so the visible spacing varies with screen density.
                setPadding(48, 20, 48, 20)
                isClickable = true
                isFocusable = true
                setBackgroundResource(android.R.drawable.list_selector_background)
                setOnClickListener(ActionClickListener(dialog, 0, onClick))
            }

            TextView(context).apply {
                text = title
                textSize = 15f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(0xFFFF8FAD.toInt())
                btn.addView(this)
            }

            TextView(context).apply {
                text = desc
                textSize = 12f
                setTextColor(0xFF8E8E93.toInt())
                btn.addView(this)
            }

            container.addView(btn)
        }
    }
}
