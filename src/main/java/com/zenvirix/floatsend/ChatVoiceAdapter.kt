/*
 * Shows a fixed list of chat voice items as selectable rows and passes the tapped item to onClick.
 * The selection is one id held in the adapter. setSelectedId replaces it and rebinds every row, so
 * any row whose id matches shows the mark.
 */
package com.zenvirix.floatsend

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class ChatVoiceAdapter(
    private val items: List<ChatVoiceItem>,
    private var selectedId: String?,
    private val onClick: (ChatVoiceItem) -> Unit,
) : RecyclerView.Adapter<ChatVoiceAdapter.VH>() {

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val root: View = view
        val title: TextView = view.findViewById(R.id.tvTitle)
        val subtitle: TextView = view.findViewById(R.id.tvSubtitle)
        val mark: TextView = view.findViewById(R.id.tvMark)
        val dot: View = view.findViewById(R.id.vDot)
    }

    /**
     * Passing null clears the selection, because item ids are non-null and never equal null. Every
     * row is rebound so the previously marked row is redrawn too.
     */
    fun setSelectedId(id: String?) {
        selectedId = id
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_row, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        val selected = item.id == selectedId
        val ctx = holder.itemView.context
        // An empty sender name falls back to a fixed placeholder, so the subtitle never has a
        // blank name slot.
        val who = item.senderName.ifEmpty { "未知" }
        holder.title.text = item.name
        var line = ctx.getString(R.string.voice_subtitle_chat, item.duration, who)
        // An empty createdAt leaves only the formatted duration and sender text. A nonempty one
        // appends " · " and the timestamp as given.
        if (item.createdAt.isNotEmpty()) {
            line += " · ${item.createdAt}"
        }
        holder.subtitle.text = line
        holder.root.isSelected = selected
        holder.mark.visibility = if (selected) View.VISIBLE else View.GONE
        holder.dot.setBackgroundResource(R.drawable.dot_ok)
        // The listener is set again on each bind because holders are reused for other positions.
        holder.root.setOnClickListener { onClick(item) }
    }

    override fun getItemCount(): Int = items.size
}
