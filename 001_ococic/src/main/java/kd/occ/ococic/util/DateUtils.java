/*
 * Moves a date to the start or end of its day, for use as an inclusive day range bound.
 */
package kd.occ.ococic.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    /**
     * 日期规整到天：flag为true取当天零点，false取当天23:59:59.999；null返回null
     */
    public static Date getDataFormat(Date date, boolean flag) {
        if (date == null) {
            return null;
        }
        // The calendar uses the JVM's default time zone and locale; a time of 14:30 becomes
        // 00:00:00.000 or 23:59:59.999 of the same day.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, flag ? 0 : 23);
        c.set(Calendar.MINUTE, flag ? 0 : 59);
        c.set(Calendar.SECOND, flag ? 0 : 59);
        c.set(Calendar.MILLISECOND, flag ? 0 : 999);
        return c.getTime();
    }
}
