/*
 * Binds a fixed list of voice pool entries to item_row rows, marks the entry whose id equals
 * selectedId and passes taps to onClick. The list never changes here, so selection changes come
 * through setSelectedId, which rebinds every row.
 */
package com.zenvirix.floatsend

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class VoicePoolAdapter(
    private val items: List<VoicePoolItem>,
    private var selectedId: String?,
    private val onClick: (VoicePoolItem) -> Unit
) : RecyclerView.Adapter<VoicePoolAdapter.VH>() {

    /**
     * Since item ids are non-null, passing null leaves no row marked; a full rebind updates both
     * the old and the new marked row.
     */
    fun setSelectedId(id: String?) {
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
        val ctx = holder.itemView.context
        // An empty creation time shows as "时间未知".
        val time = item.createdAt.ifEmpty { "时间未知" }
        // Any source containing "聊天" shows the chat label, another non-blank source shows as is,
        // and a blank one shows the upload label.
        val src = when {
            item.source.contains("聊天", ignoreCase = true) -> ctx.getString(R.string.voice_source_chat)
            item.source.isNotBlank() -> item.source
            else -> ctx.getString(R.string.voice_source_upload)
        }
        holder.title.text = item.name
        // Duration and time fill the subtitle format, and the source follows after " · " when not
        // blank.
        holder.subtitle.text = ctx.getString(R.string.voice_subtitle_pool, item.duration, time) +
            if (src.isNotBlank()) " · $src" else ""
        holder.root.isSelected = selected
        holder.mark.visibility = if (selected) View.VISIBLE else View.GONE
        // Every voice row gets the ok dot, whatever its state.
        holder.dot.setBackgroundResource(R.drawable.dot_ok)
        holder.root.setOnClickListener { onClick(item) }
    }

    override fun getItemCount() = items.size
}
