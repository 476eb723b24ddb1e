/*
 * Runs Robolectric tests that drive the account screens from the dashboard's menu, as a user
 * would: PIN and password changes, the profile and code screens, the access log, and a payment
 * request that then shows in the bank-payment report. The helpers open a screen, wait for its
 * progress dialog to close, fill fields, lay out lists so their rows exist, and tap rows with
 * touch events. Assertions check both what the user sees (toasts, field errors, the next started
 * activity) and the records the server object holds afterwards.
 */
package plus.sbs.MK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends StandInTest {

    /** Opens a screen from the dashboard's menu, as the user would. */
    private static Activity fromMenu(Intent dashboard, int item) {
        // setup() runs the dashboard through resume. The wait for a non-empty balance uses it as
        // the sign that the dashboard's first reply has arrived before the menu is clicked.
        SecondActivity second = Robolectric.buildActivity(SecondActivity.class, dashboard).setup().get();
        await(() -> text(second, R.id.user_balance).length() > 0);
        shadowOf(second).clickMenuItem(item);
        return next(second);
    }

    /** Waits for the screen's first reply (its progress dialog closes). */
    private static void settle() {
        // Uses the most recently shown dialog as the screen's progress dialog, so it has to be
        // called after the screen has shown one.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private static void fill(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Waits for the expected row count, then measures and lays out the list at 480x4000. Without a
     * layout pass, findViewHolderForAdapterPosition finds no holders.
     */
    private static RecyclerView rows(Activity screen, int listId, int count) {
        RecyclerView list = screen.findViewById(listId);
        await(() -> list.getAdapter().getItemCount() == count);
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private static void tap(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // The row's centre in the list's coordinates; DOWN and UP 10 ms apart pass through the
        // list's own touch handling instead of calling performClick on the row.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Fills the change form and sends it; returns the screen that the reply starts, if any. */
    private static Intent change(Activity screen, int[] ids, String old, String fresh, String confirm, int button) {
        settle();
        fill(screen, ids[0], old);
        fill(screen, ids[1], fresh);
        fill(screen, ids[2], confirm);
        screen.findViewById(button).performClick();
        settle();
        return shadowOf(screen).getNextStartedActivity();
    }

    /**
     * Ids are in old, new, confirm order, matching the three fill calls in change.
     */
    private static final int[] PIN = {R.id.input_old_pin, R.id.input_new_pin, R.id.input_con_pin};
    private static final int[] PASS = {R.id.input_old_pass, R.id.input_new_pass, R.id.input_con_pass};

    @Test
    public void newPinEndsTheSessionAndLogsIn() throws Exception {
        Activity pin = fromMenu(login("rahim", "rahim123", "1234"), R.id.action_pin);
        Intent next = change(pin, PIN, "1234", "5678", "5678", R.id.btn_submitChangePin);

        // A PIN change must end the session: FakeActivity opens, the server drops the user's
        // "key", and logging in with the new PIN reaches the dashboard.
        assertEquals(FakeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("PIN changed. Log in again.", ShadowToast.getTextOfLatestToast());
        assertFalse(server.user("rahim").has("key"));
        assertEquals(SecondActivity.class.getName(), login("rahim", "rahim123", "5678").getComponent().getClassName());
    }

    @Test
    public void shortNewPinAndWrongOldPinAreRefused() throws Exception {
        Activity pin = fromMenu(login("rahim", "rahim123", "1234"), R.id.action_pin);
        // A 3-digit PIN is refused on the device: nothing starts, and the error sits on the
        // new-PIN field.
        assertNull(change(pin, PIN, "1234", "567", "567", R.id.btn_submitChangePin));
        assertEquals("PIN not less then 4 character.",
                ((TextInputLayout) pin.findViewById(R.id.input_layout_new_pin)).getError().toString());

        // A wrong current PIN is refused by the server, whose stored PIN stays the same.
        assertNull(change(pin, PIN, "9999", "5678", "5678", R.id.btn_submitChangePin));
        assertEquals("Wrong current PIN.", ShadowToast.getTextOfLatestToast());
        assertEquals("1234", server.user("rahim").getString("pin"));
    }

    @Test
    public void newPasswordEndsTheSessionAndLogsIn() throws Exception {
        Activity pass = fromMenu(login("karim", "karim123", "2345"), R.id.action_pass);
        // "short" is 5 characters, one below the 6-character minimum, so the form never sends.
        assertNull(change(pass, PASS, "karim123", "short", "short", R.id.btn_submitChangePass));
        assertEquals("Password not less then 6 character.",
                ((TextInputLayout) pass.findViewById(R.id.input_layout_new_pass)).getError().toString());

        Intent next = change(pass, PASS, "karim123", "karim456", "karim456", R.id.btn_submitChangePass);
        assertEquals(FakeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("karim456", server.user("karim").getString("password"));
        assertEquals(SecondActivity.class.getName(), login("karim", "karim456", "2345").getComponent().getClassName());
    }

    @Test
    public void profileAndCodeShowTheStoredUser() {
        Intent dashboard = login("karim", "karim123", "2345");
        Activity profile = fromMenu(dashboard, R.id.action_profile);
        // Every profile field comes from what login stored; the balance has the "TK. " prefix
        // added.
        assertEquals("karim", text(profile, R.id.tv_profile_user_name));
        assertEquals("Karim Ali", text(profile, R.id.tv_profile_full_name));
        assertEquals("karim@example.com", text(profile, R.id.tv_profile_email));
        assertEquals("01811000002", text(profile, R.id.tv_profile_mobile));
        assertEquals("TK. 1500.00", text(profile, R.id.tv_profile_balance));

        Activity code = fromMenu(dashboard, R.id.action_code);
        // The code arrives in a reply, so the test waits for the text before checking it.
        await(() -> text(code, R.id.tv_code).length() > 0);
        assertEquals("KA-1002", text(code, R.id.tv_code));
    }

    @Test
    public void accessLogListsTheUsersLogins() {
        login("rahim", "rahim123", "1234");
        login("karim", "karim123", "2345");
        // The same user logs in twice (here and two lines above), so that user's log has 2 rows;
        // the other user's login does not appear.
        Activity logs = fromMenu(login("rahim", "rahim123", "1234"), R.id.action_logs);
        RecyclerView list = rows(logs, R.id.recycler_view_logs, 2);
        assertEquals("Login", text(list.findViewHolderForAdapterPosition(1).itemView, R.id.tv_event));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("127.0.0.1", text(dialog, R.id.tv_ip_address));
        assertEquals("Logged in from device device-1", text(dialog, R.id.tv_activity));
    }

    @Test
    public void paymentRequestAppearsInTheBankReport() throws Exception {
        Intent dashboard = login("karim", "karim123", "2345");
        Activity accounts = fromMenu(dashboard, R.id.action_pay_req);
        // Row 1 is the second account; the request screen must show that account's bank name and
        // number.
        RecyclerView list = rows(accounts, R.id.recycler_view_acc, 2);
        tap(list, 1);
        Activity request = start(shadowOf(accounts).getNextStartedActivity());
        assertEquals("bKash Merchant", text(request, R.id.tv_bank_name));
        assertEquals("01711000099", text(request, R.id.tv_acc_number));

        // An empty submit stops at the amount check, so no request is sent; the note stays empty
        // throughout because it is optional.
        request.findViewById(R.id.btn_pay_req).performClick();
        assertEquals(request.getString(R.string.err_msg_amount),
                ((TextInputLayout) request.findViewById(R.id.input_layout_pay_amount)).getError().toString());
        fill(request, R.id.et_pay_amount, "750");
        fill(request, R.id.et_pay_details, "TrxID 8K2L9, from 01811000002");
        request.findViewById(R.id.btn_pay_req).performClick();
        settle();
        // Success returns to the dashboard; the newest payRequests row holds the user, the id of
        // the tapped account ("2") and the details exactly as typed.
        assertEquals(SecondActivity.class.getName(), shadowOf(request).getNextStartedActivity().getComponent().getClassName());
        JSONObject row = server.list("payRequests").getJSONObject(server.list("payRequests").length() - 1);
        assertEquals("karim", row.getString("user"));
        assertEquals("2", row.getString("account"));
        assertEquals("TrxID 8K2L9, from 01811000002", row.getString("details"));

        // The report is started directly with the dashboard's userKey and must list the request as
        // one row still marked Pending.
        Activity report = start(new Intent(accounts, ReportBankPaymentActivity.class).putExtra("KEY_userKey",
                dashboard.getStringExtra("KEY_userKey")));
        RecyclerView reported = rows(report, R.id.recycler_view_bank_pay, 1);
        View line = reported.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("bKash", text(line, R.id.tv_short_name));
        assertEquals("750", text(line, R.id.tv_amount));
        assertEquals("Pending", text(line, R.id.tv_status));
    }
}
