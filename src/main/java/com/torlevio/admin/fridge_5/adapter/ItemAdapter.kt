/*
 * Lists Item records in a RecyclerView using the raw_item row, fills five text fields per row and
 * passes row taps to an optional listener. The adapter holds the caller's list by reference until
 * updateData swaps it and redraws all rows. Each holder looks up its TextViews once when it is
 * created, and onBindViewHolder only rewrites their text, so a recycled row shows the values of
 * the Item at its new position. getItem turns the position given to the listener back into the
 * Item.
 */
package com.torlevio.admin.fridge_5.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.torlevio.admin.fridge_5.R
import com.torlevio.admin.fridge_5.model.Item

class ItemAdapter(context: Context, data: ArrayList<Item>) :
    RecyclerView.Adapter<ItemAdapter.ViewHolder>() {
    private var mData: ArrayList<Item>
    private val mInflater: LayoutInflater
    private var mClickListener: ItemClickListener? = null

    /**
     * Replaces the list reference and rebinds every row, since notifyDataSetChanged gives no
     * detail about what changed.
     */
    fun updateData(data: ArrayList<Item>) {
        mData = data
        notifyDataSetChanged()
    }

    // inflates the row layout from xml when needed
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val view: View = mInflater.inflate(R.layout.raw_item, parent, false)
        return ViewHolder(view)
    }

    // binds the data to the textview in each row
    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int
    ) {
        holder.txtName.text = mData[position].name
        holder.txtCategory.text = mData[position].category
        // Amount and unit are joined by one space, so amount "2" with unit "kg" shows "2 kg".
        holder.txtAmount.text = mData[position].amount + " " + mData[position].unit
        holder.txtAdd.text = mData[position].added
        holder.txtExpire.text = mData[position].expire
    }

    // total number of rows
    override fun getItemCount(): Int {
        return mData.size
    }

    // stores and recycles views as they are scrolled off screen
    inner class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        var txtName: TextView
        var txtCategory: TextView
        var txtAmount: TextView
        var txtAdd: TextView
        var txtExpire: TextView
        override fun onClick(view: View) {
            // With no listener set the tap is ignored; the position is read at tap time, not at
            // bind time.
            if (mClickListener != null) mClickListener!!.onItemClick(
                view,
                adapterPosition
            )
        }

        /**
         * Runs once per holder, so the findViewById lookups are not repeated on each bind.
         */
        init {
            txtName = itemView.findViewById(R.id.txtEmail)
            txtCategory = itemView.findViewById(R.id.txtCategory)
            txtAmount = itemView.findViewById(R.id.txtAmount)
            txtAdd = itemView.findViewById(R.id.txtAdd)
            txtExpire = itemView.findViewById(R.id.txtExpire)
            itemView.setOnClickListener(this)
        }
    }

    // allows clicks events to be caught
    fun setClickListener(itemClickListener: ItemClickListener?) {
        mClickListener = itemClickListener
    }

    // implemented by the listener to respond to click events
    interface ItemClickListener {
        fun onItemClick(
            view: View?,
            position: Int
        )
    }

    /**
     * id is a row position; a value outside 0 until mData.size throws IndexOutOfBoundsException.
     */
    fun getItem(id: Int): Item {
        return mData[id]
    }

    // data is passed into the constructor
    init {
        mData = data
        mInflater = LayoutInflater.from(context)
    }
}
