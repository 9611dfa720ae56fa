package com.epson.ilabel.csv

import java.io.Serializable

/**
 * Links a label item id to a CSV column by index and name.
 */
data class CsvLabelInfo(
    // Item Index
    val ItemId: Int,
    // Number of Columns
    val colnum: Int,
    // Name of Column
    val colname: String,
) : Serializable
