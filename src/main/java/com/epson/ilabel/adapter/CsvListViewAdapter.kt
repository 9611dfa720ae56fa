/*
 * Shows each CSV row as one horizontal line of text cells. Every row view gets as many cells as
 * the widest row in the data, and cells left unused are cleared on rebind.
 */
package com.epson.ilabel.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.epson.ilabel.R

/**
 * A RecyclerView adapter for the GUI CSV table
 */
class CsvListViewAdapter(context: Context, val data: List<Array<String>>) : RecyclerView.Adapter<ViewHolder>() {
    val inflater: LayoutInflater = LayoutInflater.from(context)
    val cxt = context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Every holder gets one cell per field of the longest row; for example, rows of 2, 5 and 3
        // fields give 5 cells each, and empty data gives 0.
        val sample_item: Array<String>? = data.maxByOrNull { it.size }

        val view = inflater.inflate(R.layout.list_row_csv_setting, parent, false)
        return ViewHolder(view, sample_item?.size ?: 0)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Clearing first stops text from a recycled row from showing in cells the shorter current
        // row does not fill.
        holder.txtViews.map { it.text = "" }
        var i = 0
        for (s in data[position]) {
            holder.txtViews[i++].text = s
            // Make column 1 have a different width
            if (i == 1)
                // Only the cell at index 0 is narrowed, from 360 to 180 pixels.
                holder.txtViews[i - 1].width = 180
        }
    }
}
