package net.zalvodex.common.utils;

import com.google.api.client.util.DateTime;

import java.util.Date;

/**
 * Date conversions.
 */
public class DateUtils {

    /**
     * A Drive time (milliseconds since the epoch, as DateTime.getValue holds it) as a Date. A
     * missing time gives null.
     */
    public static Date convertDriveDate(DateTime dateTime) {
        if (dateTime == null) {
            return null;
        }
        return new Date(dateTime.getValue());
    }
}
