/*
 * Request fields for WLW001: the language, application and data_kind strings on a BaseEntity.
 */
package com.epson.ilabel.net.entity.request;

import com.epson.ilabel.net.entity.BaseEntity;

public class WLW001RequestCategoryNumEntity extends BaseEntity {
    public String language;
    public String application;
    public String data_kind;
}
