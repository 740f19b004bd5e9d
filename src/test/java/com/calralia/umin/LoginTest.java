/*
 * Drives the Login page end to end: each WebApp login puts a fresh session into the session daemon
 * and opens Login with its id. The tests check the user's own data page, that a second login
 * changes the browser's cookies, and the four ways of being turned away.
 */
package com.calralia.umin;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoginTest {

    static final String DENIED = "Access Denied!";

    @Test
    public void loginFromGroupwareSessionShowsOwnData() throws Exception {
        String page = new WebApp().login("alice", "alice-secret");
        assertTrue(page, page.contains("Personal data of Alice Adams"));
        assertTrue(page, page.contains("Europe/Berlin"));
    }

    @Test
    public void loginGivesTheBrowserANewHttpSessionId() throws Exception {
        WebApp browser = new WebApp();
        browser.login("alice", "alice-secret");
        // The cookie store's text is taken after the first login so that the second login must
        // visibly alter it.
        String before = browser.cookies.getCookieStore().getCookies().toString();
        assertTrue(browser.login("alice", "alice-secret").contains("Personal data of Alice Adams"));
        assertNotEquals(before, browser.cookies.getCookieStore().getCookies().toString());
    }

    @Test
    public void deniesMissingParameterUnknownSessionWrongPasswordAndNoLogin() throws Exception {
        WebApp browser = new WebApp();
        // Covers, in order, a missing NAS_ID, a session id the daemon does not know, a session
        // holding the wrong password, and a page asked for after only failed logins.
        assertTrue(browser.get("Login?sessionID=x").contains(DENIED));
        assertTrue(browser.get("Login?NAS_ID=unknown&sessionID=unknown").contains(DENIED));
        assertTrue(browser.login("alice", "wrong").contains(DENIED));
        assertTrue(browser.get("myDataView").contains(DENIED));
    }
}
