/*
 * Turns query log entries into RecyclerView rows and lets ListAdapter work out the row changes
 * between submitted lists. Each row's buttons call the two functions given at construction with
 * that row's domain, so the adapter changes no rule list itself.
 */
package tasks

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.brarolix.xin.R
import com.brarolix.xin.util.LogEntry

/**
 * Rows of the query log: domain, time, blocked or allowed, and the two list actions LogFragment
 * hands in (add to the custom blacklist, add to the whitelist).
 */
class LogAdapter(
    private val addToBlacklist: (String) -> Unit,
    private val addToWhitelist: (String) -> Unit
) : ListAdapter<LogEntry, LogAdapter.Holder>(Diff) {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Views are looked up once per holder; the non-null assertions make a row layout that
         * lacks one of these ids fail as soon as the holder is created.
         */
        val domain = view.findViewById<TextView>(R.id.tv_domain)!!
        val time = view.findViewById<TextView>(R.id.tv_time)!!
        val result = view.findViewById<TextView>(R.id.tv_result)!!
        val addBlack = view.findViewById<View>(R.id.btn_add_black)!!
        val addWhite = view.findViewById<View>(R.id.btn_add_white)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_log, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val entry = getItem(position)
        holder.domain.text = entry.domain
        holder.time.text = entry.getTime()
        holder.result.text = if (entry.blocked) "已拦截" else "已放行"
        holder.result.setTextColor(if (entry.blocked) 0xFFC2185B.toInt() else 0xFF2E7D32.toInt())
        // Listeners are set again on every bind, replacing those of a recycled row, so a tap acts
        // on the entry now shown.
        holder.addBlack.setOnClickListener { addToBlacklist(entry.domain) }
        holder.addWhite.setOnClickListener { addToWhitelist(entry.domain) }
    }

    private object Diff : DiffUtil.ItemCallback<LogEntry>() {
        override fun areItemsTheSame(a: LogEntry, b: LogEntry) = a == b
        override fun areContentsTheSame(a: LogEntry, b: LogEntry) = a == b
    }
}
