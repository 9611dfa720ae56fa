/*
 * Maps a language and country pair to an English language label and maps a label back to a code,
 * with Portuguese and Chinese split by country. An unknown input gives "English" one way and "en"
 * the other. The map is built once on first use and shared statically.
 */
package com.epson.ilabel.common;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LanguageHelper {
    private static Map<String, String> map = null;

    public static String getEnglishName() {
        return getEnglishName(Locale.getDefault().getLanguage(), Locale.getDefault().getCountry());
    }

    /**
     * For example, ("zh","HK") becomes "zh_CN" and yields "Simplified-Chinese", ("pt","BR") yields
     * "Latin", and ("ja","JP") is not a key and yields "English". Both arguments must be non-null.
     */
    public static String getEnglishName(String language, String country) {

        if(language.equals("pt")) {
            if(country.equals("BR")) {
                language = "pt_BR";
            } else {
                language = "pt_PT";
            }
        }

        if(language.equals("zh")) {
            if(country.equals("TW")) {
                language = "zh_TW";
            } else {
                language = "zh_CN";
            }
        }

        if(getMap().containsKey(language)) {
            return getMap().get(language);
        }

        return "English";
    }

    /**
     * Does a reverse lookup by scanning the keys. Each label is held by exactly one key, so the
     * scan finds at most one match. "English" has no key, so it reaches the "en" default.
     */
    public static String getCode(String value) {

        if (getMap().containsValue(value)) {

            for (String key : getMap().keySet()) {

                if (value.equals(getMap().get(key))) {
                    return key;
                }
            }
        }

        return "en";
    }

    /**
     * Keys are plain language codes or the code_country forms built in getEnglishName.
     */
    private static Map<String, String> getMap() {
        if (map != null) return map;

        map = new HashMap<>();
        map.put("fr", "French");
        map.put("nl", "Dutch");
        map.put("it", "Italian");
        map.put("pt_PT", "Portuguese");
        map.put("pt_BR", "Latin");
        map.put("de", "German");
        map.put("es", "Spanish");
        map.put("zh_CN", "Simplified-Chinese");
        map.put("tr", "Turkey");
        map.put("ko", "Korean");
        map.put("zh_TW", "Traditional-Chinese");
        map.put("th", "Thai");
        map.put("in", "Indonesia");
        map.put("ru", "Russian");
        map.put("uk", "Ukraine");

        return map;
    }
}
