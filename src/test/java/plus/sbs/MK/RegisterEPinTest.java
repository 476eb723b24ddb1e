package plus.sbs.MK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class RegisterEPinTest extends StandInTest {

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** The login screen with its eCard tab shown and the stand-in's ePIN services listed. */
    private static MainActivity eCardTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabHost) main.findViewById(R.id.tabHost)).setCurrentTab(1);
        RecyclerView grid = main.findViewById(R.id.recycler_view_epin);
        await(() -> grid.getAdapter() != null);
        // Runs the main-thread work due in the next 100 ms, such as the grid's layout, so cells
        // can then be found by position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return main;
    }

    /** Taps the grid's cell at position as a finger would, and returns the screen it starts. */
    private static Intent tapService(MainActivity main, int position) {
        RecyclerView grid = main.findViewById(R.id.recycler_view_epin);
        // The cell must already be laid out; otherwise findViewByPosition returns null and the
        // next line throws.
        View cell = grid.getLayoutManager().findViewByPosition(position);
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at the cell's centre, 50 ms apart, count as a tap.
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Takes the started intent out of the queue; it is null when the tap started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    private static EPinActivity redeem(Intent intent, String pin, String number) {
        EPinActivity screen = Robolectric.buildActivity(EPinActivity.class, intent).setup().get();
        type(screen.getWindow().getDecorView(), R.id.et_epin, pin);
        type(screen.getWindow().getDecorView(), R.id.et_number, number);
        // Clears toasts left by earlier steps, so a check after this submit sees only new ones.
        ShadowToast.reset();
        screen.findViewById(R.id.btn_submit).performClick();
        return screen;
    }

    @Test
    public void registersANewApplicantAndRefusesAShortPhoneBeforeSending() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The register link starts RegisterActivity, whose intent is taken here and built by hand.
        main.findViewById(R.id.tv_register).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
        View form = register.getWindow().getDecorView();
        type(form, R.id.et_name, "Jamal Uddin");
        type(form, R.id.et_email, "jamal@example.com");
        type(form, R.id.et_phone, "01712");
        type(form, R.id.et_address, "Mirpur, Dhaka");

        // 01712 is too short, so the phone field gets an error and no dialog appears, meaning
        // nothing was sent.
        register.findViewById(R.id.btn_submit).performClick();
        assertEquals("Enter Valid Phone Number", ((EditText) form.findViewById(R.id.et_phone)).getError().toString());
        assertNull(ShadowDialog.getLatestDialog());

        type(form, R.id.et_phone, "01712345678");
        register.findViewById(R.id.btn_submit).performClick();
        // The server answers asynchronously, and a toast beginning with Thank you marks success.
        await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Thank you"));
        JSONArray applicants = server.list("applicants");
        // Exactly one applicant is stored, so the refused attempt stored nothing.
        assertEquals(1, applicants.length());
        assertEquals("01712345678", applicants.getJSONObject(0).getString("mobile"));
        assertEquals("Mirpur, Dhaka", applicants.getJSONObject(0).getString("address"));
        // After a successful registration the screen moves on to FakeActivity.
        assertEquals(FakeActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eCardTabListsTheStandInsServicesOrSaysThereIsNoCard() throws Exception {
        MainActivity main = eCardTab();
        RecyclerView grid = main.findViewById(R.id.recycler_view_epin);
        // Both services are shown, in the server's order.
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("Game Card", ((TextView) grid.getLayoutManager().findViewByPosition(0).findViewById(R.id.epin_name)).getText().toString());
        assertEquals("Internet Voucher", ((TextView) grid.getLayoutManager().findViewByPosition(1).findViewById(R.id.epin_name)).getText().toString());

        // Empties the server's ePIN list; a fresh MainActivity is built because the first one
        // already holds its reply.
        server.state.put("epinServices", new JSONArray());
        MainActivity empty = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> empty.findViewById(R.id.tv_no_card).getVisibility() == View.VISIBLE);
        // With no services, the main and bottom areas are hidden as well, not only the grid
        // emptied.
        assertEquals(View.GONE, empty.findViewById(R.id.ll_main).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.ll_bottom).getVisibility());
    }

    @Test
    public void redeemsAnEPinAndFindsItWithCheckStatus() throws Exception {
        MainActivity main = eCardTab();
        Intent next = tapService(main, 0);
        assertEquals(EPinActivity.class.getName(), next.getComponent().getClassName());
        // The first cell passes its service id, 1, as a string extra.
        assertEquals("1", next.getStringExtra("strServiceId"));

        EPinActivity screen = redeem(next, "55500011", "01811223344");
        // The title is the service name carried by the intent.
        assertEquals("Game Card", screen.getSupportActionBar().getTitle());
        // The screen finishes itself once the server accepts the ePIN.
        await(screen::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("accepted"));
        JSONObject request = server.list("epinRequests").getJSONObject(0);
        assertEquals("01811223344", request.getString("number"));
        // The redeemed ePIN is marked used on the server.
        assertTrue(server.list("epins").getJSONObject(0).getBoolean("used"));

        // The same ePIN and number as redeemed lead to a status dialog that shows the stored
        // request.
        checkStatus(main, "55500011", "01811223344");
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_status) != null);
        Dialog status = ShadowDialog.getLatestDialog();
        assertEquals("Pending", ((TextView) status.findViewById(R.id.tv_status)).getText().toString());
        assertEquals("50", ((TextView) status.findViewById(R.id.tv_amount)).getText().toString());
        assertEquals("01811223344", ((TextView) status.findViewById(R.id.tv_number)).getText().toString());
        // The id and time come from the server's stored request and must show unchanged.
        assertEquals(request.getString("trxid"), ((TextView) status.findViewById(R.id.tv_tid)).getText().toString());
        assertEquals(request.getString("req_time"), ((TextView) status.findViewById(R.id.tv_req_time)).getText().toString());

        // The same ePIN with a different number finds no request.
        checkStatus(main, "55500011", "01911223344");
        await(() -> "No request for this ePIN and number.".equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void checkStatus(MainActivity main, String pin, String number) {
        // Each call opens a new dialog from the check link and types into that dialog's own
        // fields.
        main.findViewById(R.id.check_epin_status).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        type(ask.getWindow().getDecorView(), R.id.et_epin, pin);
        type(ask.getWindow().getDecorView(), R.id.et_number, number);
        ask.findViewById(R.id.btn_check_epin).performClick();
    }

    @Test
    public void refusesAShortNumberBeforeSendingAndTheSameEPinTwice() throws Exception {
        // A hand-built intent with the same extras a grid tap gives, so no grid is needed.
        Intent intent = new Intent().putExtra("strServiceId", "1").putExtra("strServiceName", "Game Card");
        // 0181 is too short: the field gets an error and no dialog appears.
        EPinActivity shortNumber = redeem(intent, "55500012", "0181");
        assertNotNull(((EditText) shortNumber.findViewById(R.id.et_number)).getError());
        assertNull(ShadowDialog.getLatestDialog());

        // The first full redeem of 55500012 must finish before the repeat is tried.
        await(redeem(intent, "55500012", "01811223344")::isFinishing);
        // The same ePIN with another number is refused by the server: the screen stays open and
        // only one request is stored.
        EPinActivity again = redeem(intent, "55500012", "01911223344");
        await(() -> "This ePIN is already used.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
        assertEquals(1, server.list("epinRequests").length());
    }
}
