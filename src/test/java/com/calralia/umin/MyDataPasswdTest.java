package com.calralia.umin;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.naming.AuthenticationException;
import javax.naming.directory.DirContext;

import org.junit.Test;

public class MyDataPasswdTest {

    static String storedPassword(String uid, String password) throws Exception {
        DirContext ctx = WebApp.bind(uid, password);
        String stored = new String((byte[]) ctx.getAttributes("uid=" + uid + ",ou=users,dc=example,dc=org").get("userPassword").get());
        ctx.close();
        return stored;
    }

    static String change(WebApp browser, String cur, String newpass, String retyped, String mech) throws Exception {
        return browser.post("myDataPasswd", "save_data", "Save", "cur_passwd", cur, "new_passwd", newpass, "retyped_passwd", retyped, "passwdmech", mech);
    }

    @Test
    public void changeWithShaThenBackWithMd5() throws Exception {
        WebApp browser = new WebApp();
        browser.login("carol", "carol-secret");
        assertTrue(change(browser, "carol-secret", "carol-new", "carol-new", "SHA-1").contains("Your password has been changed."));
        assertTrue(storedPassword("carol", "carol-new").startsWith("{SSHA}"));
        try {
            WebApp.bind("carol", "carol-secret");
            fail("the old password still binds");
        } catch (AuthenticationException expected) {
        }
        assertTrue(browser.authData().startsWith("carol\u0001carol-new\u0001"));

        assertTrue(change(browser, "carol-new", "carol-secret", "carol-secret", "MD5").contains("Your password has been changed."));
        assertTrue(storedPassword("carol", "carol-secret").startsWith("{SMD5}"));
        assertTrue(browser.authData().startsWith("carol\u0001carol-secret\u0001"));
    }

    @Test
    public void wrongCurrentOrTooShortNewPasswordChangesNothing() throws Exception {
        WebApp browser = new WebApp();
        browser.login("carol", "carol-secret");
        assertTrue(change(browser, "wrong", "carol-other", "carol-other", "SHA-1").contains("The current password is not right."));
        assertTrue(change(browser, "carol-secret", "abc", "abc", "SHA-1").contains("longer than three characters"));
        assertTrue(change(browser, "carol-secret", "carol-other", "carol-typo", "SHA-1").contains("longer than three characters"));
        WebApp.bind("carol", "carol-secret").close();
    }
}
