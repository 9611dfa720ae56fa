/*
 * Maps stored integer codes to CSV delimiter kinds.
 */
package com.epson.ilabel.csv

import java.io.Serializable

enum class CSVDelim(val value: Int) : Serializable {
    COMMA(0),
    TAB(1),
    SPACE(2);

    /**
     * Unknown codes fall back to COMMA; for example, 2 gives SPACE but 7 gives COMMA.
     */
    fun getDelim(value: Int): CSVDelim {
        var result = COMMA
        for (item in values()) {
            if (value == item.value) {
                result = item
                break
            }
        }
        return result
    }
}
