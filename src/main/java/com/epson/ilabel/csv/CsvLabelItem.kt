/*
 * Holds one CSV column: its number, name and cell values.
 */
package com.epson.ilabel.csv

import java.io.Serializable

data class CsvLabelItem(
    val colnum:Int,
    val colname:String,
    val values: List<String>
): Serializable
