/*
 * Builds a row of fixed-width, single-line white text cells inside the item view, one cell per
 * column count given by the adapter.
 */
package com.epson.ilabel.adapter

import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.epson.ilabel.R

/**
 * A ViewHolder that creates the given number of TextViews in a row
 */
class ViewHolder(itemView: View, itemSize: Int) : RecyclerView.ViewHolder(itemView) {
    /**
     * Each make_textview call appends a cell to the layout, so the array order matches the column
     * order on screen.
     */
    val txtViews: Array<TextView> = Array(itemSize) { make_textview() }

    fun make_textview(): TextView {
        // The item view must be a LinearLayout, or this cast throws.
        val itemView: LinearLayout = itemView as LinearLayout
        itemView.setOrientation(LinearLayout.HORIZONTAL)
        val textView = TextView(itemView.context)
        textView.setMaxLines(1)
        textView.width = 360
        textView.setTextColor(Color.WHITE)
        textView.setPadding(10, 10, 10, 10)
        textView.setBackgroundResource(R.drawable.csvitem_frame)
        itemView.addView(textView)
        return textView
    }

}
