/*
 * Holds one category from a parsed reply: its id, name, an enable flag that defaults to false, and
 * its ContentEntity list.
 */
package com.epson.ilabel.net.entity;

import java.util.ArrayList;

public class CategoryEntity {
    /**
     * カテゴリIDを返却します。
     */
    public String id;
    /**
     * カテゴリ名を返却します。
     */
    public String name;
    /**
     * 使用可否を返却します。
     */
    public boolean enable = false;

    public ArrayList<ContentEntity> contents;
}
