package com.teltenex.compass.altitude;

public class StringUtils {

    /**
     * null 或空串返回 true
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
