/*
 * Pins down how Attraction turns server strings into its int fields and how HourMinute parses
 * times, with no Android or network involved. Each check sets a word on one reused Attraction and
 * reads the field back, so every setter call must fully replace the earlier value.
 */
package com.zalratia.disney.infrastructure.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The server-string rules that the wait-time lists rest on. */
public class AttractionRulesTest {

    @Test
    public void statusMapsServerWordsAndFallsBackToClosed() {
        Attraction a = new Attraction();
        // The two arrays are parallel: words[i] must give codes[i]. Matching is case-sensitive, so
        // lower-case "open" and null both fall back to 3, the same code as CLOSE and CANCEL.
        String[] words = {"STANDBY", "OPEN", "CLOSE", "CANCEL", "CLOSE_NOTICE", "OPEN_NOTICE", "open", null};
        int[] codes = {1, 2, 3, 3, 4, 5, 3, 3};
        for (int i = 0; i < words.length; i++) {
            a.setStatus(words[i]);
            // String.valueOf turns a null word into "null", so the failure message still names the
            // case.
            assertEquals(String.valueOf(words[i]), codes[i], a.status);
        }
    }

    @Test
    public void fastPassFinishesOnlyOnItsTwoEndStates() {
        Attraction a = new Attraction();
        a.updateFastPassFinished("TICKETING_END");
        assertTrue(a.isFastPassFinished());
        // After an end state, a ticketing state must clear the flag again, and null later counts
        // as not finished.
        a.updateFastPassFinished("TICKETING");
        assertFalse(a.isFastPassFinished());
        a.updateFastPassFinished("NOT_TICKETING_TODAY");
        assertTrue(a.isFastPassFinished());
        a.updateFastPassFinished(null);
        assertFalse(a.isFastPassFinished());
    }

    @Test
    public void waitTimeTypeAndHourMinuteParsing() {
        Attraction a = new Attraction();
        a.setWaitTimeType("FIXED");
        assertEquals(1, a.waitTimeType);
        a.setWaitTimeType("HIDE");
        assertEquals(2, a.waitTimeType);
        // NORMAL gives 0, so an earlier FIXED or HIDE does not stick.
        a.setWaitTimeType("NORMAL");
        assertEquals(0, a.waitTimeType);

        // Hour and minute parse with or without seconds, and toString pads to two digits. A full
        // ISO date-time and null both give null rather than throwing.
        assertEquals(new HourMinute(9, 5), HourMinute.parse("09:05"));
        assertEquals("21:30", HourMinute.parse("21:30:00").toString());
        assertNull(HourMinute.parse("2026-12-16T10:30:00+09:00"));
        assertNull(HourMinute.parse(null));
    }
}
