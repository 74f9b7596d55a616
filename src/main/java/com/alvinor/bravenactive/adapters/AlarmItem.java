/*
 * Holds one alarm's time, date and on flag as mutable fields, formats them as row text and
 * converts them to epoch milliseconds. All five numbers at zero is the no-alarm state; otherwise
 * getTime formats getMillis(0).
 */
package com.alvinor.bravenactive.adapters;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * One speaker alarm. Month is Calendar's 0-based month; the all-zero item means no alarm set.
 */
public class AlarmItem {
    private int hour, minute, day, month, year;
    private boolean on;

    public AlarmItem(int hour, int minute, int day, int month, int year, boolean on) {
        this.hour = hour;
        this.minute = minute;
        this.day = day;
        this.month = month;
        this.year = year;
        this.on = on;
    }

    public int getHour() { return hour; }
    public int getMinute() { return minute; }
    public int getDay() { return day; }
    public int getMonth() { return month; }
    public int getYear() { return year; }
    public boolean getSwitch() { return on; }

    public void setSwitch(boolean on) {
        this.on = on;
    }

    public void setTime(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    public void setDate(int day, int month, int year) {
        this.day = day;
        this.month = month;
        this.year = year;
    }

    /**
     * The row text: "Set Alarm" for the all-zero item, else e.g. "7:30 AM, Fri Jun 12, 2026".
     */
    public String getTime() {
        if (hour == 0 && minute == 0 && day == 0 && month == 0 && year == 0) {
            return "Set Alarm";
        }
        // Always formatted in US English on a 12-hour clock, whatever the phone's language.
        return new SimpleDateFormat("h:mm a, EEE MMM d, yyyy", Locale.US).format(new Date(getMillis(0)));
    }

    /**
     * The alarm at the given second as epoch milliseconds in the phone's time zone.
     */
    public long getMillis(int second) {
        Calendar c = Calendar.getInstance();
        c.clear();
        // clear() zeroes milliseconds and every other field first, so the result is exact to the
        // second; for example, 2026, month 5, day 12, 7:30 gives 12 June 2026 at 07:30:00 local
        // time. Calendar is lenient by default, so out-of-range values roll over: day 0 becomes
        // the last day of the previous month.
        c.set(year, month, day, hour, minute, second);
        return c.getTimeInMillis();
    }
}
