/*
 * Maps the device locale, or a given language and country, to an English language name from a
 * fixed table built on first use, and maps such a name back to its table key. Portuguese and
 * Chinese are split by country into table keys that carry a region suffix. Anything not in the
 * table falls back to "English" in one direction and "en" in the other.
 */
package com.epson.ilabel.utility;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LanguageHelper {

    private static Map<String, String> map;

    public static String getEnglishName() {
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        return getEnglishName(language, country);
    }

    /**
     * Only BR and TW select the regional keys; any other country takes the default variant, so
     * ("zh", "HK") gives "Simplified-Chinese", ("pt", "BR") gives "Latin" and ("ja", "JP") gives
     * "English".
     */
    public static String getEnglishName(String language, String country) {
        if (language.equals("pt")) {
            if (country.equals("BR")) {
                language = "pt_BR";
            } else {
                language = "pt_PT";
            }
        }
        if (language.equals("zh")) {
            if (country.equals("TW")) {
                language = "zh_TW";
            } else {
                language = "zh_CN";
            }
        }

        if (getMap().containsKey(language)) {
            return getMap().get(language);
        } else {
            return "English";
        }
    }

    /**
     * Returns the table key, which can carry a region suffix such as "pt_PT"; a name not in the
     * table, including "English", gives "en".
     */
    public static String getCode(String englishName) {
        if (getMap().containsValue(englishName)) {
            for (String k : getMap().keySet()) {
                String v = map.get(k);
                if (englishName.equals(v)) {
                    return k;
                }
            }
        } else {
            return "en";
        }
        return "en";
    }

    private static Map<String, String> getMap() {

        if (map != null) {
            return map;
        } else {
            map = new HashMap<String, String>();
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
            return map;
        }

    }
}
