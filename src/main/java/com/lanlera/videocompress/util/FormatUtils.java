/*
 * Turns epoch-millisecond timestamps and byte counts into short display strings. Dates go through
 * Android's DateUtils using the locale's formats. Sizes pick a unit from fixed thresholds and
 * round with DecimalFormat. The methods are independent and keep no state.
 */
package com.lanlera.videocompress.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DecimalFormat;
import java.util.Calendar;

public class FormatUtils {

    public static String formatDate(Context context, long date) {

        Calendar cal = Calendar.getInstance();    // creates calendar
        Calendar dateCal = Calendar.getInstance();
        dateCal.setTimeInMillis(date);

        int currentYear = cal.get(Calendar.YEAR);
        int currentDay = cal.get(Calendar.DAY_OF_YEAR);

        int uploadYear = dateCal.get(Calendar.YEAR);
        int uploadDay = dateCal.get(Calendar.DAY_OF_YEAR);

        // Only a timestamp from a calendar year earlier than now gets the numeric date; any other
        // timestamp shows an abbreviated month with the date.
        if (currentYear > uploadYear) {

            return DateUtils.formatDateTime(context, date, DateUtils.FORMAT_NUMERIC_DATE);
        }

        return DateUtils.formatDateTime(context, date, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
    }

    public static String formatSize(long size) {

        // Units switch at 1000 of the smaller unit but divide by 1024, so 1000 bytes already reads
        // "1 KB" (1000 / 1024 = 0.98, rounded to 1), and MB starts at 1,024,000 bytes.
        if (size < 1000) {

            return size + " B";

        } else if (size >= 1000 && size < 1024000) {

            double kb = size / 1024.0;
            return new DecimalFormat("#").format(kb) + " KB";

        } else if (size >= 1024000 && size < (1024 * 1024000)) {

            // Example: 5,000,000 bytes / 1,048,576 = 4.77, shown with one decimal as "4.8 MB".
            double mb = size / (1024.0 * 1024);
            return new DecimalFormat("#.0").format(mb) + " MB";

        } else {

            double gb = size / (1024.0 * 1024 * 1024);
            return new DecimalFormat("#.00").format(gb) + " GB";
        }
    }

    public static String formatSizeExact(long size) {

        if (size < 1000) {

            return size + " B";

        } else if (size >= 1000 && size < 1024000) {

            double kb = size / 1024.0;
            return new DecimalFormat("#").format(kb) + " KB";

        } else if (size >= 1024000 && size < (1024 * 1024000)) {

            double mb = size / (1024.0 * 1024);
            // This MB branch is the only difference from formatSize: it keeps two decimals, so
            // 5,000,000 bytes gives "4.77 MB".
            return new DecimalFormat("#.00").format(mb) + " MB";

        } else {

            double gb = size / (1024.0 * 1024 * 1024);
            return new DecimalFormat("#.00").format(gb) + " GB";
        }
    }

    public static String formatDateTime(Context context, long date) {

        Calendar cal = Calendar.getInstance();    // creates calendar
        Calendar dateCal = Calendar.getInstance();
        dateCal.setTimeInMillis(date);

        int currentYear = cal.get(Calendar.YEAR);
        int currentDay = cal.get(Calendar.DAY_OF_YEAR);

        int uploadYear = dateCal.get(Calendar.YEAR);
        int uploadDay = dateCal.get(Calendar.DAY_OF_YEAR);

        // Unlike formatDate, the year is not compared, and the time of day is always appended.
        return DateUtils.formatDateTime(context, date, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
    }

}
