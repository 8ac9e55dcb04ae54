/*
 * Shows account rows from item_row and marks the one whose id equals selectedId. Accounts with
 * apiReady show an online label, an ok dot and full opacity. Others show an offline label carrying
 * a readable tip, an error dot and 55% opacity. setSelectedId rebinds all rows.
 */
package com.zenvirix.floatsend

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class WeComAccountAdapter(
    private val items: List<WeComAccountItem>,
    private var selectedId: String,
    private val onClick: (WeComAccountItem) -> Unit
) : RecyclerView.Adapter<WeComAccountAdapter.VH>() {

    /**
     * Rebinds every row so the old mark is cleared and the new one shown.
     */
    fun setSelectedId(id: String) {
        selectedId = id
        notifyDataSetChanged()
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val root: View = v
        val title: TextView = v.findViewById(R.id.tvTitle)
        val subtitle: TextView = v.findViewById(R.id.tvSubtitle)
        val mark: TextView = v.findViewById(R.id.tvMark)
        val dot: View = v.findViewById(R.id.vDot)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_row, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        val selected = item.id == selectedId
        val sub = if (item.apiReady) {
            holder.itemView.context.getString(R.string.account_online)
        } else {
            // The tip is hint, else statusText, else a default, each cleaned by UserMsg.friendly
            // before it fills the offline format.
            holder.itemView.context.getString(
                R.string.account_offline,
                UserMsg.friendlyAccountTip(item.hint, item.statusText)
            )
        }
        holder.title.text = item.name
        holder.subtitle.text = sub
        holder.root.isSelected = selected
        holder.mark.visibility = if (selected) View.VISIBLE else View.GONE
        holder.dot.setBackgroundResource(if (item.apiReady) R.drawable.dot_ok else R.drawable.dot_err)
        // Dimmed rows still get the click listener, so offline accounts can be tapped.
        holder.root.alpha = if (item.apiReady) 1f else 0.55f
        holder.root.setOnClickListener { onClick(item) }
    }

    override fun getItemCount() = items.size
}
