/*
 * Tests the dashboard SecondActivity after login: its header, the notice and expiry reminders, the
 * service grid and the same service bar on another screen, the toolbar menu, the reseller, history
 * and report grids, device lock, and logout. Each test sets state on server first, because that
 * state decides what open() then shows. open() builds the dashboard while holding server's lock
 * and then waits for the balance. dialogWith() and shown() pick dialogs from the shown list by a
 * view id inside them. tap() and click() feed list rows the input each widget takes, and started()
 * checks that each next screen carries the login's KEY_userKey.
 */
package plus.sbs.MK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;

public class DashboardTest extends StandInTest {

    private static SharedPreferences pref() {
        // The preferences file whose KEY_lock, KEY_url and KEY_userName values the tests check.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
    }

    /** Opens the dashboard with the intent login sends and waits for /deshboard to fill the header. */
    private SecondActivity open(Intent intent) {
        SecondActivity second;
        // The stand-in answers one call at a time (serve is synchronized on it): holding it until the
        // first frame has built the menu keeps a device's order, where the menu is there before the reply.
        synchronized (server) {
            second = Robolectric.buildActivity(SecondActivity.class, intent).setup().get();
            // A second of main looper time runs inside the lock so the first frame and the menu
            // are built before server can answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        TextView balance = second.findViewById(R.id.user_balance);
        // Once the lock is released, server's reply fills the header; the balance text marks that.
        await(() -> balance.getText().length() > 0);
        return second;
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The last dialog shown that holds the view id, or null. */
    private static Dialog dialogWith(int id) {
        // The loop keeps overwriting, so the most recently shown matching dialog is returned; null
        // if none matches.
        Dialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(id) != null) {
                found = dialog;
            }
        }
        return found;
    }

    private static int shown(int id) {
        int count = 0;
        // Counts every shown dialog holding the id across all opens in a test, so 1 means the
        // dialog appeared once in total.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(id) != null) {
                count++;
            }
        }
        return count;
    }

    /** A finger tap on a list row, as RecyclerTouchListener reads it. */
    private static void tap(RecyclerView list, int position) {
        // Scrolling and idling lay the row out; findViewByPosition returns null for a row that
        // isn't attached.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up follows the down by 10 ms at the same centre point.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static Intent started(Activity activity, Class<?> screen, String userKey) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // Every screen opened from the dashboard must carry the same user key that login gave.
        assertEquals(userKey, next.getStringExtra("KEY_userKey"));
        return next;
    }

    private static void click(GridView grid, int position) {
        // The position is passed as both position and id; the view is the attached child at that
        // index.
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    @Test
    public void dashboardShowsTheStandInsBalanceNameAndNoticeOnce() throws Exception {
        // Set before login so the header shows it; 4321.5 is shown with two decimals as "TK.
        // 4321.50".
        server.user("rahim").put("balance", 4321.5);
        Intent intent = login("rahim", "rahim123", "1234");
        SecondActivity second = open(intent);

        assertEquals("TK. 4321.50", text(second, R.id.user_balance));
        assertEquals("Rahim Uddin", text(second, R.id.user_name));
        assertEquals("rahim@example.com", text(second, R.id.email));
        Dialog notice = dialogWith(R.id.tv_notice);
        assertTrue(notice.isShowing());
        assertEquals(server.state.getString("notice"), text(notice.getWindow().getDecorView(), R.id.tv_notice));
        assertTrue(((Toolbar) second.findViewById(R.id.tool_bar)).getMenu().findItem(R.id.action_notice).isVisible());

        // A second open with the same intent; the count below stays 1, so the notice is shown only
        // once across both.
        open(intent);
        assertEquals(1, shown(R.id.tv_notice));
    }

    @Test
    public void emptyNoticeHidesItsMenuItemAndNoFullNameShowsTheUserName() throws Exception {
        server.state.put("notice", "");
        // An empty full name makes the header fall back to the user name, and an empty notice
        // hides the notice menu item.
        server.user("karim").put("fullname", "");
        SecondActivity second = open(login("karim", "karim123", "2345"));

        assertEquals("karim", text(second, R.id.user_name));
        assertFalse(((Toolbar) second.findViewById(R.id.tool_bar)).getMenu().findItem(R.id.action_notice).isVisible());
    }

    @Test
    public void expiringPinOrPasswordOpensItsScreenOrRemindsOnce() throws Exception {
        Intent intent = login("rahim", "rahim123", "1234");
        String key = intent.getStringExtra("KEY_userKey");
        // With pinDate 1 the PIN counts as expired: the dashboard opens PinActivity at once and
        // shows the expiry toast.
        server.user("rahim").put("pinDate", 1);
        SecondActivity second = open(intent);
        started(second, PinActivity.class, key);
        assertEquals(" PIN Expired. ", ShadowToast.getTextOfLatestToast());

        // pinDate 30 no longer triggers the PIN screen; passDate 2 brings a reminder naming 2
        // days, whose positive button opens PasswordActivity.
        server.user("rahim").put("pinDate", 30).put("passDate", 2);
        second = open(intent);
        AlertDialog reminder = (AlertDialog) dialogWith(R.id.tv_pin_ex_date);
        assertEquals("Password expire within 2 days", text(reminder.getWindow().getDecorView(), R.id.tv_pin_ex_date));
        reminder.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        started(second, PasswordActivity.class, key);

        open(intent);
        // A third open doesn't show the reminder again.
        assertEquals(1, shown(R.id.tv_pin_ex_date));
    }

    @Test
    public void serviceTapOpensItsRequestScreen() throws Exception {
        Intent intent = login("rahim", "rahim123", "1234");
        String key = intent.getStringExtra("KEY_userKey");
        SecondActivity second = open(intent);
        RecyclerView grid = second.findViewById(R.id.recycler_view_dash);
        // the services as login stored them, and the extra "Package"
        assertEquals(server.list("services").length() + 1, grid.getAdapter().getItemCount());

        tap(grid, 0);
        Intent flexi = started(second, NewRequestFlActivity.class, key);
        // Position 0 is Flexiload, with service id 8.
        assertEquals(8, flexi.getIntExtra("KEY_serviceId", 0));
        assertEquals("Flexiload", flexi.getStringExtra("KEY_serviceName"));
        tap(grid, 1);
        assertEquals(1, started(second, NewRequestSmsActivity.class, key).getIntExtra("KEY_serviceId", 0));
        // Position 5 opens the Global screen; position 6 opens the per-country screen for India,
        // with service id 512 and country id 91.
        tap(grid, 5);
        assertEquals("Global", started(second, NewRequestInterFlActivity1.class, key).getStringExtra("KEY_serviceName"));
        tap(grid, 6);
        Intent india = started(second, NewRequestInterFlActivity2.class, key);
        assertEquals(512, india.getIntExtra("KEY_serviceId", 0));
        assertEquals("91", india.getStringExtra("KEY_countryId"));
        assertEquals("India", india.getStringExtra("KEY_countryName"));
        tap(grid, 8);
        assertEquals("Package", started(second, NewRequestForPackActivity1.class, key).getStringExtra("KEY_serviceName"));

        tap(grid, 7);
        // Position 7, Rocket, only toasts; null here also relies on started() having taken every
        // earlier intent.
        assertNull(shadowOf(second).getNextStartedActivity());
        assertEquals("Rocket is disabled.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serviceBarOnARequestScreenOpensTheSameScreens() throws Exception {
        String key = login("rahim", "rahim123", "1234").getStringExtra("KEY_userKey");
        // PinActivity serves as the host screen that shows the service bar.
        Intent pinScreen = new Intent(RuntimeEnvironment.getApplication(), PinActivity.class).putExtra("KEY_userKey", key);
        PinActivity host = Robolectric.buildActivity(PinActivity.class, pinScreen).setup().get();
        RecyclerView bar = host.findViewById(R.id.recycler_view);

        tap(bar, 6);
        assertEquals("91", started(host, NewRequestInterFlActivity2.class, key).getStringExtra("KEY_countryId"));
        // The bar's holder at position 5 shows the global drawable, as read from the shadow of its
        // image.
        ImageView global = ((BarAdapter.BarHolder) bar.findViewHolderForAdapterPosition(5)).image;
        assertEquals(R.drawable.global, shadowOf(global.getDrawable()).getCreatedFromResId());
        tap(bar, 8);
        started(host, NewRequestForPackActivity1.class, key);
        // Opening Package leaves the host screen open.
        assertFalse(host.isFinishing());
        tap(bar, 7);
        assertEquals("Rocket is disabled.", ShadowToast.getTextOfLatestToast());
        tap(bar, 3);
        assertEquals(4, started(host, NewRequestBillPayActivity.class, key).getIntExtra("KEY_serviceId", 0));
        // By the end the host is finishing, after the bill pay screen, with service id 4, was
        // opened from position 3.
        assertTrue(host.isFinishing());
    }

    @Test
    public void menuAndResellerGridOpenTheirScreens() throws Exception {
        Intent intent = login("rahim", "rahim123", "1234");
        String key = intent.getStringExtra("KEY_userKey");
        SecondActivity second = open(intent);

        // items and screens are paired by index, so both arrays must keep the same length and
        // order.
        int[] items = {R.id.action_complain, R.id.action_profile, R.id.action_pin, R.id.action_pass,
                R.id.action_rate, R.id.action_logs, R.id.action_code, R.id.action_pay_req};
        Class<?>[] screens = {ComplainActivity.class, ProfileActivity.class, PinActivity.class, PasswordActivity.class,
                RateActivity.class, AccessLogsActivity.class, GetCodeActivity.class, AccountInfoActivity.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(second).clickMenuItem(items[i]);
            started(second, screens[i], key);
        }

        GridView grid = second.findViewById(R.id.gridView1);
        click(grid, 0);
        started(second, ResellerAddActivity.class, key);
        click(grid, 1);
        // The second reseller cell opens the flexiload history with KEY_from "0".
        assertEquals("0", started(second, HistoryFlexiActivity.class, key).getStringExtra("KEY_from"));
        click(grid, 2);
        started(second, ResellersActivity.class, key);
    }

    @Test
    public void aFirstLevelResellerHasNoResellerScreensOrReports() throws Exception {
        // salma's account is refused the reseller screens, as the toasts below show.
        SecondActivity second = open(login("salma", "salma123", "3456"));
        GridView grid = second.findViewById(R.id.gridView1);

        click(grid, 0);
        assertEquals("You have no permission.", ShadowToast.getTextOfLatestToast());
        click(grid, 2);
        assertEquals("You have no permission.", ShadowToast.getTextOfLatestToast());
        // Neither refused cell started a screen.
        assertNull(shadowOf(second).getNextStartedActivity());
        // salma gets five history and seven report cells.
        assertEquals(5, ((GridView) second.findViewById(R.id.gridView_history)).getAdapter().getCount());
        assertEquals(7, ((GridView) second.findViewById(R.id.gridView_report)).getAdapter().getCount());
    }

    @Test
    public void reportsTabCellsOpenTheirScreens() throws Exception {
        Intent intent = login("rahim", "rahim123", "1234");
        String key = intent.getStringExtra("KEY_userKey");
        SecondActivity second = open(intent);
        GridView history = second.findViewById(R.id.gridView_history);
        GridView reports = second.findViewById(R.id.gridView_report);
        // Row 0's view is made and then passed as convertView for position 2; "Prepaid" shows the
        // adapter rebinds the text on a reused view.
        View recycled = history.getAdapter().getView(0, null, history);
        history.getAdapter().getView(1, null, history);
        assertEquals("Prepaid", text(history.getAdapter().getView(2, recycled, history), R.id.text1));

        Class<?>[] histories = {HistoryFlexiActivity.class, HistorySMSActivity.class, HistoryCardActivity.class,
                HistoryBillActivity.class, HistoryReceiveActivity.class, HistoryPaymentActivity.class};
        for (int i = 0; i < histories.length; i++) {
            click(history, i);
            Intent next = started(second, histories[i], key);
            // Only the first history cell carries KEY_number "0"; cells 4 and 5 carry
            // KEY_payment_type "1".
            if (i == 0) {
                assertEquals("0", next.getStringExtra("KEY_number"));
            }
            if (i >= 4) {
                assertEquals("1", next.getStringExtra("KEY_payment_type"));
            }
        }
        Class<?>[] screens = {ReportDailyActivity.class, ReportThirtyDayActivity.class, ReportThisMonthActivity.class,
                ReportLastMonthActivity.class, ReportThreeMonthActivity.class, ReportTotalActivity.class,
                ReportBankPaymentActivity.class};
        for (int i = 0; i < screens.length; i++) {
            click(reports, i);
            Intent next = started(second, screens[i], key);
            if (i == 0) {
                // The daily report gets today's date as yyyy-MM-dd, formatted the same way here.
                assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), next.getStringExtra("KEY_date"));
            }
        }
    }

    @Test
    public void resellerReportListsTheCallersResellersAndOpensThePickedOne() throws Exception {
        Intent intent = login("rahim", "rahim123", "1234");
        SecondActivity second = open(intent);

        // Report cell 7 fetches the caller's resellers and shows a picker dialog once they arrive,
        // hence the wait.
        click((GridView) second.findViewById(R.id.gridView_report), 7);
        await(() -> dialogWith(R.id.spinnerRsList) != null);
        Dialog dialog = dialogWith(R.id.spinnerRsList);
        Spinner spinner = dialog.findViewById(R.id.spinnerRsList);
        // rahim's resellers come back as karim, then nadia.
        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals("karim", spinner.getAdapter().getItem(0));
        assertEquals("nadia", spinner.getAdapter().getItem(1));
        spinner.setSelection(1);
        dialog.findViewById(R.id.btn_sumbit).performClick();

        Intent report = started(second, ReportResellerActivity.class, intent.getStringExtra("KEY_userKey"));
        assertEquals("nadia", report.getStringExtra("KEY_subUserName"));
        // Submitting the picker also dismisses it.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void resellerReportOfAResellerWithoutResellersSaysSo() {
        SecondActivity second = open(login("nadia", "nadia123", "4567"));

        click((GridView) second.findViewById(R.id.gridView_report), 7);
        // nadia has no resellers, so only a toast appears: no picker and no screen.
        await(() -> "No Reseller. ".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, shown(R.id.spinnerRsList));
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void deviceLockRefusesAWrongPinAndStoresTheLockWithTheRightOne() throws Exception {
        Intent intent = login("rahim", "rahim123", "1234");
        SecondActivity second = open(intent);
        // The dialog shown after login that holds the lock checkbox; its positive button leads to
        // the lock form.
        AlertDialog reminder = (AlertDialog) dialogWith(R.id.cb_deviceLock);

        reminder.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The lock form is the latest AlertDialog after that click; 9999 is not rahim's PIN.
        lock(ShadowAlertDialog.getLatestAlertDialog(), "9999");
        await(() -> "Wrong information".equals(ShadowToast.getTextOfLatestToast()));
        // -1 as the default tells a missing key from a stored 0; after the refusal the preference
        // holds 0 and server's lock is still 0.
        assertEquals(0, pref().getInt("KEY_lock", -1));
        assertEquals(0, server.user("rahim").getInt("lock"));

        // The menu item reaches the same lock form; the right PIN stores 1 in both places.
        shadowOf(second).clickMenuItem(R.id.action_deviceLock);
        lock(ShadowAlertDialog.getLatestAlertDialog(), "1234");
        await(() -> "Your device is locked successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, pref().getInt("KEY_lock", -1));
        assertEquals(1, server.user("rahim").getInt("lock"));

        // After locking, a fresh dashboard shows the secure icon.
        second = open(intent);
        ImageView secure = second.findViewById(R.id.image_view_secure);
        assertEquals(R.drawable.secure, shadowOf(secure.getDrawable()).getCreatedFromResId());

        // locked: another device is refused and doesn't take the account; the locked one still logs in
        device("device-2");
        // Once device() switches the id to device-2, the login is refused, the login screen stays
        // open and server keeps device-1 on the account.
        MainActivity other = tryLogin("rahim", "rahim123", "1234");
        await(() -> "This account is locked to another device.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(other.isFinishing());
        assertEquals("device-1", server.user("rahim").getString("device"));
        device("device-1");
        // Back on device-1 the same login goes through.
        login("rahim", "rahim123", "1234");
    }

    private static void lock(AlertDialog dialog, String pin) {
        ((CheckBox) dialog.findViewById(R.id.cb_deviceLock)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.et_pin_lock)).setText(pin);
        // Ticks the lock box and types the PIN before confirming, as both lock attempts need.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void logoutEndsAtTheLauncherKeepingOnlyTheUrlAndCloseLeaves() throws Exception {
        Intent intent = login("rahim", "rahim123", "1234");
        SecondActivity second = open(intent);
        // The positive button here leaves: the dashboard finishes.
        shadowOf(second).clickMenuItem(R.id.action_logout);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.isFinishing());

        second = open(intent);
        // The stored URL is kept to compare after logout.
        String url = pref().getString("KEY_url", null);
        shadowOf(second).clickMenuItem(R.id.action_logout);
        // The negative button logs out; the preferences are cleared asynchronously, hence the wait
        // for KEY_userName to go.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await(() -> !pref().contains("KEY_userName"));

        Intent next = shadowOf(second).getNextStartedActivity();
        assertEquals(FakeActivity.class.getName(), next.getComponent().getClassName());
        // NEW_TASK with CLEAR_TASK starts FakeActivity on a fresh task, with no dashboard left
        // behind.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        // Only KEY_url survives logout, with its value intact, and server's user record no longer
        // has a key.
        assertEquals(Collections.singleton("KEY_url"), pref().getAll().keySet());
        assertEquals(url, pref().getString("KEY_url", null));
        assertFalse(server.user("rahim").has("key"));
    }
}
