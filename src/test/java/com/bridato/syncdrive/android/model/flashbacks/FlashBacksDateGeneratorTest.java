/*
 * Checks that FlashBacksDateGenerator.getWeekRangeForYear moves a week that crosses a year's end
 * into an earlier year, keeping month, day and time at both ends, so the end lands in the year
 * after the one asked for.
 */
package com.bridato.syncdrive.android.model.flashbacks;

import static org.junit.Assert.assertEquals;

import android.support.v4.util.Pair;

import com.minonia.android.util.Log;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.GregorianCalendar;

/** The flashbacks' week moved into a past year (FlashBacksGenerator asks it for each year). */
public class FlashBacksDateGeneratorTest {

    @Test
    public void aWeekRunningIntoTheNewYearEndsInTheYearAfter() {
        // A Log proxy whose every method answers 0, enough for the generator to log without a real
        // logger.
        Log log = (Log) Proxy.newProxyInstance(Log.class.getClassLoader(), new Class<?>[] {Log.class},
                (proxy, method, args) -> 0);
        FlashBacksDateGenerator generator = new FlashBacksDateGenerator(null, log);
        // Calendar months count from zero, so 11 is the year's last month and 0 its first.
        long start = new GregorianCalendar(2025, 11, 28).getTimeInMillis();
        long end = new GregorianCalendar(2026, 0, 3, 23, 59).getTimeInMillis();

        Pair<Long, Long> week = generator.getWeekRangeForYear(new Pair<>(start, end), 2023);

        assertEquals(new GregorianCalendar(2023, 11, 28).getTimeInMillis(), (long) week.first);
        assertEquals(new GregorianCalendar(2024, 0, 3, 23, 59).getTimeInMillis(), (long) week.second);
    }
}
