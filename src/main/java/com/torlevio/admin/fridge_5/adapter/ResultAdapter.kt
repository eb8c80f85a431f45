/*
 * Shows Item rows from the raw_result layout with the same five fields as ItemAdapter's rows, plus
 * a sixth line built from two string lists. Those two lists run parallel to mData: entry i of
 * containers and of brackets is shown in the row for item i. For that reason updateData replaces
 * all three lists together before a single full redraw. Row taps are passed with the row position,
 * which getItem maps back to the Item.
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

class ResultAdapter(context: Context, data: ArrayList<Item>, containers: ArrayList<String>, brackets: ArrayList<String>) :
    RecyclerView.Adapter<ResultAdapter.ViewHolder>() {
    private var mData: ArrayList<Item>
    private val mInflater: LayoutInflater
    private var mClickListener: ItemClickListener? = null
    /**
     * Read only by index in onBindViewHolder, so it must hold at least as many entries as mData;
     * the same holds for brackets.
     */
    private var containers: ArrayList<String>
    private var brackets: ArrayList<String>

    /**
     * All three references are set before notifying, so no row is rebound while the lists are out
     * of step; the caller must pass lists that line up by index.
     */
    fun updateData(data: ArrayList<Item>, containers: ArrayList<String>, brackets: ArrayList<String>) {
        mData = data
        this.containers = containers
        this.brackets = brackets
        notifyDataSetChanged()
    }

    // inflates the row layout from xml when needed
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val view: View = mInflater.inflate(R.layout.raw_result, parent, false)
        return ViewHolder(view)
    }

    // binds the data to the textview in each row
    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int
    ) {
        holder.txtName.text = mData[position].name
        holder.txtCategory.text = mData[position].category
        // Amount and unit are joined by one space, for example "2" and "kg" give "2 kg".
        holder.txtAmount.text = mData[position].amount + " " + mData[position].unit
        holder.txtAdd.text = mData[position].added
        holder.txtExpire.text = mData[position].expire
        // containers[0] = "A" and brackets[0] = "3" give "A - 3"; if either list is shorter than
        // mData, binding that row throws IndexOutOfBoundsException.
        holder.txtPlace.text = containers[position] + " - " + brackets[position]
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
        var txtPlace: TextView
        override fun onClick(view: View) {
            // The ?. call drops the tap when no listener is set; adapterPosition is read when the
            // tap happens.
            mClickListener?.onItemClick(
                view,
                adapterPosition
            )
        }

        /**
         * Looks up the six TextViews once per holder, so each bind only sets text.
         */
        init {
            txtName = itemView.findViewById(R.id.txtEmail)
            txtCategory = itemView.findViewById(R.id.txtCategory)
            txtAmount = itemView.findViewById(R.id.txtAmount)
            txtAdd = itemView.findViewById(R.id.txtAdd)
            txtExpire = itemView.findViewById(R.id.txtExpire)
            txtPlace = itemView.findViewById(R.id.txtPlace)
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
        // All three lists are kept by reference, so the caller's later edits show only after a
        // rebind.
        mData = data
        mInflater = LayoutInflater.from(context)
        this.containers = containers
        this.brackets = brackets
    }
}
