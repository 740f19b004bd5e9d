/*
 * Tests the myDataView form against the LDAP directory: the edit form preselects the stored
 * values, a save writes the directory and an emptied field removes its attribute, and fields the
 * form does not own are left alone. Results are checked both in the returned page and by binding
 * to LDAP as the user through WebApp.bind.
 */
package com.calralia.umin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.naming.directory.Attributes;

import org.junit.Test;

public class MyDataViewTest {

    static final String BOB = "uid=bob,ou=users,dc=example,dc=org";

    @Test
    public void editFormSelectsStoredValues() throws Exception {
        WebApp browser = new WebApp();
        browser.login("alice", "alice-secret");
        String form = browser.get("myDataView?cmd=edit");
        assertTrue(form, form.contains("name=\"ldap_title\" value=\"Engineer\""));
        assertTrue(form, form.contains("<option value=\"Europe/Berlin\" selected>"));
        assertTrue(form, form.contains("<option value=\"DE\" selected>Germany"));
        assertTrue(form, form.contains("<option value=\"1980\" selected>"));
        assertTrue(form, form.contains("<option value=\"5\" selected>"));
        assertTrue(form, form.contains("<option value=\"17\" selected>"));
    }

    @Test
    public void saveWritesLdapAndAnEmptiedFieldRemovesTheAttribute() throws Exception {
        // The title carries the current time, so a value left by an earlier run cannot make the
        // test pass.
        String title = "Manager " + System.currentTimeMillis();
        // The day lies in 1..28 and so is valid in every month; millis % 28 = 27 gives 28.
        String day = "" + (1 + System.currentTimeMillis() % 28);
        WebApp browser = new WebApp();
        browser.login("bob", "bob-secret");
        // ldap_birthDay is sent empty while the three birthday parts are set, and the page shows
        // them joined unpadded, e.g. 1985-3-7.
        String view = browser.post("myDataView", "save_data", "Save", "ldap_title", title, "ldap_description", "for now",
            "ldap_oxtimezone", "Asia/Tokyo", "ldap_usercountry", "JP", "ldap_birthDay", "",
            "birthday_year", "1985", "birthday_month", "3", "birthday_day", day);
        assertTrue(view, view.contains(title) && view.contains("Asia/Tokyo") && view.contains(">JP<") && view.contains("1985-3-" + day));
        assertTrue(view, view.contains("for now"));

        // Only the description is posted; the later check that the title is kept shows that fields
        // absent from the post are not cleared.
        view = browser.post("myDataView", "save_data", "Save", "ldap_description", "");
        assertTrue(view, view.contains("<td>Description</td><td></td>"));
        Attributes stored = WebApp.bind("bob", "bob-secret").getAttributes(BOB);
        assertNull(stored.get("description"));
        assertEquals(title, stored.get("title").get());

        // A new browser with a new login shows that the saved values come from the directory, not
        // from the old HTTP session.
        view = new WebApp().login("bob", "bob-secret");
        assertTrue(view, view.contains(title) && view.contains("Asia/Tokyo") && view.contains("1985-3-" + day));
    }

    @Test
    public void attributesOutsideTheEditFormAreNotChanged() throws Exception {
        WebApp browser = new WebApp();
        browser.login("bob", "bob-secret");
        // cn must stay Bob Brown while o becomes Shop, so only attributes the edit form offers are
        // written.
        browser.post("myDataView", "save_data", "Save", "ldap_uid", "robert", "ldap_cn", "Mallory", "ldap_o", "Shop");
        Attributes stored = WebApp.bind("bob", "bob-secret").getAttributes(BOB);
        assertEquals("Bob Brown", stored.get("cn").get());
        assertEquals("Shop", stored.get("o").get());
    }
}
