/*
 * Reply to WLW002: an error_code string and an int num that defaults to 0.
 */
package com.epson.ilabel.net.entity.response;

import com.epson.ilabel.net.entity.BaseEntity;

public class WLW002ResponseContentNumEntity extends BaseEntity {
    public String error_code;
    public int num = 0;
}
