/*
 * Checks that Period.parse turns period text into years, months and days and refuses malformed
 * text with InvalidPeriodException. The parse helper gathers the three getters into an array, so
 * one assertArrayEquals covers each case.
 */
package com.obtaro.g_tuner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class PeriodTest {

    private static int[] parse(String text) throws Period.InvalidPeriodException {
        Period p = Period.parse(text);
        return new int[] {p.getYears(), p.getMonths(), p.getDays()};
    }

    @Test
    public void parsesYearsMonthsDaysAndFoldsWeeksIntoDays() throws Exception {
        assertArrayEquals(new int[] {1, 2, 3}, parse("P1Y2M3D"));
        assertArrayEquals(new int[] {0, 1, 0}, parse("P1M"));
        // One week folds into seven days, plus the two given, for 9 days and no months.
        assertArrayEquals(new int[] {0, 0, 9}, parse("P1W2D"));
    }

    @Test
    public void rejectsTextThatIsNoPeriod() {
        for (String text : new String[] {"", "1M", "P1Y1W", "P1M1Y"}) {
            try {
                Period.parse(text);
                fail(text);
            } catch (Period.InvalidPeriodException expected) {
                // the free trial of a product without one ("") lands here too
            }
        }
    }
}
