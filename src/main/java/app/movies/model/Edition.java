package app.movies.model;

import android.text.TextUtils;

/**
 * Ordering is by order, then title, subtitle and filename; 0 is returned only when order matches and title, subtitle and
 * filename each match, with null and "" counting as equal.
 */
public class Edition implements  Comparable<Edition> {
    public long order = -1L;
    public String title = "";
    public String subtitle = "";
    public String filename = "";

    @Override
    public int compareTo(Edition o) {
        // A null argument sorts this edition first rather than throwing, so compareTo(null) never
        // raises a NullPointerException here.
        if (o == null) {
            return -1;
        }
        // Both title fields empty, whether null or "", counts as a match, so null and "" compare
        // as the same title.
        boolean b1 = TextUtils.isEmpty(title) && TextUtils.isEmpty(o.title);
        if (!b1 && !TextUtils.isEmpty(title) && title.equals(o.title)) {
            b1 = true;
        }
        boolean b2 = TextUtils.isEmpty(subtitle) && TextUtils.isEmpty(o.subtitle);
        if (!b2 && !TextUtils.isEmpty(subtitle) && subtitle.equals(o.subtitle)) {
            b2 = true;
        }
        boolean b3 = TextUtils.isEmpty(filename) && TextUtils.isEmpty(o.filename);
        if (!b3 && !TextUtils.isEmpty(filename) && filename.equals(o.filename)) {
            b3 = true;
        }
        // Editions with equal order but a different title, subtitle or filename are ordered by
        // title, then subtitle, then filename, with null and "" counting as equal.
        boolean same = order == o.order && b1 && b2 && b3;

        if (same) {
            return 0;
        } else if (order > o.order) {
            return 1;
        } else if (order < o.order) {
            return -1;
        }
        int c = nz(title).compareTo(nz(o.title));
        if (c == 0) {
            c = nz(subtitle).compareTo(nz(o.subtitle));
        }
        if (c == 0) {
            c = nz(filename).compareTo(nz(o.filename));
        }
        return c;

    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
