/*
 * Reply to WLW009: an error_code string plus a single ContentEntity.
 */
package com.epson.ilabel.net.entity.response;

import com.epson.ilabel.net.entity.BaseEntity;
import com.epson.ilabel.net.entity.ContentEntity;

public class WLW009ResponseAddressContentEntity extends BaseEntity {
    public String error_code;
    public ContentEntity content;
}
