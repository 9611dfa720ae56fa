/*
 * Request fields for WLW002: the same three fields as WLW001, plus a category string.
 */
package com.epson.ilabel.net.entity.request;

import com.epson.ilabel.net.entity.BaseEntity;

public class WLW002RequestContentNumEntity extends BaseEntity {
    public String language;
    public String application;
    public String data_kind;
    public String category;
}
