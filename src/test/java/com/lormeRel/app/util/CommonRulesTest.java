package com.lormeRel.app.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules in Common that the screens rest on: date conversions, e-mail and phone checks. */
@RunWith(RobolectricTestRunner.class)
public class CommonRulesTest {

    @Test
    public void datesConvertBetweenLabelsServerAndChat() {
        // the date pickers hand a Date.toString() text; the labels show dd-MMM-yyyy
        assertEquals("05-Mar-2027", Common.getDateTimeString("Fri Mar 05 00:00:00 GMT+05:30 2027"));
        // labels go to the server as yyyy-MM-dd; a text that is no date goes as it is
        assertEquals("2027-03-05", Common.getDateTimeStringCreateTraveler("05-Mar-2027"));
        assertEquals("soon", Common.getDateTimeStringCreateTraveler("soon"));
        assertEquals("05 Mar", Common.getDateTimeStringServer("2027-03-05"));
        assertEquals("05 Mar 2027", Common.getDateTimeStringMangeTraveler("2027-03-05 10:00:00"));
        assertEquals("", Common.getDateTimeStringServer(null));
        // the server's UTC time shows in the device's zone
        TimeZone loZone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
            assertEquals("05 Mar, 01:30 AM", Common.getDateTimeForChat("2027-03-04 23:30:00"));
        } finally {
            TimeZone.setDefault(loZone);
        }
    }

    @Test
    public void emailCheck() {
        assertTrue(Common.isValidEmail("ann.lee@example.com"));
        assertFalse(Common.isValidEmail("ann.lee@"));
        assertFalse(Common.isValidEmail(""));
    }

    @Test
    public void phoneCheck() {
        assertTrue(Common.isValidPhoneNumber("+44 (20) 7946-0958"));
        assertFalse(Common.isValidPhoneNumber("12345"));
        assertFalse(Common.isValidPhoneNumber("1234567890123456"));
        assertFalse(Common.isValidPhoneNumber("call me"));
    }
}
