/*
 * Treats null and the empty string alike, while a string of only spaces still counts as non-empty.
 */
package com.evvivex.utils;

/**
 * 字符串工具
 */
public class StrUtils {

    // null 或空字符串
    public static boolean isNull(String str) {
        return str == null || str.isEmpty();
    }
}
