package com.brabevel.lunchkaki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brabevel.lunchkaki.helpers.FormatDateTime;

import org.junit.Test;

import java.util.TimeZone;

public class FormatDateTimeTest extends AppTest {

    @Test
    public void groupTimeGoesToTheServerInUtcAndComesBackLocal() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Singapore"));
        String server = FormatDateTime.formatGroupDateClientToServer("05 Mar 2027 01:30 PM");
        assertEquals("2027-03-05 05:30:00 UTC", server);
        assertEquals("05 Mar 2027", FormatDateTime.formatFullDateServerToClient(server));
        assertEquals("01:30 PM", FormatDateTime.formatFullTimeServerToClient(server));
        assertEquals("13:30", FormatDateTime.formatFullDateServerToClient_HH_mm(server));
        assertEquals("1990-05-17", FormatDateTime.formatDateClientToServer(FormatDateTime.formatDateServerToClient("1990-05-17")));
    }

    @Test
    public void countdownGivesTheTimeLeftThenFalse() {
        assertTrue(FormatDateTime.formatMinusTimeNoHour(FormatDateTime.getTimeUTCWithMinutes(10)).matches("09:5\\d"));
        assertTrue(FormatDateTime.formatMinusTime(FormatDateTime.getTimeUTCWithMinutes(240)).matches("03:59:\\d\\d"));
        assertEquals("false", FormatDateTime.formatMinusTime(FormatDateTime.getTimeUTCWithMinutes(-1)));
    }
}
