/*
 * Shows server addresses in rows and marks the one at selectedPosition.
 */
package com.seldetor.clash.view.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.seldetor.clash.R
import com.seldetor.clash.entity.DomainItemBean

/**
 * Rows of server addresses; the row at selectedPosition is marked.
 */
class DomainListAdapter(layoutResId: Int) : BaseQuickAdapter<DomainItemBean, BaseViewHolder>(layoutResId) {
    /**
     * The caller sets this and must refresh the rows for the mark to move. -1 marks no row.
     */
    var selectedPosition = -1

    override fun convert(holder: BaseViewHolder, item: DomainItemBean) {
        holder.setText(R.id.tv_domain, item.address)
        // Compared with the row's layout position on every bind, so a rebind clears the mark from
        // rows that lost it.
        holder.itemView.isSelected = holder.layoutPosition == selectedPosition
    }
}
