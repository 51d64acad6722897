package com.example.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Date helpers for the program schedule, all in the device's local time zone.
 */
public class TimeUtils {

    /**
     * Today's date as "yyyy-MM-dd".
     */
    public static String GetNowDate() {
        return LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
    }

    /**
     * Epoch milliseconds of a "yyyy-MM-dd HH:mm:ss" local time.
     */
    public static long GetTimeMilliSeconds(String strTime) {
        LocalDateTime time = LocalDateTime.parse(strTime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}
