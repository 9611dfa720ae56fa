package com.epson.ilabel.csv

import java.io.Serializable

data class CsvLabelData(
    // File name:(String)
    var fileName: String,
    // Terms of Csv
    val terms: CsvTerm,
    // Each CSV table item: MutableMap<String, CsvLabelItem>()
    var labelItems: MutableMap<String, CsvLabelItem>,
    // CSV headers: List<String>
    var csv_h: List<String>,
    // Csv Itself: List<Array<String>>
    var csv: List<Array<String>>,
    // Columns text: (String)
    var columnsText: String,
    // Old File name:(String)
    var oldFileName: String,
    // Old Terms of Csv
    var oldTerms: CsvTerm,
    // Old reading lines
    var oldReadRows: Int,
    // Old reading columns
    var oldReadCols: Int,

) : Serializable {
    /**
     * Copies column col from every row; a row with fewer than col + 1 cells gives "". csv_h must
     * have an entry at col. An existing item with the same id is replaced.
     */
    fun addLabelItem(col: Int, id: String) {
        val values = mutableListOf<String>()
        csv.map { values.add(if (it.size > col) it[col] else "") }
        val item = CsvLabelItem(col, csv_h.get(col), values)
        labelItems[id] = item
    }
}
