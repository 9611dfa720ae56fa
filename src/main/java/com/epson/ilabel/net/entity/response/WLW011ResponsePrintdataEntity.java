/*
 * Reply to WLW011, holding only an error_code string.
 */
package com.epson.ilabel.net.entity.response;

import com.epson.ilabel.net.entity.BaseEntity;

public class WLW011ResponsePrintdataEntity extends BaseEntity {
    public String error_code;
}
