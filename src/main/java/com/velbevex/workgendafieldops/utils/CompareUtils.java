/*
 * Comparisons that accept nulls and sort missing values first.
 */
package com.velbevex.workgendafieldops.utils;

import android.text.TextUtils;

public class CompareUtils {
    public static <T extends Comparable<T>> int compare(T leftValue, T rightValue) {
        if (leftValue == null) {
            return rightValue == null ? 0 : -1;
        }
        if (rightValue == null) {
            return 1;
        }
        return leftValue.compareTo(rightValue);
    }

    public static int compareToIgnoreCase(String leftValue, String rightValue) {
        // An empty or null left equals an empty or null right and sorts below anything else; for
        // example ("", null) gives 0, ("a", null) gives 1 and ("a", "") is positive.
        return TextUtils.isEmpty(leftValue) ? (TextUtils.isEmpty(rightValue) ? 0 : -1) : (rightValue == null ? 1 : leftValue.compareToIgnoreCase(rightValue));
    }
}
