/*
 * Formats the current time with the given SimpleDateFormat pattern, in the default time zone and
 * locale.
 */
package com.mellevia.yaodian.kaixindayaofang.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

    public static String getCurrentTime(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }
}
