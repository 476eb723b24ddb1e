/*
 * Checks the history screens against the test server: the paged recharge list, its number and date
 * filters, the row detail dialog, the other reports reached from the screen's grid, session
 * timeout and failure of a later page. rows() waits for the adapter to hold the expected number of
 * data rows, optionally followed by the load-more placeholder. It then lays the RecyclerView out
 * so that findViewHolderForAdapterPosition and text() can reach bound rows. requestsOf counts the
 * server's requests independently, so expected list lengths follow the seed data and are not
 * hard-coded. The last test binds ReceivedHistoryAdapter directly, without any screen.
 */
package plus.sbs.MK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;

public class HistoryTest extends StandInTest {

    /** The recharge history as the Reports tab's History cell opens it. */
    private static HistoryFlexiActivity rechargeHistory(String userKey, String number) {
        // A number of "0" and from/to dates of "0" are what the unfiltered list is opened with;
        // the filter test below passes a real number or real dates instead.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryFlexiActivity.class)
                .putExtra("KEY_userKey", userKey).putExtra("KEY_number", number)
                .putExtra("KEY_from", "0").putExtra("KEY_to", "0");
        return Robolectric.buildActivity(HistoryFlexiActivity.class, intent).setup().get();
    }

    /** Waits until the list holds count rows, maybe followed by the load-more placeholder, and returns it. */
    private static RecyclerView rows(Activity screen, int listId, int count) {
        RecyclerView list = screen.findViewById(listId);
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        // View type 1 is a data row and 0 is the placeholder, so the wait ends only when row
        // count−1 is data and nothing but a placeholder follows it; for count 20, item 19 must be
        // data and item 20 absent or a placeholder.
        await(() -> adapter.getItemCount() >= count && adapter.getItemViewType(count - 1) == 1
                && (adapter.getItemCount() == count || adapter.getItemViewType(count) == 0));
        // Without a measure and layout pass no view holders are created, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        // The 4000-pixel height is large enough to bind every row the tests read, including row 21
        // of the paged list.
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private static String text(RecyclerView list, int row, int viewId) {
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(viewId)).getText().toString();
    }

    /**
     * A null number counts all of the user's requests whatever the receiver; otherwise only those
     * sent to that number are counted.
     */
    private int requestsOf(String user, String number) throws Exception {
        JSONArray requests = server.list("requests");
        int count = 0;
        for (int i = 0; i < requests.length(); i++) {
            if (requests.getJSONObject(i).getString("sender").equals(user)
                    && (number == null || requests.getJSONObject(i).getString("receiver").equals(number))) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void rechargeHistoryListsNewestFirstAndPagesOnToTheNextTwenty() throws Exception {
        String key = login("nadia", "nadia123", "4567").getStringExtra("KEY_userKey");
        HistoryFlexiActivity history = rechargeHistory(key, "0");
        RecyclerView list = rows(history, R.id.recycler_view_history, 20);
        assertEquals("01611223344", text(list, 0, R.id.tv_number));
        assertEquals("20", text(list, 0, R.id.tv_amount));
        assertEquals("Complete", text(list, 0, R.id.tv_status));

        // Scrolling to the 20th row triggers loading of the next page, which first shows up as a
        // 21st placeholder item.
        list.scrollToPosition(19);
        await(() -> list.getAdapter().getItemCount() == 21);
        // The next page is loaded after a delay on the main looper, so the clock is advanced by
        // two seconds to let it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Once every page is in, the list holds all of nadia's requests, and row 21 is the first
        // row taken from the second page.
        RecyclerView allRows = rows(history, R.id.recycler_view_history, requestsOf("nadia", null));
        assertEquals("125", text(allRows, 21, R.id.tv_amount));
    }

    @Test
    public void filtersKeepOnlyTheNumberOrTheDates() throws Exception {
        String key = login("nadia", "nadia123", "4567").getStringExtra("KEY_userKey");
        HistoryFlexiActivity history = rechargeHistory(key, "0");
        rows(history, R.id.recycler_view_history, 20);

        history.findViewById(R.id.fab_by_number).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText number = dialog.findViewById(R.id.et_number);
        number.setText("01");
        // The positive button validates the field itself, so the dialog's EditText can still be
        // read after the refused press.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Two digits fail the three-digit minimum, and no filtered history screen is started.
        assertEquals("Minimum 3 digit", number.getError().toString());
        assertNull(shadowOf(history).getNextStartedActivity());

        number.setText("01811223344");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A valid number opens a new history screen filtered to that number, which must show
        // exactly as many rows as the server holds for that receiver.
        Activity byNumber = next(history);
        int count = requestsOf("nadia", "01811223344");
        RecyclerView list = rows(byNumber, R.id.recycler_view_history, count);
        for (int i = 0; i < count; i++) {
            assertEquals("01811223344", text(list, i, R.id.tv_number));
        }

        // Using the device's current date as both ends of the range selects only the requests
        // dated today in the seed data.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        Intent intent = new Intent(history, HistoryFlexiActivity.class).putExtra("KEY_userKey", key)
                .putExtra("KEY_number", "0").putExtra("KEY_from", today).putExtra("KEY_to", today);
        list = rows(Robolectric.buildActivity(HistoryFlexiActivity.class, intent).setup().get(), R.id.recycler_view_history, 1);
        assertEquals("01611223344", text(list, 0, R.id.tv_number));
    }

    @Test
    public void aRowsDetailsComeFromUserAll() {
        String key = login("nadia", "nadia123", "4567").getStringExtra("KEY_userKey");
        RecyclerView list = rows(rechargeHistory(key, "0"), R.id.recycler_view_history, 20);
        // Clicking a row fetches its details, so the wait below continues until the latest dialog
        // has the details layout rather than being an earlier or other dialog.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_sender) != null);
        Dialog details = ShadowDialog.getLatestDialog();
        // The sender field shows the request's chain of users joined by " > ", here rahim before
        // nadia.
        assertEquals("rahim > nadia", ((TextView) details.findViewById(R.id.tv_sender)).getText().toString());
        assertEquals("01811223344", ((TextView) details.findViewById(R.id.tv_number)).getText().toString());
        assertEquals("Failed", ((TextView) details.findViewById(R.id.tv_status)).getText().toString());
        assertEquals("TX10000112", ((TextView) details.findViewById(R.id.tv_tid)).getText().toString());
    }

    @Test
    public void eachHistoryOfTheReportsTabListsItsOwnRows() {
        String key = login("rahim", "rahim123", "1234").getStringExtra("KEY_userKey");
        HistoryFlexiActivity history = rechargeHistory(key, "0");
        GridView cells = history.findViewById(R.id.gridView_history);

        // Grid positions open, in order, the SMS history at 1, cards at 2, bills at 3, received
        // payments at 4 and sent payments at 5; the test visits 5 before 4 and checks each list
        // against rahim's seed rows.
        cells.performItemClick(null, 1, 1);
        Activity sms = next(history);
        RecyclerView list = rows(sms, R.id.recycler_view_sms_history, 1);
        assertEquals("Your order is ready.", text(list, 0, R.id.tv_sms));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_sms_sender) != null);
        assertEquals("MKShop", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_sms_sender)).getText().toString());
        assertEquals("rahim", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_sender)).getText().toString());

        cells.performItemClick(null, 2, 2);
        list = rows(next(history), R.id.recycler_view_card_history, 1);
        assertEquals("GP100-0000", text(list, 0, R.id.tv_card_serial));
        assertEquals("7301 4455 9021 6612", text(list, 0, R.id.tv_card_pin));

        cells.performItemClick(null, 3, 3);
        list = rows(next(history), R.id.recycler_view_bill_history, 1);
        assertEquals("1051010099", text(list, 0, R.id.tv_number));
        assertEquals("PENDING", text(list, 0, R.id.tv_status));

        cells.performItemClick(null, 5, 5);
        Activity payments = next(history);
        list = rows(payments, R.id.recycler_view_payment_history, 2);
        assertEquals("karim", text(list, 0, R.id.tv_added_to));
        assertEquals("nadia", text(list, 1, R.id.tv_added_to));
        // The refund button opens the same payment list restricted to refunds, which is why it
        // reuses the payment list id.
        payments.findViewById(R.id.fab_refund).performClick();
        list = rows(next(payments), R.id.recycler_view_payment_history, 1);
        assertEquals("Refund of a failed request", text(list, 0, R.id.tv_pay_note));

        cells.performItemClick(null, 4, 4);
        Activity received = next(history);
        // The returned button opens the received list restricted to returned payments.
        received.findViewById(R.id.fab_returned).performClick();
        list = rows(next(received), R.id.recycler_view_receive_history, 1);
        assertEquals("karim", text(list, 0, R.id.tv_added_by));
        assertEquals("100", text(list, 0, R.id.tv_pay_amount));
    }

    @Test
    public void aStaleSessionTimesOutToTheLauncher() {
        login("rahim", "rahim123", "1234");
        // The key that is passed differs from the one login issued, so the server rejects the
        // session.
        HistoryFlexiActivity history = rechargeHistory("stale-key", "0");
        await(() -> " Time Out. ".equals(ShadowToast.getTextOfLatestToast()));
        Intent next = shadowOf(history).getNextStartedActivity();
        assertEquals(FakeActivity.class.getName(), next.getComponent().getClassName());
        // The timeout restarts the app at its launcher and clears the task, so the back button
        // cannot return to the history screen.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void aLaterPageThatFailsDropsItsPlaceholderAndLoadsAgainOnScroll() {
        String key = login("nadia", "nadia123", "4567").getStringExtra("KEY_userKey");
        RecyclerView list = rows(rechargeHistory(key, "0"), R.id.recycler_view_history, 20);
        // The first page has already loaded, so only the request for the next page meets the
        // stopped server.
        server.stop();
        list.scrollToPosition(19);
        await(() -> list.getAdapter().getItemCount() == 21);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The failed load takes its placeholder away, leaving the 20 loaded rows.
        await(() -> list.getAdapter().getItemCount() == 20);
        // Any scroll that reaches the end again retries the load, and the retry shows the
        // placeholder once more.
        list.scrollBy(0, -100);
        await(() -> list.getAdapter().getItemCount() == 21);
    }

    @Test
    public void aRowWhoseServiceHasNoLocalTitleTakesNoOtherServicesName() throws Exception {
        // Removing service 1 from the offered services leaves rahim's SMS request without a local
        // title.
        dropServices("1");  // SMS is no longer offered, but rahim's history holds an SMS request
        String key = login("rahim", "rahim123", "1234").getStringExtra("KEY_userKey");
        RecyclerView list = rows(rechargeHistory(key, "0"), R.id.recycler_view_history, requestsOf("rahim", null));
        for (int i = 0; i < requestsOf("rahim", null); i++) {
            HistoryItem item = ((HistoryAdapter.HistoryViewHolder) list.findViewHolderForAdapterPosition(i)).historyItem;
            // Only rows for service 1 are checked; the other rows still have their titles.
            if (item.getServiceCode() == 1) {
                assertEquals("", item.getServiceName());
            }
        }
    }

    @Test
    public void aRecycledReceivedRowOfAnotherPayTypeKeepsNoEarlierColourOrIcon() {
        RecyclerView parent = new RecyclerView(RuntimeEnvironment.getApplication());
        parent.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        ArrayList<ReceivedItem> items = new ArrayList<>();
        items.add(new ReceivedItem("karim", "100", "5000", "2026-01-01", "Weekly stock", "transfer"));
        items.add(new ReceivedItem("karim", "20", "5020", "2026-01-02", "Bonus", "bonus"));
        ReceivedHistoryAdapter adapter = new ReceivedHistoryAdapter(RuntimeEnvironment.getApplication(), items, parent);
        // A single holder is bound twice, as happens when a RecyclerView recycles a row for an
        // item of a different pay type.
        ReceivedHistoryAdapter.ReceivedViewHolder holder = (ReceivedHistoryAdapter.ReceivedViewHolder) adapter.onCreateViewHolder(parent, 1);
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        // After the bonus row is bound, nothing set for the transfer row, whether icon or
        // background colour, may remain.
        assertNull(holder.image.getDrawable());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) holder.layout.getBackground()).getColor());
    }
}
