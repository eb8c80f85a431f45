/*
 * Shows a list of strings in a RecyclerView, one raw_simple row per string, and passes taps and
 * long presses on a row to optional listeners. The constructor and updateData keep the caller's
 * list by reference, and getItemCount, onBindViewHolder and getItem all index into that same list.
 * Each ViewHolder makes itself the row's click and long-click handler when it is created. It reads
 * the adapter's listener fields only when an event arrives, so listeners set after rows exist
 * still get events.
 */
package com.torlevio.admin.fridge_5.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.torlevio.admin.fridge_5.R

class DataAdapter(context: Context, data: ArrayList<String>) :
    RecyclerView.Adapter<DataAdapter.ViewHolder>() {
    private var mData: ArrayList<String>
    private val mInflater: LayoutInflater
    private var mClickListener: ItemClickListener? = null
    private var mLongClickListener: ItemLongClickListener? = null

    /**
     * Swaps in the new list reference and asks RecyclerView to rebind every row; later edits to
     * the old list no longer reach the screen.
     */
    fun updateData(data: ArrayList<String>) {
        mData = data
        notifyDataSetChanged()
    }

    // inflates the row layout from xml when needed
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val view: View = mInflater.inflate(R.layout.raw_simple, parent, false)
        return ViewHolder(view)
    }

    // binds the data to the textview in each row
    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int
    ) {
        val str = mData[position]
        holder.txtName.text = str
    }

    // total number of rows
    override fun getItemCount(): Int {
        return mData.size
    }

    // stores and recycles views as they are scrolled off screen
    inner class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView),
        View.OnClickListener,
        View.OnLongClickListener {
        var txtName: TextView = itemView.findViewById(R.id.txtEmail)
        override fun onClick(view: View) {
            // adapterPosition is read at tap time, so it matches the row's current place in mData
            // and can go straight to getItem.
            if (mClickListener != null) mClickListener!!.onItemClick(
                view,
                adapterPosition
            )
        }

        override fun onLongClick(view: View): Boolean {
            if (mLongClickListener != null) mLongClickListener!!.onItemLongCLick(
                view,
                adapterPosition
            )
            // Returning true consumes the long press even when no listener is set, so a long press
            // is not also delivered as a click.
            return true
        }

        init {
            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
        }
    }

    // allows clicks events to be caught
    fun setClickListener(itemClickListener: ItemClickListener?) {
        mClickListener = itemClickListener
    }

    fun setLongClickListener(itemLongClickListener: ItemLongClickListener?) {
        mLongClickListener = itemLongClickListener
    }

    // implemented by the listener to respond to click events
    interface ItemClickListener {
        fun onItemClick(
            view: View,
            position: Int
        )
    }

    interface ItemLongClickListener {
        fun onItemLongCLick(
            view: View?,
            position: Int
        )
    }

    /**
     * id is a row position as given to the listeners; a value outside 0 until mData.size throws
     * IndexOutOfBoundsException.
     */
    fun getItem(id: Int): String {
        return mData[id]
    }

    // data is passed into the constructor
    init {
        mInflater = LayoutInflater.from(context)
        mData = data
    }
}
