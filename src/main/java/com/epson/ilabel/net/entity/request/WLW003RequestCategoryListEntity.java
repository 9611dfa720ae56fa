/*
 * Request fields for WLW003: the language, application and data_kind strings.
 */
package com.epson.ilabel.net.entity.request;

import com.epson.ilabel.net.entity.BaseEntity;

public class WLW003RequestCategoryListEntity extends BaseEntity{
    public String language;
    public String application;
    public String data_kind;
}
