package com.ixtelin.androidsdk.core.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats times as ISO 8601 in UTC, the form of Constants.DEFAULT_DATE.
 */
public class DateTimeUtils {

    public String getTimeStampFromMilliSeconds(long millis) {
        // A new format on each call, since SimpleDateFormat is not thread-safe. Example: 0 gives
        // 1970-01-01T00:00:00.000Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
