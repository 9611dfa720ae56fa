/*
 * Keeps one process-wide map from category ID to category name, filled by CatalogCategoryHelper,
 * with lookups in both directions; the map is created empty on first use.
 */
package com.epson.ilabel.utility;

import java.util.HashMap;
import java.util.Map;

public class ContentsCategoryHelper {

    private static Map<String, String> map;

    /**
     * The first name stored for an ID wins; later puts with the same ID are ignored.
     */
    public static void put(String code, String categoryName) {
        if (!getMap().containsKey(code)) {
            getMap().put(code, categoryName);
        }
    }

    public static String getCategoryName(String code) {
        if (getMap().containsKey(code)) {
            return getMap().get(code);
        } else {
            return null;
        }
    }

    /**
     * Reverse lookup by scanning all entries; if several IDs share a name, which one is returned
     * depends on HashMap order, and an unknown name gives null.
     */
    public static String getCode(String categoryName) {
        if (getMap().containsValue(categoryName)) {
            for (String k : getMap().keySet()) {
                String v = map.get(k);
                if (categoryName.equals(v)) {
                    return k;
                }
            }
        } else {
            return null;
        }
        return null;
    }

    private static Map<String, String> getMap() {

        if (map != null) {
            return map;
        } else {
            map = new HashMap<String, String>();
            return map;
        }

    }
}
