/*
 * Describes a CSV read: header flag, starting row, row count and delimiter.
 */
package com.epson.ilabel.csv

import java.io.Serializable

data class CsvTerm(var isHeader:Boolean, var startRow:Int, var rows:Int, var delimitor: CSVDelim): Serializable
