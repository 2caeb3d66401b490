/*
 * Lists the hosts stored under the MMKV key router_host, highlights the one equal to current_host,
 * and lets the user pick another or press try or cancel. Every constructor runs initView, which
 * binds the views, attaches the DomainListAdapter, installs the layout and then loads the list.
 * Picking a row writes its address to current_host, redraws the old and new highlighted rows and
 * calls onTryListener.tryButton, the same callback as the try button.
 */
package com.seldetor.clash.view.dialog

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.tencent.mmkv.MMKV
import com.seldetor.clash.R
import com.seldetor.clash.entity.DomainItemBean
import com.seldetor.clash.view.adapter.DomainListAdapter

open class DialogDoMainChoose : RxDialog {
    lateinit var titleView: TextView
    lateinit var but_try: TextView
    lateinit var but_cancel: TextView

    lateinit var domainRecyclerView: RecyclerView

    /**
     * lateinit and read directly by every click handler, so setOnTryButtonListener must be called
     * before the first click or it throws UninitializedPropertyAccessException.
     */
    lateinit var onTryListener: OnTryButtonListener
    /**
     * Created by the property initializer, which runs before any constructor body, so initView can
     * already attach it to the RecyclerView.
     */
    var domainListAdapter = DomainListAdapter( R.layout.domain_list_item_layout)

    constructor(
        context: Context?,
        themeResId: Int
    ) : super(context!!, themeResId) {

        initView()
    }

    constructor(
        context: Context?,
        cancelable: Boolean,
        cancelListener: DialogInterface.OnCancelListener?
    ) : super(context!!, cancelable, cancelListener) {

        initView()
    }

    constructor(context: Context?) : super(context!!) {
        initView()
    }

    constructor(context: Activity?) : super(context!!) {
        initView()
    }

    constructor(context: Context?, alpha: Float, gravity: Int) : super(
        context,
        alpha,
        gravity
    ) {

        initView()
    }


    private fun initView() {

        val view = LayoutInflater.from(context)
            .inflate(R.layout.dialog_domain_choose, null)
        titleView = view.findViewById(R.id.tv_title)
        but_try = view.findViewById(R.id.but_try)
        but_cancel = view.findViewById(R.id.but_cancel)
        domainRecyclerView = view.findViewById(R.id.domian_list)
        but_try.setOnClickListener { view1 ->
            onTryClick(this, view1)
        }
        but_cancel.setOnClickListener { view ->
            onCancelClick(this, view)
        }
        initRecyclerView()
        setContentView(view)
        setCancelable(false)
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)

        // Each stored host becomes one DomainItemBean in the set's iteration order; an empty set
        // gives an empty list, and list stays null only if the decode returns null, in which case
        // updateDomainList does nothing.
        var list: MutableList<DomainItemBean>? = null
        var set = MMKV.defaultMMKV().decodeStringSet("router_host", setOf())
        set?.let {
            val items = mutableListOf<DomainItemBean>()
            val iter: Iterator<String> = it.iterator()
            while (iter.hasNext()) {
                items.add(DomainItemBean(iter.next()))
            }
            list = items
        }

        updateDomainList(list)
    }





    fun initRecyclerView() {
        domainRecyclerView.layoutManager = LinearLayoutManager(context)
        domainRecyclerView.adapter = domainListAdapter
        domainListAdapter.setOnItemClickListener { baseQuickAdapter, view, position ->
            onItemClick(this, baseQuickAdapter, view, position)
        }
    }


    /**
     * Replaces the adapter's data and highlights the index whose address equals current_host, read
     * with an empty-string default. For example hosts [a, b, c] with current_host b give
     * selectedPosition 1; with duplicates the last match wins, and with no match the previous
     * selectedPosition is kept. notifyDataSetChanged then rebinds every row.
     */
    fun updateDomainList(nodes: MutableList<DomainItemBean>?) {
        if (nodes != null) {
            domainListAdapter.setNewInstance(nodes)
            var currentDomain =  MMKV.defaultMMKV().decodeString("current_host","")
            var i = 0;
            for (node in nodes) {
                if (node.address == currentDomain) {
                    domainListAdapter.selectedPosition = i
                }
                i++
            }
            domainListAdapter.notifyDataSetChanged()
        }
    }

    fun setOnTryButtonListener(listener: OnTryButtonListener) {
        this.onTryListener = listener
    }

    interface OnTryButtonListener {
        fun tryButton()

        fun cancel()
    }

    companion object {

        private fun onTryClick(now: DialogDoMainChoose, view: View?) {
            now.onTryListener.tryButton()
        }

        private fun onCancelClick(now: DialogDoMainChoose, view: View?) {
            now.onTryListener.cancel()
        }
        private fun onItemClick(dialog: DialogDoMainChoose,baseQuickAdapter: BaseQuickAdapter<*, *>,view: View?,position: Int) {
            val listAdapter = dialog.domainListAdapter;
            var currentBean = baseQuickAdapter.getItem(position) as DomainItemBean
            //将选择的内容修改到mmkv中
            MMKV.defaultMMKV().encode("current_host",currentBean.address)
            // Both the old and the new index are notified so the old row loses its highlight and
            // the new one gains it, while other rows are not rebound.
            var prePosition = listAdapter.selectedPosition
            listAdapter.notifyItemChanged(prePosition)
            listAdapter.selectedPosition = position
            listAdapter.notifyItemChanged(position)
            dialog.onTryListener.tryButton()
        }
    }
}
