/*
 * Stores hidden category ids in SpUtil preferences as one comma-separated string of decimal
 * integers, and converts between that format and sets. Every read parses the string again,
 * skipping parts that are not integers, so isHidden reads storage on each call.
 */
package com.obrilia.app.util;

import android.text.TextUtils;

import com.pelbelia.common.utils.SpUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * Persists the set of category IDs that the user has chosen to hide from the
 * top-tab row on the Home page.
 *
 * Default behaviour: all categories are shown (hidden set is empty).
 */
public final class HeaderTabStore {

    private static final String KEY_HIDDEN_CATEGORY_IDS = "homeHiddenCategoryIds";

    private HeaderTabStore() {}

    public static Set<Integer> getHiddenIds() {
        Set<Integer> result = new HashSet<>();
        String value = SpUtil.getInstance().getStringValue(KEY_HIDDEN_CATEGORY_IDS);
        // A missing or empty value means nothing is hidden; a part such as x, or the empty part in
        // 1,,2, is skipped.
        if (TextUtils.isEmpty(value)) return result;
        for (String part : value.split(",")) {
            try {
                result.add(Integer.parseInt(part.trim()));
            } catch (Exception ignored) {}
        }
        return result;
    }

    public static void saveHiddenIds(Set<Integer> hiddenIds) {
        // A null or empty set is stored as the empty string, which reads back as an empty set.
        if (hiddenIds == null || hiddenIds.isEmpty()) {
            SpUtil.getInstance().setStringValue(KEY_HIDDEN_CATEGORY_IDS, "");
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Order follows the set's iteration, so {3, 7} may be written as 3,7 or 7,3; reading does
        // not depend on order.
        for (Integer id : hiddenIds) {
            if (sb.length() > 0) sb.append(',');
            sb.append(id);
        }
        SpUtil.getInstance().setStringValue(KEY_HIDDEN_CATEGORY_IDS, sb.toString());
    }

    public static boolean isHidden(int categoryId) {
        return getHiddenIds().contains(categoryId);
    }

    public static String idsToString(Set<Integer> ids) {
        if (ids == null || ids.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (Integer id : ids) {
            if (sb.length() > 0) sb.append(',');
            sb.append(id);
        }
        return sb.toString();
    }

    public static Set<Integer> idsFromString(String value) {
        Set<Integer> result = new HashSet<>();
        if (TextUtils.isEmpty(value)) return result;
        for (String part : value.split(",")) {
            try {
                result.add(Integer.parseInt(part.trim()));
            } catch (Exception ignored) {}
        }
        return result;
    }
}
