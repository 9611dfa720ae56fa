/*
 * Request fields for WLW004: the language, application, data_kind and category strings.
 */
package com.epson.ilabel.net.entity.request;

import com.epson.ilabel.net.entity.BaseEntity;

public class WLW004RequestContentListEntity extends BaseEntity {
    public String language;
    public String application;
    public String data_kind;
    public String category;
}
