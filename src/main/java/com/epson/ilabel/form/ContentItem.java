/*
 * Describes one form content entry and builds the name that identifies its form file. The name is
 * URL-encoded and joined by underscores with the minimum width, the category id and an order
 * segment. getFileName adds the .LTD extension, while getFileNameWithoutExtension and the two map
 * builders do not. Every builder fills a blank width with "18" and, when order is empty, derives
 * order from name, so calling them changes the item's fields. categoryId and minimumWidth are left
 * out of XStream output.
 */
package com.epson.ilabel.form;

import android.text.TextUtils;

import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class ContentItem implements Serializable {

    private static final String FILE_EXTENSION_FRAGMENT = ".LTD";
    public String name;
    public String state;
    public String fdate;
    public String ftime;
    @XStreamOmitField
    private String categoryId;
    @XStreamOmitField
    private String minimumWidth = "0";
    /**
     * Unlike the two fields above, order is included in XStream output; when it is empty,
     * updateOrderIfNeeded fills it in.
     */
    private String order        = "";

    public ContentItem() {

    }

    /**
     * name and state must be non-null. The other string arguments may be null and then stay null;
     * order is stored as given.
     */
    public ContentItem(String name, String state, String fdate, String ftime, String categoryId, String minimumWidth,
                       String order) {
        this.name = new String(name);
        this.state = new String(state);
        if (fdate != null) {
            this.fdate = new String(fdate);
        } else {
            this.fdate = null;
        }
        if (ftime != null) {
            this.ftime = new String(ftime);
        } else {
            this.ftime = null;
        }
        if (categoryId != null) {
            this.categoryId = new String(categoryId);
        } else {
            this.categoryId = null;
        }
        if (minimumWidth != null) {
            this.minimumWidth = new String(minimumWidth);
        } else {
            this.minimumWidth = null;
        }
        this.order = order;
    }

    public String getName() {
        return name;
    }

    /**
     * Underscores are encoded as %5f so that the separators are the only underscores in a built
     * file name. For example, "a_b c" becomes "a%5fb+c".
     */
    public String getEncodedName() {
        try {
            return name != null
                    ? URLEncoder.encode(name, "UTF-8").replaceAll("_", "%5f")
                    : null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getCategoryId() {
        return categoryId;
    }

    /**
     * Returns null unless both name and categoryId are set. For example, name "Tag", width "24",
     * category "3" and order "2" give "Tag_24_3_2.LTD".
     */
    public String getFileName() {
        if ((name != null) && (categoryId != null)) {
            if ((minimumWidth == null) || minimumWidth.equals("")) {
                // The default is written back to the field, so later calls and copies see "18".
                minimumWidth = new String("18");
            }

            updateOrderIfNeeded();

            return new String(getEncodedName() + "_" + minimumWidth + "_" + categoryId + "_" + order + FILE_EXTENSION_FRAGMENT);
        }
        return null;
    }

    /**
     * Same as {@link #getFileName()} but without the file extension.
     *
     * @return Form file name
     */
    public String getFileNameWithoutExtension() {
        if ((name != null) && (categoryId != null)) {
            if ((minimumWidth == null) || minimumWidth.equals("")) {
                minimumWidth = new String("18");
            }

            updateOrderIfNeeded();

            return new String(getEncodedName() + "_" + minimumWidth + "_" + categoryId + "_" + order);
        }
        return null;
    }

    /**
     * When order is empty, it is taken from name: the text before the last dot is split on
     * underscores and segment index 3 is used, so "Box_18_5_7.LTD" gives "7". With fewer than four
     * segments, order stays empty.
     */
    private void updateOrderIfNeeded() {
        if (TextUtils.isEmpty(order)) {
            int extStartPos = name.lastIndexOf(".");
            String label = name.substring(0, extStartPos);
            String[] segs = label.split("_");
            try {
                if (segs.length >= 4) {
                    order = segs[3];
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setName(String name) {
        this.name = new String(name);
    }

    /**
     * A null width is ignored and returned without changing the current width.
     */
    public String setMinimumWidth(String width) {
        if (width == null) {
            return null;
        }

        minimumWidth = new String(width);
        return minimumWidth;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = new String(categoryId);
    }

    public void setFdate(String fdate) {
        this.fdate = new String(fdate);
    }

    public void setFtime(String ftime) {
        this.ftime = new String(ftime);
    }

    public ContentItem deepCopy() {
        return new ContentItem(name, state, fdate, ftime, categoryId, minimumWidth, order);
    }

    /**
     * The "Name" value matches getFileNameWithoutExtension, and "original" keeps the unencoded
     * name. Returns null when name or categoryId is missing.
     */
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> map = new HashMap<String, Object>();

        if ((name == null) || (categoryId == null)) {
            return null;
        }

        // check for minimum width
        if ((minimumWidth == null) || minimumWidth.equals("")) {
            minimumWidth = new String("18");
        }

        updateOrderIfNeeded();

        String nameTxt = getEncodedName() + "_" + minimumWidth + "_" + categoryId + "_" + order;
        map.put("Name", new String(nameTxt));
        map.put("original", name);
        if (fdate != null) {
            map.put("fdate", new String(fdate));
        }
        if (ftime != null) {
            map.put("ftime", new String(ftime));
        }
        return map;
    }

    /**
     * The fdate and ftime parameters shadow the fields, so the map holds the caller's timestamp
     * rather than the item's own.
     */
    public HashMap<String, Object> toHashMapWithTimestamp(String fdate, String ftime) {
        HashMap<String, Object> map = new HashMap<String, Object>();

        if ((name == null) || (categoryId == null)) {
            return null;
        }

        // check for minimum width
        if ((minimumWidth == null) || minimumWidth.equals("")) {
            minimumWidth = new String("18");
        }

        updateOrderIfNeeded();

        String nameTxt = getEncodedName() + "_" + minimumWidth + "_" + categoryId + "_" + order;
        map.put("Name", new String(nameTxt));
        map.put("original", name);
        if (fdate != null) {
            map.put("fdate", new String(fdate));
        }
        if (ftime != null) {
            map.put("ftime", new String(ftime));
        }
        return map;
    }

    /**
     * Maps the numeric states "0" and "1" to "false" and "true" and leaves other values as they
     * are. ContentList treats only "true", "Stay" and "Up" as active.
     */
    public void correctState() {
        if ("0".equals(state)) {
            state = "false";
        }
        if ("1".equals(state)) {
            state = "true";
        }
    }

}
