/*
 * Covers start-up and login: the launcher's saved settings and hand-off to the login screen,
 * refusal of an empty name and of a wrong PIN, and a successful login. After that login the test
 * checks the stored preferences, the services cached in RechargeDatabase, and the remembered user
 * name. login() and tryLogin() drive the login screen against the test server; login() returns the
 * intent for the dashboard.
 */
package plus.sbs.MK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TabHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends StandInTest {

    @Test
    public void startsAtTheLoginScreenWithTheSettings() {
        // The launcher writes the server URL and brand into MyPref, starts MainActivity and
        // finishes itself, all during setup.
        FakeActivity fake = Robolectric.buildActivity(FakeActivity.class).setup().get();
        SharedPreferences pref = fake.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        assertEquals(fake.getString(R.string.server_url), pref.getString("KEY_url", null));
        assertEquals(fake.getString(R.string.brand), pref.getString("KEY_brand", null));
        Intent next = shadowOf(fake).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(fake.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TabHost tabs = main.findViewById(R.id.tabHost);
        assertEquals("Login", tabs.getCurrentTabTag());
        tabs.setCurrentTab(1);
        assertEquals("eCard", tabs.getCurrentTabTag());
        assertEquals(main.getString(R.string.brand), ((Toolbar) main.findViewById(R.id.tool_bar1)).getTitle());
    }

    @Test
    public void refusesAnEmptyNameWithoutSending() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_login).performClick();
        assertEquals(main.getString(R.string.err_msg_name),
                ((TextInputLayout) main.findViewById(R.id.input_layout_name)).getError().toString());
        // No alert dialog appears, which the test takes to mean the login request was never sent.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void seededUserLogsInToTheDashboard() throws Exception {
        Intent dashboard = login("rahim", "rahim123", "1234");
        assertEquals(SecondActivity.class.getName(), dashboard.getComponent().getClassName());
        assertEquals(server.user("rahim").getString("key"), dashboard.getStringExtra("KEY_userKey"));

        SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        assertEquals("rahim", pref.getString("KEY_userName", null));
        // Type 3 is the account type the server reports for rahim, stored under KEY_type.
        assertEquals(3, pref.getInt("KEY_type", 0));
        Cursor services = new RechargeDatabase(RuntimeEnvironment.getApplication()).queryServices();
        assertEquals(server.list("services").length(), services.getCount());
        assertTrue(services.moveToFirst());
        // Services are read back in the cached order, and Flexiload comes first.
        assertEquals("Flexiload", services.getString(0));
        RechargeDatabase database = new RechargeDatabase(RuntimeEnvironment.getApplication());
        // Upgrading from version 1 to 2 must leave the services table empty, so the next login
        // fills it again.
        database.onUpgrade(database.getWritableDatabase(), 1, 2);
        assertEquals(0, database.queryServices().getCount());

        // A fresh login screen prefills the name saved by the successful login.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("rahim", ((EditText) again.findViewById(R.id.input_name)).getText().toString());
    }

    @Test
    public void wrongPinIsRefusedWithTheStandInsMessage() {
        MainActivity main = tryLogin("rahim", "rahim123", "9999");
        await(() -> "Wrong PIN.".equals(ShadowToast.getTextOfLatestToast()));
        // A refused PIN leaves the login screen open for another try.
        assertFalse(main.isFinishing());
    }
}
