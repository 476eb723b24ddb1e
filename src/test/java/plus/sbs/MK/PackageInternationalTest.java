package plus.sbs.MK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PackageInternationalTest extends StandInTest {

    // Dashboard positions: the seeded services in order, then the added "Package" entry
    private static final int GLOBAL = 5, INDIA = 6, PACKAGE = 8;

    @Test
    public void packageIsBoughtFromTheDashboard() throws Exception {
        // An operator with no logo whose name is shorter than the three letters drawn in its place
        server.list("packageOperators").put(new JSONObject().put("oid", "3").put("name", "GP"));
        // login returns an intent that carries the user's KEY_userKey, and starting SecondActivity
        // with it gives the dashboard.
        Activity dashboard = Robolectric.buildActivity(SecondActivity.class, login("rahim", "rahim123", "1234")).setup().get();
        tap(list(dashboard, R.id.recycler_view_dash), PACKAGE);
        Activity operators = open(dashboard, NewRequestForPackActivity1.class);
        RecyclerView operatorList = list(operators, R.id.recycler_view_operator_pack);
        // The added operator is third, after the two already listed, and its name is checked only
        // once its row exists.
        await(() -> operatorList.getLayoutManager().findViewByPosition(2) != null);
        assertEquals("GP", text(operatorList.getLayoutManager().findViewByPosition(2), R.id.operator_name));
        // Position 1 is Robi, as the next screen's header shows, and the package list it opens has
        // a single amount.
        tap(operatorList, 1);
        Activity packages = open(operators, NewRequestForPackActivity2.class);
        RecyclerView amounts = list(packages, R.id.recycler_view_amount_pack);
        assertEquals(1, amounts.getAdapter().getItemCount());
        assertEquals("Robi > Choose Amount:", text(packages, R.id.tv_amount));
        tap(amounts, 0);

        AlertDialog number = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("2 GB, 15 days", ((TextView) number.findViewById(R.id.desc)).getText().toString());
        ((EditText) number.findViewById(R.id.et_number)).setText("01812345678");
        number.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirm dialog's cost is 2% under the 149 sent as the amount: 149 × 0.98 = 146.02.
        assertEquals(146.02, confirmWithPin("1234"), 0.001);

        // The purchase reply arrives asynchronously, so the wait only peeks and leaves the started
        // intent for the next line to take.
        await(() -> shadowOf(packages).peekNextStartedActivity() != null);
        assertEquals(SecondActivity.class.getName(), shadowOf(packages).getNextStartedActivity().getComponent().getClassName());
        JSONObject request = lastRequest();
        assertEquals("01812345678", request.getString("receiver"));
        assertEquals("149", request.getString("amount"));
        // The package goes out under service_id 8, the same id the next test passes directly as
        // KEY_serviceId.
        assertEquals(8, request.getInt("service_id"));
        // The balance starts at 5000 and drops by exactly the cost the confirm dialog showed.
        assertEquals(5000 - 146.02, server.user("rahim").getDouble("balance"), 0.001);
    }

    @Test
    public void packageForANumberWithoutRateIsRefusedAfterAPricedNumber() throws Exception {
        // Opens Robi's package list directly with the extras the operator screen would pass,
        // skipping the dashboard.
        Intent intent = new Intent().putExtra("KEY_userKey", login("rahim", "rahim123", "1234").getStringExtra("KEY_userKey"))
                .putExtra("KEY_serviceId", 8).putExtra("KEY_serviceName", "Package")
                .putExtra("KEY_operatorId", "2").putExtra("KEY_operatorName", "Robi");
        Activity packages = Robolectric.buildActivity(NewRequestForPackActivity2.class, intent).setup().get();
        RecyclerView amounts = list(packages, R.id.recycler_view_amount_pack);

        // Through Ok, then through the keyboard's done: each time after a priced number, whose prefix 018 must not stay
        for (boolean done : new boolean[]{false, true}) {
            tap(amounts, 0);
            packNumber("01812345678", false);
            // Backs out of the priced number's follow-up dialog with its cancel button, so the
            // amount list can be tapped again.
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
            tap(amounts, 0);
            packNumber("01612345678", done);
            // The 016 number is refused with this toast rather than priced.
            assertEquals("Rate Not Available.", ShadowToast.getTextOfLatestToast());
            // The refusal leaves the latest dialog closed, so the next round starts again from the
            // list.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    /** Gives the package's number dialog a number and confirms it with Ok or with the keyboard's done. */
    private static void packNumber(String phone, boolean done) {
        // Both routes use the same et_number field; the done route goes through the field's
        // editor-action handling instead of the positive button, so each route to the rate lookup
        // is exercised.
        AlertDialog number = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = number.findViewById(R.id.et_number);
        field.setText(phone);
        if (done) {
            field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        } else {
            number.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
    }

    @Test
    public void globalTopUpGoesThroughCountryAndOperatorAndIsPricedByTheNumber() throws Exception {
        Activity dashboard = Robolectric.buildActivity(SecondActivity.class, login("rahim", "rahim123", "1234")).setup().get();
        // The GLOBAL entry opens the country list first, unlike the INDIA entry used in the next
        // test.
        tap(list(dashboard, R.id.recycler_view_dash), GLOBAL);
        Activity countries = open(dashboard, NewRequestInterFlActivity1.class);
        RecyclerView countryList = list(countries, R.id.recycler_view_country);
        // The country list has exactly one row per country the server holds.
        assertEquals(server.list("countries").length(), countryList.getAdapter().getItemCount());
        // Position 0 is India, as the operator screen's header confirms.
        tap(countryList, 0);
        Activity operators = open(countries, NewRequestInterFlActivity2.class);
        assertEquals("India > Choose Operator:", text(operators, R.id.tv_operator));
        tap(list(operators, R.id.recycler_view_operator), 0);
        Activity amounts = open(operators, NewRequestInterFlActivity3.class);
        tap(list(amounts, R.id.recycler_view_amount), 0);

        // 100 at the service-8 rate of prefix 91: x1.2, plus 2% charge
        assertEquals(122.4, enterNumberAndConfirm("919812345678", "1234"), 0.001);
        await(() -> shadowOf(amounts).peekNextStartedActivity() != null);
        assertEquals(SecondActivity.class.getName(), shadowOf(amounts).getNextStartedActivity().getComponent().getClassName());
        JSONObject request = lastRequest();
        assertEquals("919812345678", request.getString("receiver"));
        assertEquals("100", request.getString("amount"));
        assertEquals(8, request.getInt("service_id"));
        // The request carries country 91, the prefix the receiver number starts with.
        assertEquals("91", request.getString("country"));
        assertEquals(5000 - 122.4, server.user("rahim").getDouble("balance"), 0.001);
    }

    @Test
    public void countryServiceOpensItsOperatorsAndIsPricedByTheOperator() throws Exception {
        Activity dashboard = Robolectric.buildActivity(SecondActivity.class, login("rahim", "rahim123", "1234")).setup().get();
        tap(list(dashboard, R.id.recycler_view_dash), INDIA);
        // A country entry on the dashboard skips the country list and opens India's operators
        // directly.
        Activity operators = open(dashboard, NewRequestInterFlActivity2.class);
        // Position 1 is Jio, whose oid 12 is sent as the operator.
        tap(list(operators, R.id.recycler_view_operator), 1);
        Activity amounts = open(operators, NewRequestInterFlActivity3.class);
        tap(list(amounts, R.id.recycler_view_amount), 0);

        // 150 at the service-512 rate of Jio's oid 12: x1.3, less 1% commission
        assertEquals(193.05, enterNumberAndConfirm("919912345678", "1234"), 0.001);
        await(() -> shadowOf(amounts).peekNextStartedActivity() != null);
        JSONObject request = lastRequest();
        // Worked: 150 × 1.3 = 195, and 195 less 1% is 193.05; this request goes under service 512,
        // not 8.
        assertEquals(512, request.getInt("service_id"));
        assertEquals("12", request.getString("operator"));
        assertEquals(5000 - 193.05, server.user("rahim").getDouble("balance"), 0.001);
    }

    @Test
    public void badNumberWrongPinAndShortBalanceAreRefusedAndChargeNothing() throws Exception {
        // salma's PIN is 3456 and her balance is 40, which the first amount's cost exceeds.
        Intent dashboard = login("salma", "salma123", "3456");
        // Builds the amount screen directly, with the extras the operator screen would pass for
        // Airtel India.
        Intent intent = new Intent().putExtra("KEY_userKey", dashboard.getStringExtra("KEY_userKey"))
                .putExtra("KEY_serviceId", 8).putExtra("KEY_serviceName", "Global")
                .putExtra("KEY_countryId", "91").putExtra("KEY_countryName", "India")
                .putExtra("KEY_operatorCode", "11").putExtra("KEY_operatorName", "Airtel India").putExtra("KEY_pId", "101");
        Activity amounts = Robolectric.buildActivity(NewRequestInterFlActivity3.class, intent).setup().get();
        RecyclerView list = list(amounts, R.id.recycler_view_amount);
        // Request count before any attempt, so a refused attempt that still stored a request would
        // show up.
        int requests = server.list("requests").length();

        tap(list, 0);
        AlertDialog number = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) number.findViewById(R.id.input_number)).setText("12345");
        // The error appears while typing, before Ok: 12345 has 5 digits, under the 9 needed.
        assertEquals("Minimum 9 digit", ((TextInputLayout) number.findViewById(R.id.input_layout_number)).getError().toString());
        number.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Ok with a short number keeps the dialog open instead of moving on to the confirm step.
        assertTrue(number.isShowing());

        // Dismissed by hand so that the next tap shows a fresh number dialog for the helper to
        // read.
        number.dismiss();
        tap(list, 0);
        enterNumberAndConfirm("919812345678", "9999");
        // The PIN check answers asynchronously, hence the wait for its toast.
        await(() -> "Wrong PIN.".equals(ShadowToast.getTextOfLatestToast()));
        tap(list, 0);
        enterNumberAndConfirm("919812345678", "3456");
        await(() -> "Insufficient balance.".equals(ShadowToast.getTextOfLatestToast()));

        assertNull(shadowOf(amounts).getNextStartedActivity());
        assertEquals(requests, server.list("requests").length());
        // After all three refusals no screen was started, no request was stored and the balance is
        // still 40.
        assertEquals(40, server.user("salma").getDouble("balance"), 0.001);
    }

    /** Fills the international number dialog, confirms, gives the PIN; returns the cost the confirm dialog showed. */
    private static double enterNumberAndConfirm(String phone, String pin) {
        // The international screens name the number field input_number, not et_number as in the
        // package dialog.
        AlertDialog number = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) number.findViewById(R.id.input_number)).setText(phone);
        number.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return confirmWithPin(pin);
    }

    /**
     * Reads the cost first, because confirming makes the PIN dialog the latest one, and that
     * dialog also names its button btn_confirm. The cost text must be a plain decimal number, or
     * parseDouble throws.
     */
    private static double confirmWithPin(String pin) {
        Dialog confirm = ShadowDialog.getLatestDialog();
        double cost = Double.parseDouble(((TextView) confirm.findViewById(R.id.text_cost)).getText().toString());
        confirm.findViewById(R.id.btn_confirm).performClick();
        Dialog pinDialog = ShadowDialog.getLatestDialog();
        ((EditText) pinDialog.findViewById(R.id.et_pinRequired)).setText(pin);
        pinDialog.findViewById(R.id.btn_confirm).performClick();
        return cost;
    }

    /** Builds the screen that the given one started, after checking which it is. */
    private static Activity open(Activity from, Class<? extends Activity> screen) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // screen can be opened once; if nothing was started, next is null and the following line
        // throws a NullPointerException.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** The list once the stand-in's reply has filled it. */
    private static RecyclerView list(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        // The condition needs at least one row, so an empty reply never satisfies it.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return list;
    }

    /** Taps a row as a finger would, through the list's RecyclerTouchListener. */
    private static void tap(RecyclerView list, int position) {
        // Scrolling first makes an off-screen row get laid out, and the wait covers that layout
        // pass.
        list.scrollToPosition(position);
        await(() -> list.getLayoutManager().findViewByPosition(position) != null);
        View row = list.getLayoutManager().findViewByPosition(position);
        // Row bounds are relative to the list, the same coordinates the list's touch dispatch
        // uses, so the point is the row's centre.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at one point, 10 ms apart, read as a tap rather than a scroll or a long
        // press.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private JSONObject lastRequest() throws Exception {
        JSONArray requests = server.list("requests");
        // The newest request is the last one; if none is stored, index -1 makes getJSONObject
        // throw.
        return requests.getJSONObject(requests.length() - 1);
    }
}
