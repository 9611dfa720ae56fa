/*
 * Reply to WLW003, carrying an error_code string and a list of CategoryEntity items.
 */
package com.epson.ilabel.net.entity.response;

import com.epson.ilabel.net.entity.BaseEntity;
import com.epson.ilabel.net.entity.CategoryEntity;

import java.util.ArrayList;

public class WLW003ResponseCategoryListEntity extends BaseEntity {
    public String error_code;
    public ArrayList<CategoryEntity> categories;
}
