/*
 * Lists the recharge grades with one row marked as selected. setCloudServiceList loads the grades,
 * and the click handler set by setListener moves the mark and reports the tapped grade.
 */
package com.seldetor.clash.fragment.recharge.adapter

import android.content.Context
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.seldetor.clash.R
import com.seldetor.clash.net.http.entity.Grade
import com.seldetor.clash.net.http.entity.RechargeInfo

/**
 * The recharge grades; a tap marks the grade and reports it.
 */
class VIPRechargeAdapter : BaseQuickAdapter<Grade, BaseViewHolder>(R.layout.vip_recharge_item_layout) {
    interface VIPRechargeItemClickListener {
        fun onItemClick(grade: Grade?)
    }

    /**
     * -1 means no row is marked, since no row has that position.
     */
    private var selectedPosition = -1

    fun setCloudServiceList(recharge: RechargeInfo, context: Context) {
        // A null gradeList shows as an empty list. toMutableList gives the adapter its own copy.
        setNewInstance(recharge.gradeList.orEmpty().toMutableList())
    }

    fun setListener(listener: VIPRechargeItemClickListener) {
        // Replaces any item-click handler set before, so only the latest listener is told.
        setOnItemClickListener { _, _, position ->
            selectedPosition = position
            // Rebinding every row lets convert clear the old mark and set the new one.
            notifyDataSetChanged()
            listener.onItemClick(getItem(position))
        }
    }

    override fun convert(holder: BaseViewHolder, item: Grade) {
        // Example: name "Month" with amount "30" shows as two lines, "Month" then "￥30". A null
        // field prints as "null".
        holder.setText(R.id.tv_grade, "${item.name}\n￥${item.amount}")
        // The mark follows the row position, not the Grade object.
        holder.itemView.isSelected = holder.layoutPosition == selectedPosition
    }
}
