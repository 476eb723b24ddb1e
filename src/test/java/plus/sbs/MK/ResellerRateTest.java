/*
 * Robolectric tests that drive the reseller screens against the local test server in `server` and
 * check both what the screens show and the JSON the server stores. Each test first calls login()
 * to get the session key, then opens a screen with open() or follows the activity the last screen
 * started with next(). Server replies arrive on the main looper, so every check on their effect is
 * wrapped in await(), which keeps idling that looper until the condition holds. row() and
 * awaitRow() force a layout pass so that the reseller RecyclerView binds view holders that can be
 * searched. The tests cover adding a reseller, form validation, editing and syncing a reseller's
 * rate, the own-rate screen, an empty service list, a recycled dashboard cell and a failed later
 * page.
 */
package plus.sbs.MK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

public class ResellerRateTest extends StandInTest {

    /**
     * setup() runs create, start and resume, so the screen has sent its first request before this
     * returns. The key goes under KEY_userKey, the same extra that login()'s dashboard intent
     * carries.
     */
    private static <T extends Activity> T open(Class<T> screen, String userKey) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("KEY_userKey", userKey);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Assumes each table child is a TableRow of TextViews. Row 0 is the header: the tests expect 1
     * + rate count children, with data starting at row 1.
     */
    private static String cell(TableLayout table, int row, int column) {
        return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(column)).getText().toString();
    }

    /** The reseller list's row for the name, once /rsList has brought it, else null. */
    private static View row(ResellersActivity screen, String name) {
        RecyclerView list = screen.findViewById(R.id.recycler_view__resellers);
        // Without a measure and layout pass the RecyclerView binds no holders, and
        // findViewHolderForAdapterPosition would give null at every position.
        list.measure(0, 0);
        // The 4000-pixel height lets a short list bind every item. A position that does not fit
        // gets a null holder and is skipped.
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // The instanceof check skips any item that is not a reseller row, such as the extra
            // item at the list's end.
            if (holder instanceof ResellerAdapter.ResellerViewHolder && name.equals(text(holder.itemView, R.id.tv_rs_username))) {
                return holder.itemView;
            }
        }
        return null;
    }

    private static View awaitRow(ResellersActivity screen, String name) {
        // The row is looked up again after the wait rather than kept from inside the condition,
        // since a later layout pass can rebind holders.
        await(() -> row(screen, name) != null);
        return row(screen, name);
    }

    /** The add form, once /options has filled the password and PIN. */
    private static ResellerAddActivity addForm(String userKey) {
        ResellerAddActivity add = open(ResellerAddActivity.class, userKey);
        // The PIN field is empty until the /options reply fills it, so waiting on it means the
        // test types only after the form's load is done.
        await(() -> text(add.getWindow().getDecorView(), R.id.input_pin).length() > 0);
        return add;
    }

    private static void clickAdd(ResellerAddActivity add) {
        ArrayList<View> views = new ArrayList<>();
        // findViewsWithText matches case-insensitive substrings. Only Buttons whose text is
        // exactly "Add" are clicked, and every such Button is clicked.
        add.getWindow().getDecorView().findViewsWithText(views, "Add", View.FIND_VIEWS_WITH_TEXT);
        for (View view : views) {
            if (view instanceof Button && "Add".equals(((Button) view).getText().toString())) {
                view.performClick();
            }
        }
    }

    /**
     * Index 0 of the stored rates is the one the rate tables show in row 1.
     */
    private JSONObject rate(String user, int index) throws Exception {
        return server.user(user).getJSONArray("rates").getJSONObject(index);
    }

    @Test
    public void addedResellerStandsInTheListAndCanLogIn() throws Exception {
        String key = login("rahim", "rahim123", "1234").getStringExtra("KEY_userKey");
        ResellersActivity list = open(ResellersActivity.class, key);
        awaitRow(list, "nadia");
        list.findViewById(R.id.btn_add_reseller).performClick();
        ResellerAddActivity add = (ResellerAddActivity) next(list);
        await(() -> text(add.getWindow().getDecorView(), R.id.input_pin).length() > 0);

        String pass = text(add.getWindow().getDecorView(), R.id.input_pass);
        String pin = text(add.getWindow().getDecorView(), R.id.input_pin);
        // The generated PIN's length must equal the server's pin_len option.
        assertEquals(server.state.getJSONObject("options").getInt("pin_len"), pin.length());
        ((EditText) add.findViewById(R.id.input_user)).setText("sumon");
        ((EditText) add.findViewById(R.id.input_balance)).setText("100");
        ((CheckBox) add.findViewById(R.id.checkBox_active)).setChecked(true);
        clickAdd(add);
        // Adding is asynchronous, so the success toast marks the end of the request.
        await(() -> "Reseller sumon added.".equals(ShadowToast.getTextOfLatestToast()));

        View sumon = awaitRow((ResellersActivity) next(add), "sumon");
        assertEquals("100.00", text(sumon, R.id.tv_rs_balance));
        assertEquals("Active", text(sumon, R.id.tv_rs_status));
        // The new account is stored under the logged-in account as its parent.
        assertEquals("rahim", server.user("sumon").getString("parent"));
        assertEquals(2, server.user("sumon").getInt("level"));
        // The logged-in account starts at 5000, as the next test asserts after a refused add.
        // Giving the new reseller 100 leaves 5000 − 100 = 4900.
        assertEquals(4900, server.user("rahim").getDouble("balance"), 0.001);
        // The new reseller gets one rate for each entry in the server's rates list.
        assertEquals(server.list("rates").length(), server.user("sumon").getJSONArray("rates").length());
        // Logging in with the generated password and PIN reaches the dashboard, which shows those
        // credentials were stored.
        assertEquals(SecondActivity.class.getName(), login("sumon", pass, pin).getComponent().getClassName());
    }

    @Test
    public void refusesAShortPinBeforeSendingAndATakenName() throws Exception {
        String key = login("rahim", "rahim123", "1234").getStringExtra("KEY_userKey");
        ResellerAddActivity add = addForm(key);
        ((EditText) add.findViewById(R.id.input_user)).setText("sumon");
        ((EditText) add.findViewById(R.id.input_pin)).setText("12");
        // Clearing toasts first means a null latest toast below shows that this click produced
        // none.
        ShadowToast.reset();
        clickAdd(add);
        // The length check runs on the device: the error is set during the click itself, with no
        // wait.
        assertEquals("Minimum Length 4 character.", ((TextInputLayout) add.findViewById(R.id.input_layout_pin)).getError().toString());
        // The condition is already true, but await() still idles the main looper once, so any
        // reply already queued would land before the two null checks.
        await(() -> true);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(server.user("sumon"));

        ((EditText) add.findViewById(R.id.input_user)).setText("karim");
        ((EditText) add.findViewById(R.id.input_pin)).setText("1234");
        clickAdd(add);
        await(() -> "User name karim already exists.".equals(ShadowToast.getTextOfLatestToast()));
        // When the server refuses a name that is already taken, the form stays open and no balance
        // is moved.
        assertFalse(add.isFinishing());
        assertEquals(5000, server.user("rahim").getDouble("balance"), 0.001);
    }

    @Test
    public void editedRateIsReadBackAndSyncRestoresTheUplinesOne() throws Exception {
        String key = login("rahim", "rahim123", "1234").getStringExtra("KEY_userKey");
        ResellersActivity list = open(ResellersActivity.class, key);
        awaitRow(list, "karim").performClick();
        ResellerRateEditActivity edit = (ResellerRateEditActivity) next(list);
        // One header row plus one row per rate.
        int rows = 1 + server.user("karim").getJSONArray("rates").length();
        TableLayout table = edit.findViewById(R.id.table_rs_rate);
        await(() -> table.getChildCount() == rows);
        assertEquals(rate("karim", 0).getString("prefix"), cell(table, 1, 1));

        // Clicking a data row opens the edit dialog for that rate.
        table.getChildAt(1).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText rate = dialog.findViewById(R.id.input_rate);
        rate.setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An empty rate keeps the dialog open and sets an error instead of sending.
        assertTrue(dialog.isShowing());
        assertEquals("Enter Rate", ((TextInputLayout) dialog.findViewById(R.id.input_layout_rate)).getError().toString());
        rate.setText("0.99");
        ((EditText) dialog.findViewById(R.id.input_commission)).setText("3");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> "Rate Updated.".equals(ShadowToast.getTextOfLatestToast()));

        // After the update the screen starts a fresh copy of itself, which reads the rates back
        // from the server.
        ResellerRateEditActivity reloaded = (ResellerRateEditActivity) next(edit);
        TableLayout again = reloaded.findViewById(R.id.table_rs_rate);
        await(() -> again.getChildCount() == rows);
        assertEquals("0.99", cell(again, 1, 2));
        assertEquals("3", cell(again, 1, 3));
        // The server stores the commission under the key "commision", spelled that way.
        assertEquals("3", rate("karim", 0).getString("commision"));

        shadowOf(reloaded).clickMenuItem(R.id.action_sync);
        await(() -> "Successfully Sync Rate - karim".equals(ShadowToast.getTextOfLatestToast()));
        ResellerRateEditActivity synced = (ResellerRateEditActivity) next(reloaded);
        TableLayout third = synced.findViewById(R.id.table_rs_rate);
        await(() -> third.getChildCount() == rows);
        // Sync replaces the reseller's rate with the logged-in account's rate, in both the rate
        // and commission columns.
        assertEquals(rate("rahim", 0).getString("rate"), cell(third, 1, 2));
        assertEquals(rate("rahim", 0).getString("commision"), cell(third, 1, 3));
    }

    @Test
    public void rateScreenListsTheStoredRatesAndSyncRefreshesThem() throws Exception {
        String key = login("karim", "karim123", "2345").getStringExtra("KEY_userKey");
        // The row count is taken before the tariff change below, which alters a value but not the
        // number of rates.
        int rows = 1 + server.user("karim").getJSONArray("rates").length();
        String stored = rate("karim", 0).getString("commision");
        rate("rahim", 0).put("commision", "3.5");  // the upline's tariff changes after the login
        RateActivity rates = open(RateActivity.class, key);
        TableLayout table = rates.findViewById(R.id.table_ac_data);
        await(() -> table.getChildCount() == rows);
        assertEquals(rate("karim", 0).getString("prefix"), cell(table, 1, 1));
        // The screen shows the commission stored at login, not the value changed on the server
        // afterwards.
        assertEquals(stored, cell(table, 1, 3));
        boolean billRow = false;
        for (int i = 1; i < rows; i++) {
            // At least one row must be a bill-payment entry whose prefix column reads "0".
            billRow |= "DESCO".equals(cell(table, i, 0)) && "0".equals(cell(table, i, 1));
        }
        assertTrue(billRow);

        shadowOf(rates).clickMenuItem(R.id.action_sync);
        await(() -> "Successfully Sync Your Rate. ".equals(ShadowToast.getTextOfLatestToast()));
        // After a sync the screen starts FakeActivity, the activity StandInTest builds before each
        // test.
        assertEquals(FakeActivity.class.getName(), shadowOf(rates).getNextStartedActivity().getComponent().getClassName());
        // Sync copied the new upline commission into the server's stored rate.
        assertEquals("3.5", rate("karim", 0).getString("commision"));

        // the re-login stores the synced rates
        RateActivity again = open(RateActivity.class, login("karim", "karim123", "2345").getStringExtra("KEY_userKey"));
        TableLayout refreshed = again.findViewById(R.id.table_ac_data);
        await(() -> refreshed.getChildCount() == rows);
        assertEquals("3.5", cell(refreshed, 1, 3));
    }

    @Test
    public void addFormOpensWhenNoServiceIsStored() throws Exception {
        // Empties the service list before the login, so the login stores no service.
        server.state.put("services", new JSONArray());
        ResellerAddActivity add = addForm(login("rahim", "rahim123", "1234").getStringExtra("KEY_userKey"));
        assertTrue(ShadowToast.showedToast("Service Not Available."));
        // The form still opens but adds no service checkboxes.
        assertEquals(0, ((ViewGroup) add.findViewById(R.id.checkbox_container)).getChildCount());
    }

    @Test
    public void aRecycledResellerMenuCellShowsItsOwnTitle() {
        SecondActivity dashboard = Robolectric.buildActivity(SecondActivity.class, login("rahim", "rahim123", "1234")).setup().get();
        GridView grid = dashboard.findViewById(R.id.gridView1);
        // The first cell is built fresh and then passed back as convertView for position 2. That
        // position must show its own title rather than the text left in the recycled view.
        View first = grid.getAdapter().getView(0, null, grid);
        grid.getAdapter().getView(1, null, grid);
        assertEquals("Resellers", text(grid.getAdapter().getView(2, first, grid), R.id.text1));
    }

    @Test
    public void aLaterResellerPageThatFailsDropsItsPlaceholderAndLoadsAgain() {
        ResellersActivity screen = open(ResellersActivity.class, login("rahim", "rahim123", "1234").getStringExtra("KEY_userKey"));
        awaitRow(screen, "nadia");
        RecyclerView list = screen.findViewById(R.id.recycler_view__resellers);
        // Three items: the two rows already shown plus the extra item added when the next page is
        // requested.
        await(() -> list.getAdapter().getItemCount() == 3);  // the list's end is in view: the next page is asked for
        int[] dropped = {0};
        // Counts removed items, so the test can see the extra item being dropped.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int start, int count) {
                dropped[0] += count;
            }
        });
        // Stopping the server makes the pending page request fail.
        server.stop();
        // Advances the main looper's clock by 2 s so that delayed work posted there runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Exactly one item, the extra one, is removed after the failure.
        await(() -> dropped[0] == 1);
        // Called for its layout pass, which brings the list's end into view again; the returned
        // row is not used.
        row(screen, "nadia");
        // The list must reach three items again, with view type 0 at position 2.
        await(() -> list.getAdapter().getItemCount() == 3 && list.getAdapter().getItemViewType(2) == 0);
    }
}
