package plus.sbs.MK;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Runs each test against a fresh server stand-in on the port that the app's server_url setting names. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    protected StandInServer server;

    @Before
    public void startStandIn() throws Exception {
        server = StandInServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort());
        device("device-1");
        Robolectric.buildActivity(FakeActivity.class).setup();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    @After
    public void stopStandIn() {
        server.stop();
    }

    /** Sets the device id (ANDROID_ID) that the login screen sends as KEY_DEVICE. */
    public static void device(String id) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /** Takes the services of one type out of the stand-in, so that a login stores none of them. */
    protected void dropServices(String type) throws Exception {
        JSONArray services = server.list("services");
        for (int i = services.length() - 1; i >= 0; i--) {
            if (type.equals(services.getJSONObject(i).getString("type"))) {
                services.remove(i);
            }
        }
    }

    /** Lets the main looper run until done holds (a Volley reply lands there), for at most 15 s. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the stand-in's reply");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in through the login screen; returns the login screen, finished when the login succeeded. */
    public static MainActivity tryLogin(String name, String password, String pin) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.input_name)).setText(name);
        ((EditText) main.findViewById(R.id.input_password)).setText(password);
        main.findViewById(R.id.btn_login).performClick();
        AlertDialog pinDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) pinDialog.findViewById(R.id.et_pin)).setText(pin);
        pinDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return main;
    }

    /** Builds the screen that the intent starts, as the system would. */
    public static Activity start(Intent intent) {
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Builds the screen that the activity started last. */
    public static Activity next(Activity from) {
        return start(shadowOf(from).getNextStartedActivity());
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Logs in and returns the intent that starts the dashboard, holding KEY_userKey. */
    public static Intent login(String name, String password, String pin) {
        MainActivity main = tryLogin(name, password, pin);
        await(main::isFinishing);
        return shadowOf(main).getNextStartedActivity();
    }
}
