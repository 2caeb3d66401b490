/*
 * Binds each ClashNodebBean row of a node list: the row whose layout position equals
 * selectedPosition is marked selected, the name is shown, a signal icon is picked from the item's
 * delay and a flag drawable from substrings of the name. Every per-row view state is set on each
 * bind, in both branches, because BaseQuickAdapter reuses view holders and a recycled row would
 * otherwise keep the previous row's selection, visibility or image.
 */
package com.seldetor.clash.view.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.seldetor.clash.R
import com.seldetor.clash.entity.ClashNodebBean

class NodeListAdapter(layoutResId: Int) : BaseQuickAdapter<ClashNodebBean, BaseViewHolder>(layoutResId),
    LoadMoreModule {

    /**
     * Index of the highlighted row, compared with holder.layoutPosition on each bind; it starts at
     * 0, so the first row shows as selected until it is changed. Assigning it redraws nothing by
     * itself: the affected rows must be rebound, for example by notifyItemChanged on the old and
     * new positions.
     */
    var selectedPosition = 0


    override fun convert(holder: BaseViewHolder, item: ClashNodebBean) {

        val rlMain = holder.getView<ConstraintLayout>(R.id.rl_node_list_item)
        val mrbChecked = holder.getView<AppCompatImageView>(R.id.mrb_node_checked)
        // The container and the check image get the same selected state so their selectors switch
        // together; the else branch clears it on recycled holders.
        if (holder.layoutPosition == selectedPosition) {
            rlMain.isSelected = true
            mrbChecked.isSelected = true
        } else {
            rlMain.isSelected = false
            mrbChecked.isSelected = false
        }
        holder.getView<TextView>(R.id.node_list_item_tv_node_name).text = item.name
        val ivWifi = holder.getView<ImageView>(R.id.ivWifi)
        // The first entry shows no signal icon
        if (holder.layoutPosition == 0) {
            ivWifi.visibility = View.GONE
        } else{
            ivWifi.visibility = View.VISIBLE
            // Three bands: a delay of 0 or below gives ic_wifi_week, 1 to 65534 gives
            // ic_wifi_powerful, and 65535 or more gives ic_wifi_generally; for example a delay of
            // 120 shows the powerful icon.
            if (item.delay > 0) {
                // The icon follows the measured delay, which is left as it is for the next bind
                if (item.delay >= 65535) {
                    ivWifi.setImageResource(R.drawable.ic_wifi_generally)
                } else {
                    ivWifi.setImageResource(R.drawable.ic_wifi_powerful)
                }
            } else {
                ivWifi.setImageResource(R.drawable.ic_wifi_week)
            }
        }
        val nodeName = item.name
        val ivCountry = holder.getView<ImageView>(R.id.node_list_item_iv_country)
        // The name is tested against each place name in this fixed order and the first hit decides
        // the flag, so a name holding two of them gets the earlier branch's drawable; a name with
        // none of them gets ic_s_location.
        if (nodeName.contains("中国", true)) {
            ivCountry.setImageResource(R.drawable.flag_china)
        } else if (nodeName.contains("香港", true)) {
            ivCountry.setImageResource(R.drawable.flag_china)
        } else if (nodeName.contains("日本", true)) {
            ivCountry.setImageResource(R.drawable.flag_japan)
        } else if (nodeName.contains("韩国", true)) {
            ivCountry.setImageResource(R.drawable.flag_korea)
        } else if (nodeName.contains("美国", true)) {
            ivCountry.setImageResource(R.drawable.flag_usa)
        } else if (nodeName.contains("德国", true)) {
            ivCountry.setImageResource(R.drawable.flag_germany)
        } else if (nodeName.contains("法国", true)) {
            ivCountry.setImageResource(R.drawable.flag_france)
        } else if (nodeName.contains("俄罗斯", true)) {
            ivCountry.setImageResource(R.drawable.flag_russia)
        } else if (nodeName.contains("新加坡", true)) {
            ivCountry.setImageResource(R.drawable.flag_singapore)
        } else if (nodeName.contains("英国", true)) {
            ivCountry.setImageResource(R.drawable.flag_uk)
        } else if (nodeName.contains("澳大利亚", true)) {
            ivCountry.setImageResource(R.drawable.flag_australia)
        } else if (nodeName.contains("印度", true)) {
            ivCountry.setImageResource(R.drawable.flag_india)
        } else if (nodeName.contains("加拿大", true)) {
            ivCountry.setImageResource(R.drawable.flag_canada)
        } else if (nodeName.contains("以色列", true)) {
            ivCountry.setImageResource(R.drawable.ic_s_il)
        } else if (nodeName.contains("西班牙", true)) {
            ivCountry.setImageResource(R.drawable.ic_xibanya)
        } else if (nodeName.contains("荷兰", true)) {
            ivCountry.setImageResource(R.drawable.ic_henan)
        } else if (nodeName.contains("意大利", true)) {
            ivCountry.setImageResource(R.drawable.ic_yidali)
        } else if (nodeName.contains("塞尔维亚", true)) {
            ivCountry.setImageResource(R.drawable.ic_sewy)
        } else {
            ivCountry.setImageResource(R.drawable.ic_s_location)
        }
    }
}
