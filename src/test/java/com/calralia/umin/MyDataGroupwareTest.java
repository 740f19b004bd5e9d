package com.calralia.umin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.naming.directory.Attributes;

import org.junit.Test;

public class MyDataGroupwareTest {

    static Connection database() throws Exception {
        return DriverManager.getConnection("jdbc:postgresql://localhost/groupware", "postgres", "");
    }

    static String row(String uid) throws Exception {
        try (Connection con = database();
             PreparedStatement stmt = con.prepareStatement("SELECT mailoption1, mailoption2, area_pos, count(*) OVER () FROM usr_settings WHERE username = ?")) {
            stmt.setString(1, uid);
            ResultSet rs = stmt.executeQuery();
            return rs.next() ? rs.getString(1) + rs.getString(2) + rs.getString(3) + rs.getInt(4) : "none";
        }
    }

    static String save(WebApp browser, String popup, String blink, String area, String lang, String interval, String start, String end) throws Exception {
        return browser.post("myDataGroupware", "save_data", "Save", "mailoption1", popup, "mailoption2", blink, "area_pos", area,
            "ldap_preferredLanguage", lang, "ldap_OXTaskDays", "3", "ldap_OXAppointmentDays", "4",
            "ldap_OXDayViewInterval", interval, "ldap_OXDayViewStartTime", start, "ldap_OXDayViewEndTime", end);
    }

    @Test
    public void settingsAreShownAndSavedToTableLdapAndSessionDaemon() throws Exception {
        try (Connection con = database()) {
            con.createStatement().executeUpdate("DELETE FROM usr_settings WHERE username = 'dave'");
        }
        WebApp browser = new WebApp();
        browser.login("dave", "dave-secret");
        String page = browser.get("myDataGroupware");
        assertTrue(page, page.contains("NAME=\"mailoption1\"  VALUE=\"f\" checked>") && page.contains("VALUE=\"right\" checked>"));

        page = save(browser, "t", "t", "left", "FR", "15", "8:00", "18:00");
        assertEquals("ttleft1", row("dave"));
        assertTrue(page, page.contains("Your settings have been saved."));
        assertTrue(page, page.contains("?SITE=beforeAuth&sessionID=" + browser.sessionId + "\""));
        assertTrue(page, page.contains("value=\"FR\" checked") && page.contains("VALUE=\"left\" checked>"));

        page = save(browser, "f", "t", "right", "DE", "60", "9:00", "16:00");
        assertEquals("ftright1", row("dave"));
        page = browser.get("myDataGroupware");
        assertTrue(page, page.contains("NAME=\"mailoption1\"  VALUE=\"f\" checked>") && page.contains("NAME=\"mailoption2\" VALUE=\"t\" checked>"));
        assertTrue(page, page.contains("value=\"DE\" checked") && page.contains("VALUE=\"right\" checked>"));
        assertTrue(page, page.contains("<option value=\"60\" selected>") && page.contains("<option value=\"9:00\" selected>")
            && page.contains("<option value=\"16:00\" selected>") && page.contains("<option value=\"3\" selected>"));

        Attributes stored = WebApp.bind("dave", "dave-secret").getAttributes("uid=dave,ou=users,dc=example,dc=org");
        assertEquals("DE", stored.get("preferredLanguage").get());
        assertEquals("60", stored.get("OXDayViewInterval").get());
        assertEquals("9:00", stored.get("OXDayViewStartTime").get());
        assertEquals("16:00", stored.get("OXDayViewEndTime").get());
        assertTrue(browser.authData().startsWith("dave\u0001dave-secret\u0001DE\u0001"));
    }

    @Test
    public void anUnderscoreInTheUidTouchesNoOtherRowAndOnlyTheFormsAttributesAreSaved() throws Exception {
        try (Connection con = database()) {
            con.createStatement().executeUpdate("DELETE FROM usr_settings WHERE username IN ('a_b', 'axb')");
            con.createStatement().executeUpdate("INSERT INTO usr_settings (username, mailoption1, mailoption2, area_pos) VALUES ('axb', 'f', 'f', 'right')");
        }
        WebApp browser = new WebApp();
        browser.login("a_b", "a_b-secret");
        browser.post("myDataGroupware", "save_data", "Save", "mailoption1", "t", "mailoption2", "t", "area_pos", "left",
            "ldap_preferredLanguage", "EN", "ldap_title", "Boss");
        assertEquals("ffright1", row("axb"));
        assertEquals("ttleft1", row("a_b"));
        assertNull(WebApp.bind("a_b", "a_b-secret").getAttributes("uid=a_b,ou=users,dc=example,dc=org").get("title"));
    }
}
