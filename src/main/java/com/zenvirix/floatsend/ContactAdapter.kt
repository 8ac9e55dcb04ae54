/*
 * Lists contacts as selectable rows in the same row layout as the voice list and hands the tapped
 * contact to onClick. The selected contact is tracked by userId. setSelectedId replaces it and
 * rebinds all rows so the old and new marks both update.
 */
package com.zenvirix.floatsend

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class ContactAdapter(
    private val items: List<ContactItem>,
    private var selectedUserId: String?,
    private val onClick: (ContactItem) -> Unit,
) : RecyclerView.Adapter<ContactAdapter.VH>() {

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val root: View = view
        val title: TextView = view.findViewById(R.id.tvTitle)
        val subtitle: TextView = view.findViewById(R.id.tvSubtitle)
        val mark: TextView = view.findViewById(R.id.tvMark)
        val dot: View = view.findViewById(R.id.vDot)
    }

    /**
     * Only a non-null id is accepted here, so this method can move the selection but cannot clear
     * it. Only the constructor can start with no selection.
     */
    fun setSelectedId(userId: String) {
        selectedUserId = userId
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_row, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        val selected = item.userId == selectedUserId
        holder.title.text = item.name
        // Every contact row shows the same hint string, not per-contact details.
        holder.subtitle.text = holder.itemView.context.getString(R.string.contact_pick_hint)
        holder.root.isSelected = selected
        holder.mark.visibility = if (selected) View.VISIBLE else View.GONE
        holder.dot.setBackgroundResource(R.drawable.dot_ok)
        // The listener is set again on every bind because recycled holders move to other contacts.
        holder.root.setOnClickListener { onClick(item) }
    }

    override fun getItemCount(): Int = items.size
}
