/*
 * Checks rules that need no page: degree formatting on the compass page, the altitude table lookup
 * and calendar day counting. Each test feeds fixed inputs and compares exact outputs.
 */
package com.teltenex.compass;

import static org.junit.Assert.assertEquals;

import com.teltenex.compass.Fragment.CompassFragment;
import com.teltenex.compass.altitude.AltitudeTable;
import com.teltenex.compass.altitude.DateUtils;

import java.util.Calendar;

import org.junit.Test;

public class RulesTest {

    @Test
    public void degreesAreTruncatedToMinutesAndSeconds() {
        // Each part is truncated: 0.0166 is 0.996 minutes, so 0', then 0.996×60 = 59.76 seconds,
        // so 59"; rounding would have carried up to a whole minute.
        assertEquals("39°54'15\"", CompassFragment.formatDegrees(39.9042));
        assertEquals("0°0'59\"", CompassFragment.formatDegrees(0.0166));
        assertEquals("180°0'0\"", CompassFragment.formatDegrees(180));
    }

    @Test
    public void altitudeTableKnowsCapitalsByTheirLocationNamesOnly() {
        // A value comes back only for a listed pair in this order; an unlisted city of a listed
        // region and swapped arguments both give the empty string.
        assertEquals("44", AltitudeTable.lookupAltitude("北京市", "北京市"));
        assertEquals("3650", AltitudeTable.lookupAltitude("西藏自治区", "拉萨市"));
        assertEquals("", AltitudeTable.lookupAltitude("西藏自治区", "日喀则市"));
        assertEquals("", AltitudeTable.lookupAltitude("拉萨市", "西藏自治区"));
    }

    private static Calendar at(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field, seconds and milliseconds included, so two calls differ only
        // in what is set; months use Calendar's zero-based constants.
        calendar.clear();
        calendar.set(year, month, day, hour, minute);
        return calendar;
    }

    @Test
    public void daysBetweenCountsCalendarDays() {
        // Counts dates, not elapsed hours: an hour across midnight gives 1, nearly a whole day
        // within one date gives 0, February 27 to March 2 with a 28-day February gives 3, and a
        // later start gives -1.
        assertEquals(0, DateUtils.daysBetween(at(2026, Calendar.MARCH, 1, 0, 5), at(2026, Calendar.MARCH, 1, 23, 55)));
        assertEquals(1, DateUtils.daysBetween(at(2026, Calendar.MARCH, 1, 23, 30), at(2026, Calendar.MARCH, 2, 0, 30)));
        assertEquals(3, DateUtils.daysBetween(at(2026, Calendar.FEBRUARY, 27, 12, 0), at(2026, Calendar.MARCH, 2, 8, 0)));
        assertEquals(-1, DateUtils.daysBetween(at(2026, Calendar.MARCH, 2, 0, 0), at(2026, Calendar.MARCH, 1, 0, 0)));
    }
}
