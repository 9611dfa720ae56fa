/*
 * Request fields for WLW006. Unlike the other requests, it carries a java.util.Date, which stays
 * null until set, next to a separate time string.
 */
package com.epson.ilabel.net.entity.request;

import com.epson.ilabel.net.entity.BaseEntity;

import java.util.Date;

public class WLW006RequestRenewCategoryEntity extends BaseEntity {
    public String language;
    public String application;
    public Date date = null;
    public String time;
    public String category;
    public String data_kind;
}
