package com.bridato.lcc.platform;

import java.util.Date;

/**
 * Formats dates by a SimpleDateFormat pattern.
 */
public interface DateFormatter {
    String format(Date date, String pattern);
}
