/*
 * Stateless list helpers: they pick a selected menu index, keep fragment tags built as a section
 * tag followed by a menu tag, and detect when the tag list changed.
 */
package com.obrilia.app.tvinstall;

import java.util.List;

/** Pure Android-free helpers for fragment-based TV menu state. */
public final class TvMenuState {
    private TvMenuState() {
    }

    /**
     * Returns -1 only for a null or empty list. Otherwise primary wins, then fallback, then 0; for
     * example, tags [a, b] with primary x and fallback b give 1.
     */
    public static int resolveIndex(List<String> tags, String primary, String fallback) {
        if (tags == null || tags.isEmpty()) return -1;
        int selected = primary == null ? -1 : tags.indexOf(primary);
        if (selected >= 0) return selected;
        selected = fallback == null ? -1 : tags.indexOf(fallback);
        return selected >= 0 ? selected : 0;
    }

    public static boolean shouldKeepFragmentTag(List<String> menuTags, String sectionTag, String fragmentTag) {
        if (menuTags == null || sectionTag == null || fragmentTag == null) return false;
        if (!fragmentTag.startsWith(sectionTag)) return false;
        // For example, section "s:" and fragment "s:home" leave "home". A fragment equal to the
        // section tag leaves an empty remainder and is not kept.
        String menuTag = fragmentTag.substring(sectionTag.length());
        return !menuTag.isEmpty() && menuTags.contains(menuTag);
    }

    public static boolean needsRefresh(List<String> oldTags, List<String> newTags) {
        // Equality that handles null: two null lists need no refresh, and a list that is null on
        // only one side does.
        return oldTags == null ? newTags != null : !oldTags.equals(newTags);
    }
}
