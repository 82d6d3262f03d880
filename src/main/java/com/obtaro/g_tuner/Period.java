/*
 * Parses period strings of the form P[nY][nM][nD] or P[nW][nD] into an immutable count of years,
 * months and days. parse is the only way to create a Period, and any text the pattern rejects
 * raises InvalidPeriodException carrying that text.
 */
package com.obtaro.g_tuner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Period {
    private final int years;
    private final int months;
    private final int days;

    private Period(int years, int months, int days) {
        this.years = years;
        this.months = months;
        this.days = days;
    }

    public int getDays() {
        return days;
    }

    public int getMonths() {
        return months;
    }

    public int getYears() {
        return years;
    }

    /**
     * After P comes either the year/month part or a week count, never both, and days may follow
     * either one. Every number may be negative and every part is optional, so a bare "P" matches
     * with all groups empty.
     */
    private static Pattern ISO_PATTERN
            = Pattern.compile("^P(?:(?:(-?\\d+)Y)?(?:(-?\\d+)M)?|(?:(-?\\d+)W))(?:(-?\\d+)D)?$");

    public static final class InvalidPeriodException
            extends Exception {

        public final String input;

        private InvalidPeriodException(CharSequence input) {
            super(String.format("Invalid formatted period: `%s`", input));

            this.input = input.toString();
        }
    }

    public static Period parse(CharSequence period)
            throws InvalidPeriodException {
        final Matcher matcher = ISO_PATTERN.matcher(period);
        if (!matcher.matches()) {
            throw new InvalidPeriodException(period);
        }

        final String year = matcher.group(1);
        final String month = matcher.group(2);
        final String week = matcher.group(3);
        final String day = matcher.group(4);

        // Absent groups count as zero and weeks fold into days: "P2W3D" gives 0 years, 0 months
        // and 2 * 7 + 3 = 17 days. A number beyond int range makes parseInt throw
        // NumberFormatException rather than InvalidPeriodException.
        return new Period(year == null ? 0 : Integer.parseInt(year),
                month == null ? 0 : Integer.parseInt(month),
                (week == null ? 0 : 7 * Integer.parseInt(week))
                        + (day == null ? 0 : Integer.parseInt(day)));
    }
}
