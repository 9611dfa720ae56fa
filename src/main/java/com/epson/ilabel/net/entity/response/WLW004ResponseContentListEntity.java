/*
 * Reply to WLW004, carrying an error_code string and a list of ContentEntity items.
 */
package com.epson.ilabel.net.entity.response;

import com.epson.ilabel.net.entity.BaseEntity;
import com.epson.ilabel.net.entity.ContentEntity;

import java.util.ArrayList;

public class WLW004ResponseContentListEntity extends BaseEntity {
    public String error_code;
    public ArrayList<ContentEntity> contents;
}
