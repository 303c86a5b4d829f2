/*
 * Extends GregorianCalendar but keeps its own year, month and day fields, plus a leap-year flag
 * for the held year. It converts a date to a 1-based day count from 1970 and back, using its own
 * month-length table. addDays works through that count and then writes the result back into the
 * calendar fields. Field initializers run after the superclass constructor, so the "today" fields
 * hold the date the superclass was built with: the current date for the no-argument constructor,
 * or the given date for the three-argument one.
 */
package ji.awt;

import java.util.GregorianCalendar;

/**
 * Provides an improved functionality for Date classes.
 */
public class jiDate extends GregorianCalendar {

    int todayYear = get(GregorianCalendar.YEAR);
    int todayMonth = get(GregorianCalendar.MONTH);
    int todayDay = get(GregorianCalendar.DATE);
    int year = todayYear;
    int month = todayMonth;
    int day = todayDay;
    int firstYear = 1970;
    boolean isLeapYear = false;

    /**
     * Set up a jidate which otherwise acts like a gregorian calendar.
     * @param year
     * @param month
     * @param day
     */
    public jiDate(int year, int month, int day) {
        // day is not assigned here; it keeps the value its initializer read from the superclass
        // date.
        super(year, month, day);
        this.year = year;
        this.month = month;
        reworkDate();
    }

    /**
     * Set up a jidate which otherwise acts like a gregorian calendar.
     */
    public jiDate() {
        super();
        setLeapYear();
    }

    private final void setLeapYear() {
        isLeapYear = isLeapYear(year);
    }

    /**
     *
     * Add range of days to date.
     * @param range
     * @see java.util.GregorianCalendar#add(int field, int amount)
     */
    public void addDays(int range) {
        // Example: January 1 1970 gives count 1, and adding 31 gives 32, which setYMD turns into
        // February 1 1970. A negative range moves the date back.
        long dsz = daysSinceZero();
        dsz += range;
        setYMD(dsz);
    }

    /**
     * Return a GregorianCalendar object which represents the Date set.
     * @return a gregorian calendar object
     * @see java.util.GregorianCalendar#GregorianCalendar(int year, int month, int day)
     */
    public GregorianCalendar getDate() {
        // The result is a new object built from the held fields, so it does not change when this
        // date changes later.
        return new GregorianCalendar(year, month, day);
    }

    private void reworkDate() {
        // The round trip through the day count normalizes the held fields before the calendar
        // fields are set from them.
        setLeapYear();
        setYMD(daysSinceZero());
        set(year, month, day);
    }

    private long daysSinceZero() {
        // Example: year 1971, month 1 (February), day 10 gives 1/4 = 0, plus 365, plus 31 for
        // January, plus 10, so 406.
        long days = (long) ((year - firstYear) / 4) + ((year - firstYear) * 365);
        for (int i = 0; i < month; i++) {
            days += getNumDaysInMonth(i);
        }
        days += day;
        // Converting straight back sets year, month and day from the computed count as a side
        // effect.
        setYMD(days);
        return days;
    }

    private void setYMD(long days) {
        long daysleft = days;
        int lastYearChecked = firstYear;
        int yearInc = firstYear;
        year = yearInc;
        int numDaysInYear = getNumDaysInYear(year);
        // The strict ">" keeps counts 1-based: 365 ends on December 31 1970 and 366 moves to
        // January 1 1971. Tracing 406: 1970 consumes 365, leaving 41 in 1971; January consumes 31,
        // leaving day 10 of month 1.
        while (daysleft > numDaysInYear) {
            daysleft -= numDaysInYear;
            yearInc++;
            lastYearChecked = yearInc;
            year = yearInc;
            numDaysInYear = getNumDaysInYear(lastYearChecked);
        }
        month = 0;
        int numDaysInMonth = getNumDaysInMonth(month);
        while (daysleft > numDaysInMonth) {
            daysleft -= numDaysInMonth;
            month++;
            numDaysInMonth = getNumDaysInMonth(month);
        }
        day = (int) daysleft;
        set(year, month, day);
        setLeapYear();
    }

    /**
     * Pass back a date built from the stored "today" fields.
     * @return Today
     */
    private final jiDate today() {
        return new jiDate(todayYear, todayMonth, todayDay);
    }

    private final jiDate today(int range) {
        jiDate today = today();
        // GregorianCalendar.add normalizes overflow into the following months or years.
        today.add(GregorianCalendar.DAY_OF_MONTH, range);
        return today;
    }

    private int getNumDaysInYear(int year) {
        if (isLeapYear(year)) return 366;
        return 365;
    }

    /**
     * Months are the Calendar constants 0 to 11, and any other value returns 0. February's length
     * comes from the isLeapYear field for the held year, not from a parameter.
     */
    private int getNumDaysInMonth(int month) {
        int numDays = 0;
        try {
            switch (month) {
            case JANUARY:
                numDays = 31;
                break;

            case FEBRUARY:
                numDays = 28;
                if (isLeapYear) numDays++;
                break;

            case MARCH:
                numDays = 31;
                break;

            case APRIL:
                numDays = 30;
                break;

            case MAY:
                numDays = 31;
                break;

            case JUNE:
                numDays = 30;
                break;

            case JULY:
                numDays = 31;
                break;

            case AUGUST:
                numDays = 31;
                break;

            case SEPTEMBER:
                numDays = 30;
                break;

            case OCTOBER:
                numDays = 31;
                break;

            case NOVEMBER:
                numDays = 30;
                break;

            case DECEMBER:
                numDays = 31;
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return numDays;
    }
}
