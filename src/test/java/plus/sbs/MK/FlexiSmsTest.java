/*
 * Drives the Flexiload and SMS request screens under Robolectric against the test server, and
 * checks what each submission charges, records and shows. The helpers build each screen from the
 * dashboard intent's user key, fill its fields and then walk the confirm and PIN dialogs in the
 * order the screen opens them. For that reason confirmWithPin expects the confirm dialog that
 * continueWith just returned. Results are read back from the server's requests list, the user's
 * balance, the latest toast and, for Flexiload, the numbers that RechargeDatabase keeps locally.
 */
package plus.sbs.MK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FlexiSmsTest extends StandInTest {

    /** Opens the Flexiload screen as the dashboard's service grid does for the seeded service (type 8, cnt_code 50). */
    private static NewRequestFlActivity openFlexiload(Intent dashboard) {
        // The user key is copied from the login result, so the screen talks to the server as the
        // logged-in user; service id 8 must match the seeded Flexiload service, or no rate is
        // found.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewRequestFlActivity.class);
        intent.putExtra("KEY_userKey", dashboard.getStringExtra("KEY_userKey"));
        intent.putExtra("KEY_serviceId", 8);
        intent.putExtra("KEY_serviceName", "Flexiload");
        return Robolectric.buildActivity(NewRequestFlActivity.class, intent).setup().get();
    }

    /** Fills number and amount and presses Continue; returns the confirm dialog, or null when none opened. */
    private static Dialog continueWith(NewRequestFlActivity screen, String number, String amount) {
        ((EditText) screen.findViewById(R.id.input_number)).setText(number);
        ((EditText) screen.findViewById(R.id.input_amount)).setText(amount);
        // Clicking runs validation synchronously, so any dialog it opens already exists when the
        // next line looks for it.
        screen.findViewById(R.id.btn_flexi).performClick();
        // This is the latest dialog of the whole test, so a press that opens none returns whatever
        // was shown before; tests that expect a refusal count shown dialogs instead of checking
        // for null.
        return ShadowDialog.getLatestDialog();
    }

    /** Confirms the request and answers the PIN dialog that the seeded service asks for. */
    private static void confirmWithPin(Dialog confirm, String pin) {
        // Confirming opens the PIN dialog at once, which is why it can be fetched as the latest
        // dialog right after this click.
        confirm.findViewById(R.id.btn_confirm).performClick();
        Dialog pinDialog = ShadowDialog.getLatestDialog();
        ((EditText) pinDialog.findViewById(R.id.et_pinRequired)).setText(pin);
        pinDialog.findViewById(R.id.btn_confirm).performClick();
    }

    /**
     * Takes the newest row on the assumption that the server appends; with no requests at all,
     * getJSONObject(-1) throws a JSONException.
     */
    private JSONObject lastRequest() throws Exception {
        JSONArray requests = server.list("requests");
        return requests.getJSONObject(requests.length() - 1);
    }

    @Test
    public void topUpIsChargedRecordedAndItsNumberRemembered() throws Exception {
        Intent dashboard = login("rahim", "rahim123", "1234");
        RechargeDatabase database = new RechargeDatabase(RuntimeEnvironment.getApplication());
        // Fills the number store with 50 entries, 01910000000 through 01910000049, so that saving
        // the new number has to push one out.
        for (int i = 0; i < 50; i++) {
            database.insertNumber(String.format("0191%07d", i));
        }
        NewRequestFlActivity screen = openFlexiload(dashboard);

        Dialog confirm = continueWith(screen, "01712345678", "100");
        // The seeded rate prices 100 at 97.5, and the same figure drives the balance check below:
        // 5000 − 97.5 = 4902.5.
        assertEquals("97.5", ((TextView) confirm.findViewById(R.id.text_cost)).getText().toString());
        confirmWithPin(confirm, "1234");
        // The request goes over the network, so the test waits until the screen finishes before
        // reading any state.
        await(screen::isFinishing);

        // On success the screen restarts itself, which leaves a fresh form for the next request.
        assertEquals(NewRequestFlActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(4902.5, server.user("rahim").getDouble("balance"), 0.001);
        JSONObject row = lastRequest();
        assertEquals("01712345678", row.getString("receiver"));
        assertEquals("97.50", row.getString("cost"));
        assertEquals(8, row.getInt("service_id"));
        assertEquals(0, row.getInt("status"));
        // The toast repeats the server's two-decimal cost and the new balance, so it must agree
        // with the row and the balance above.
        assertEquals("Request of 100 to 01712345678 is pending. Cost 97.50, balance 4902.50.", ShadowToast.getTextOfLatestToast());

        Cursor numbers = database.queryNumbers();
        // The count stays at 50 after the save: the new number is last and 01910000000, the
        // oldest, is the one removed, so 01910000001 is now first.
        assertEquals(50, numbers.getCount());
        numbers.moveToLast();
        assertEquals("01712345678", numbers.getString(0));
        numbers.moveToFirst();
        assertEquals("01910000001", numbers.getString(0));
    }

    @Test
    public void badNumberAmountOverMaximumAndNumberWithoutRateAreRefusedBeforeSending() throws Exception {
        NewRequestFlActivity screen = openFlexiload(login("rahim", "rahim123", "1234"));
        int requests = server.list("requests").length();
        TextInputLayout numberLayout = screen.findViewById(R.id.input_layout_number);
        TextInputLayout amountLayout = screen.findViewById(R.id.input_layout_amount);

        // Refusals are measured against this baseline because getLatestDialog would still return
        // older dialogs.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Seven digits is too short, so validation marks the number field and opens no dialog.
        continueWith(screen, "0171234", "100");
        assertEquals(screen.getString(R.string.err_msg_number), numberLayout.getError().toString());
        // 1500 is over the seeded maximum of 1000.
        continueWith(screen, "01712345678", "1500");
        assertEquals("Maximum Amount 1000", amountLayout.getError().toString());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // A priced number first, cancelled: the next number, with no rate, must not take its prefix
        continueWith(screen, "01712345678", "100").findViewById(R.id.btn_cancel).performClick();
        // The 0161 prefix has no rate, so the screen shows a toast instead of a confirm dialog;
        // the only dialog added is the cancelled one above.
        continueWith(screen, "01612345678", "100");
        assertEquals("Rate Not Available.", ShadowToast.getTextOfLatestToast());
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());

        // Nothing reached the server: the request count and the 5000 balance are unchanged.
        assertEquals(requests, server.list("requests").length());
        assertEquals(5000, server.user("rahim").getDouble("balance"), 0.001);
    }

    @Test
    public void standInRefusesAWrongPinAndABalanceTooShort() throws Exception {
        NewRequestFlActivity screen = openFlexiload(login("salma", "salma123", "3456"));
        int requests = server.list("requests").length();

        // Salma's real PIN is 3456, so 0000 is refused by the server and the screen stays open for
        // another try.
        confirmWithPin(continueWith(screen, "01712345678", "100"), "0000");
        await(() -> "Wrong PIN.".equals(ShadowToast.getTextOfLatestToast()));

        confirmWithPin(continueWith(screen, "01712345678", "100"), "3456");
        // With the right PIN, the only obstacle left is salma's balance of 40, which falls short
        // of the cost.
        await(() -> "Insufficient balance.".equals(ShadowToast.getTextOfLatestToast()));

        // Both refusals leave the screen open, the balance at 40 and the request count unchanged.
        assertFalse(screen.isFinishing());
        assertEquals(40, server.user("salma").getDouble("balance"), 0.001);
        assertEquals(requests, server.list("requests").length());
    }

    /** Opens the SMS screen for the seeded service 1, fills a valid SMS and submits it. */
    private static NewRequestSmsActivity submitSms(Intent dashboard, boolean offline) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewRequestSmsActivity.class);
        intent.putExtra("KEY_userKey", dashboard.getStringExtra("KEY_userKey"));
        intent.putExtra("KEY_serviceId", 1);
        intent.putExtra("KEY_serviceName", "SMS");
        NewRequestSmsActivity screen = Robolectric.buildActivity(NewRequestSmsActivity.class, intent).setup().get();
        // Removing the active network makes the screen's connectivity check fail before it sends
        // anything.
        if (offline) {
            shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }

        ((EditText) screen.findViewById(R.id.input_sender_name)).setText("MKShop");
        ((EditText) screen.findViewById(R.id.input_sender_number)).setText("01712345678");
        ((EditText) screen.findViewById(R.id.input_sms)).setText("Paid, thanks. Total=100");
        // The offline test reads its results right after this click, which shows that the offline
        // refusal happens synchronously.
        screen.findViewById(R.id.btn_submitSms).performClick();
        return screen;
    }

    @Test
    public void smsIsSentPricedAndRecorded() throws Exception {
        NewRequestSmsActivity screen = submitSms(login("rahim", "rahim123", "1234"), false);
        await(screen::isFinishing);

        assertEquals("SMS to 01712345678 is pending. Cost 0.50.", ShadowToast.getTextOfLatestToast());
        assertEquals(NewRequestSmsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // An SMS costs 0.50 on this service, so 5000 falls to 4999.5.
        assertEquals(4999.5, server.user("rahim").getDouble("balance"), 0.001);
        JSONObject row = lastRequest();
        assertEquals(1, row.getInt("service_id"));
        assertEquals("MKShop", row.getString("sms_sender"));
        assertEquals("Paid, thanks. Total=100", row.getString("sms"));
    }

    @Test
    public void smsSubmittedOfflineSaysSoAndSendsNothing() throws Exception {
        Intent dashboard = login("rahim", "rahim123", "1234");
        int requests = server.list("requests").length();

        // No await is used here, because the offline refusal is shown before submitSms returns.
        NewRequestSmsActivity screen = submitSms(dashboard, true);

        assertEquals("No Internet Connection.", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertEquals(requests, server.list("requests").length());
        assertEquals(5000, server.user("rahim").getDouble("balance"), 0.001);
    }
}
