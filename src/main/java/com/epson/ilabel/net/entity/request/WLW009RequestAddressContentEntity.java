/*
 * Request fields for WLW009: content and category strings, along with language, application and
 * data_kind.
 */
package com.epson.ilabel.net.entity.request;

import com.epson.ilabel.net.entity.BaseEntity;

public class WLW009RequestAddressContentEntity extends BaseEntity {
    public String language;
    public String application;
    public String content;
    public String data_kind;
    public String category;
}
