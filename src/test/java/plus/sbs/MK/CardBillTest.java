/*
 * Drives the prepaid card and bill payment screens end to end. Each test gets the login intent
 * from login and taps a service tile on the dashboard with open, then fills the screen and answers
 * the PIN step. It then checks both the views and the records that server holds. Card purchases go
 * through pickCard and then submit, or buy, which also waits for the card dialog; bill payments go
 * through fillBill, the confirm dialog and then the PIN dialog. In the print test,
 * RecordingPrintManager takes the place of PrintManager so the job name can be read back from its
 * static field.
 */
package plus.sbs.MK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class CardBillTest extends StandInTest {

    /** Records the print job that the card screen hands to the PrintManager. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Static so the test can read what the shadow saw; the value outlives a test, so the print
         * test clears it before expecting a new job.
         */
        static String job;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            job = printJobName;
            // No print job object is created; only the name is kept for the assertion.
            return null;
        }
    }

    @Test
    public void buysACardFromTheDashboardAndSharesIt() throws Exception {
        NewRequestCardActivity card = open(login("rahim", "rahim123", "1234"), "Prepaid Card", NewRequestCardActivity.class);
        // Position 0 of the operator spinner is the unselected entry (the refusal test gets
        // "Please Select Operator." without picking), so real operators start at 1 and 1 shows
        // Grameenphone.
        pickCard(card, 1);
        Dialog shown = buy(card, "1234");

        assertEquals("Grameenphone", text(shown, R.id.text_operator));
        assertEquals("Recharge card", text(shown, R.id.text_type));
        assertEquals("100", text(shown, R.id.text_amount));
        assertEquals("GP100-0001", text(shown, R.id.text_serial));
        assertEquals("7301 4455 9021 6613", text(shown, R.id.text_pin));
        // rahim starts at 5000, as the bill refusal test asserts, and this 100 card is charged
        // 98.00 per the request row, so 5000 - 98 = 4902.
        assertEquals(4902.0, server.user("rahim").getDouble("balance"), 0.001);
        // The first card in server's list is the one just handed out, GP100-0001, now marked sold.
        assertTrue(server.list("cards").getJSONObject(0).getBoolean("sold"));
        JSONArray requests = server.list("requests");
        // The purchase is read from the last row of the requests list.
        JSONObject row = requests.getJSONObject(requests.length() - 1);
        assertEquals(2, row.getInt("service_id"));
        assertEquals("Grameenphone", row.getString("title"));
        assertEquals("GP100-0001", row.getString("serial"));
        assertEquals("98.00", row.getString("cost"));

        shown.findViewById(R.id.btn_send).performClick();
        // Sharing goes through a chooser, so the share text sits on the wrapped intent in
        // EXTRA_INTENT, not on the chooser itself.
        Intent chooser = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Brand: " + card.getString(R.string.brand) + "\nOperator: Grameenphone\nType: Recharge card"
                + "\nAmount: 100\nSerial: GP100-0001\nPIN: 7301 4455 9021 6613", send.getStringExtra(Intent.EXTRA_TEXT));

        // The same choice again gets the next card
        assertEquals("GP100-0002", text(buy(card, "1234"), R.id.text_serial));
    }

    @Test
    @Config(shadows = RecordingPrintManager.class)
    public void printsTheLastCardOfAnOperatorThenRefusesIt() throws Exception {
        // Operator position 2 holds RB100-0001, and the second attempt below is refused as
        // unavailable, so that card was the last one for the operator.
        NewRequestCardActivity card = open(login("karim", "karim123", "2345"), "Prepaid Card", NewRequestCardActivity.class);
        pickCard(card, 2);
        buy(card, "2345").findViewById(R.id.btn_print).performClick();

        // printView is private, so it is read through field(); the print HTML is loaded into that
        // WebView before any print call.
        WebView page = (WebView) field(card, "printView");
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h1>Serial: RB100-0001</h1>"));
        // Cleared first so the next assertion shows that finishing the page load, not the button
        // click, hands the job to PrintManager.
        RecordingPrintManager.job = null;
        // The page load is not run here, so onPageFinished is called by hand to reach the print
        // step.
        shadowOf(page).getWebViewClient().onPageFinished(page, null);
        assertEquals(card.getString(R.string.app_name) + "Print", RecordingPrintManager.job);
        assertEquals(1401.5, server.user("karim").getDouble("balance"), 0.001);

        ShadowToast.reset();
        // submit, not buy, because a refused purchase shows a toast and no card dialog, so buy
        // would wait for a dialog that never comes.
        submit(card, "2345");
        await(() -> "Card not available.".equals(ShadowToast.getTextOfLatestToast()));
        // The refusal leaves the balance at 1401.5, so an unavailable card costs nothing.
        assertEquals(1401.5, server.user("karim").getDouble("balance"), 0.001);
    }

    @Test
    public void refusesACardWithoutOperatorWithAWrongPinOrPastTheBalance() throws Exception {
        NewRequestCardActivity card = open(login("salma", "salma123", "3456"), "Prepaid Card", NewRequestCardActivity.class);
        click(card, "Buy Card");
        // No await: the missing operator is caught on the screen before any request, so the toast
        // is already there.
        assertEquals("Please Select Operator.", ShadowToast.getTextOfLatestToast());

        pickCard(card, 1);
        submit(card, "9999");
        // A wrong PIN is answered by the server after the request, so the test waits for the
        // toast.
        await(() -> "Wrong PIN.".equals(ShadowToast.getTextOfLatestToast()));

        submit(card, "3456");
        await(() -> "Insufficient balance.".equals(ShadowToast.getTextOfLatestToast()));
        // salma's 40 doesn't cover the card, so the balance is untouched and the first card stays
        // unsold.
        assertEquals(40.0, server.user("salma").getDouble("balance"), 0.001);
        assertFalse(server.list("cards").getJSONObject(0).getBoolean("sold"));
    }

    @Test
    public void paysABillFromTheDashboard() throws Exception {
        NewRequestBillPayActivity bill = open(login("rahim", "rahim123", "1234"), "BillPay", NewRequestBillPayActivity.class);
        // Provider position 1 shows as DESCO and is stored as provider "1"; the name holds a comma
        // and "=", and the later checks show both reach the dialog and the stored row unchanged.
        fillBill(bill, 1, "1051010200", "Office, floor=2", "Gulshan", "500");
        ((EditText) bill.findViewById(R.id.input_desc)).setText("May bill");
        bill.findViewById(R.id.btn_bill_pay).performClick();

        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("DESCO", text(confirm, R.id.text_provider));
        assertEquals("Office, floor=2", text(confirm, R.id.text_acc_name));
        confirm.findViewById(R.id.btn_confirm).performClick();
        // Confirming opens a second dialog whose PIN row is visible; the PIN is typed there, not
        // in the confirm dialog.
        Dialog pin = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, pin.findViewById(R.id.ll_pin).getVisibility());
        ((EditText) pin.findViewById(R.id.et_pinRequired)).setText("1234");
        pin.findViewById(R.id.btn_confirm).performClick();

        // On success the screen starts the dashboard again; the payment is answered
        // asynchronously, hence the wait.
        await(() -> shadowOf(bill).peekNextStartedActivity() != null);
        assertEquals(SecondActivity.class.getName(), shadowOf(bill).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("DESCO bill of 500 for 1051010200"));
        // The 500 bill is charged 505.00 per the request row, so 5000 - 505 = 4495.
        assertEquals(4495.0, server.user("rahim").getDouble("balance"), 0.001);
        JSONArray requests = server.list("requests");
        JSONObject row = requests.getJSONObject(requests.length() - 1);
        assertEquals(4, row.getInt("service_id"));
        assertEquals("1051010200", row.getString("receiver"));
        assertEquals("1", row.getString("provider"));
        assertEquals("Office, floor=2", row.getString("ac_title"));
        assertEquals("Gulshan", row.getString("ac_area"));
        assertEquals("May bill", row.getString("note"));
        assertEquals("505.00", row.getString("cost"));
    }

    @Test
    public void refusesABillWithoutProviderOrFieldsOrWithAWrongPin() throws Exception {
        NewRequestBillPayActivity bill = open(login("rahim", "rahim123", "1234"), "BillPay", NewRequestBillPayActivity.class);
        // Row count kept so the end can show the wrong PIN added no request.
        int requests = server.list("requests").length();
        fillBill(bill, 0, "1051010200", "Home", "Mirpur", "500");
        // Remembered so the test can prove a refused form opens no confirm dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        bill.findViewById(R.id.btn_bill_pay).performClick();
        // Position 0 is the unselected provider; it is refused by toast at once, before any
        // dialog.
        assertEquals("Please Select Provider.", ShadowToast.getTextOfLatestToast());
        assertEquals(before, ShadowDialog.getLatestDialog());

        // An empty account number is refused with an error on its TextInputLayout, again with no
        // dialog.
        fillBill(bill, 2, "", "Home", "Mirpur", "500");
        bill.findViewById(R.id.btn_bill_pay).performClick();
        assertEquals("Enter Account Number/ID",
                ((TextInputLayout) bill.findViewById(R.id.input_layout_acc_no)).getError().toString());
        assertEquals(before, ShadowDialog.getLatestDialog());

        ((EditText) bill.findViewById(R.id.input_acc_no)).setText("55001");
        bill.findViewById(R.id.btn_bill_pay).performClick();
        // With the number set, validation passes and the confirm button leads to the PIN dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        Dialog pin = ShadowDialog.getLatestDialog();
        ((EditText) pin.findViewById(R.id.et_pinRequired)).setText("1111");
        pin.findViewById(R.id.btn_confirm).performClick();
        await(() -> "Wrong PIN.".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong PIN starts no screen, adds no request row and leaves the balance at 5000.
        assertNull(shadowOf(bill).getNextStartedActivity());
        assertEquals(requests, server.list("requests").length());
        assertEquals(5000.0, server.user("rahim").getDouble("balance"), 0.001);
    }

    // ---- through the screens ----

    /** Starts the dashboard with the login's intent, taps the named service and builds the screen it starts. */
    private static <T extends Activity> T open(Intent dashboard, String service, Class<T> screen) {
        // The intent from login starts the dashboard; idling the main looper lets the grid bind
        // and lay out its tiles before they are searched.
        SecondActivity second = Robolectric.buildActivity(SecondActivity.class, dashboard).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = second.findViewById(R.id.recycler_view_dash);
        View item = null;
        // Only attached children are scanned, so the tile must be laid out; if two tiles share the
        // title, the last one wins.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (service.equals(((TextView) grid.getChildAt(i).findViewById(R.id.title)).getText().toString())) {
                item = grid.getChildAt(i);
            }
        }
        assertNotNull(service + " is on the dashboard", item);
        // The tile is tapped at its centre with a down and up pair sent to the grid, the way its
        // touch listener reads taps; the up comes 50 ms after the down.
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Intent started = shadowOf(second).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // The started intent is reused so the new screen gets the dashboard's extras, such as the
        // user key.
        T activity = Robolectric.buildActivity(screen, started).setup().get();
        // The card screen's first list is the operator spinner and any other screen's is the
        // provider spinner; waiting for its adapter means the screen's first list has loaded.
        Spinner first = activity.findViewById(screen == NewRequestCardActivity.class ? R.id.spinnerOperator : R.id.spinnerProvider);
        await(() -> first.getAdapter() != null);
        return activity;
    }

    /** Picks the operator at the spinner position and waits for its amounts (the first one stays chosen). */
    private static void pickCard(NewRequestCardActivity card, int operator) {
        Spinner amounts = card.findViewById(R.id.spinnerAmount);
        // The old adapter is remembered so the wait can tell the new amount list from one left by
        // an earlier pick; otherwise a second pick could return before the amounts reload.
        Object old = amounts.getAdapter();
        ((Spinner) card.findViewById(R.id.spinnerOperator)).setSelection(operator);
        await(() -> amounts.getAdapter() != null && amounts.getAdapter() != old);
    }

    /** Clicks Buy Card and answers the PIN dialog. */
    private static void submit(NewRequestCardActivity card, String pin) {
        click(card, "Buy Card");
        // Right after the click, the PIN prompt is the latest AlertDialog; its positive button
        // sends the purchase.
        AlertDialog pinDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) pinDialog.findViewById(R.id.et_pin)).setText(pin);
        pinDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Buys with the PIN and returns the card dialog. */
    private static Dialog buy(NewRequestCardActivity card, String pin) {
        // Recorded so the wait needs a newer dialog; also requiring text_serial skips the PIN
        // AlertDialog, which is the latest dialog right after submit.
        Dialog before = ShadowDialog.getLatestDialog();
        submit(card, pin);
        await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().findViewById(R.id.text_serial) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static void fillBill(NewRequestBillPayActivity bill, int provider, String number, String name, String area, String amount) {
        ((Spinner) bill.findViewById(R.id.spinnerProvider)).setSelection(provider);
        // Idling runs the spinner's posted selection callback before the fields are typed, so
        // whatever it does to the form happens first.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) bill.findViewById(R.id.input_acc_no)).setText(number);
        ((EditText) bill.findViewById(R.id.input_acc_name)).setText(name);
        ((EditText) bill.findViewById(R.id.input_area_name)).setText(area);
        ((EditText) bill.findViewById(R.id.input_amount)).setText(amount);
    }

    /** Clicks the button with this text (the card screen's buttons have no id). */
    private static void click(Activity activity, String label) {
        // Searching starts at the activity window's decor view, so views inside dialogs, which
        // have their own windows, are not found.
        View button = withText(activity.getWindow().getDecorView(), label);
        assertNotNull(label, button);
        button.performClick();
    }

    private static View withText(View view, String label) {
        // Depth first, parent before children; the first view whose whole text equals the label
        // wins.
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // The instanceof test in the loop condition ends the loop at once for views that are not
        // groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String text(Dialog dialog, int id) {
        // A view missing from the dialog or one that is not a TextView makes this throw rather
        // than return.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on the runtime class itself, not inherited
        // ones; setAccessible lets a private field be read.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
