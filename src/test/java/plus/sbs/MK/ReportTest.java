package plus.sbs.MK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class ReportTest extends StandInTest {

    private static String day(int daysAgo) {
        Calendar calendar = Calendar.getInstance();
        // Subtracting from DAY_OF_MONTH rolls the month and year back as needed: 0 gives today, 29
        // a date 29 days back.
        calendar.add(Calendar.DAY_OF_MONTH, -daysAgo);
        // yyyy-MM-dd strings sort as text in date order, which usage relies on.
        return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
    }

    /** Clicks a cell of the Reports tab's report grid; returns the report it opens once /dayReport has answered. */
    private static ReportDailyActivity report(Activity from, int position) {
        ((GridView) from.findViewById(R.id.gridView_report)).performItemClick(null, position, position);
        // The cast holds because the clicked cell starts another ReportDailyActivity.
        ReportDailyActivity report = (ReportDailyActivity) next(from);
        // An empty header means the report's reply has not arrived yet.
        await(() -> text(report.getWindow().getDecorView(), R.id.tv_header).length() > 0);
        return report;
    }

    private static double shown(Activity report, int id) {
        // parseDouble throws on empty text, so an empty total is checked with text instead.
        return Double.parseDouble(text(report.getWindow().getDecorView(), id));
    }

    /** {amount, cost} of the sender's requests that the stand-in holds from daysAgo days back to today. */
    private double[] usage(String sender, int daysAgo) throws Exception {
        double[] sum = new double[2];
        JSONArray requests = server.list("requests");
        for (int i = 0; i < requests.length(); i++) {
            JSONObject row = requests.getJSONObject(i);
            // The comparison is on strings: it keeps rows whose time begins with a yyyy-MM-dd date
            // at or after the bound. There is no upper bound, so usage(x, 100000) takes every row
            // of x.
            if (row.getString("sender").equals(sender) && row.getString("time").compareTo(day(daysAgo)) >= 0) {
                sum[0] += row.getDouble("amount");
                sum[1] += row.getDouble("cost");
            }
        }
        return sum;
    }

    @Test
    public void dailyReportFromTheDashboardSumsTodaysRequests() throws Exception {
        SecondActivity dashboard = Robolectric.buildActivity(SecondActivity.class, login("rahim", "rahim123", "1234")).setup().get();
        // Position 0 of the dashboard's report grid is the daily report.
        ReportDailyActivity daily = report(dashboard, 0);

        double[] today = usage("rahim", 0);
        assertEquals(day(0) + " - Usage", text(daily.getWindow().getDecorView(), R.id.tv_header));
        assertEquals(today[0], shown(daily, R.id.tv_total_amount), 0.001);
        assertEquals(today[1], shown(daily, R.id.tv_total_cost), 0.001);
        // The profit shown is the total amount less the total cost.
        assertEquals(today[0] - today[1], shown(daily, R.id.tv_profit), 0.001);
        TableLayout table = daily.findViewById(R.id.table_total_report);
        // Row 0 is a header, so row 1 is the first data row, and its first cell names the sender.
        TableRow sender = (TableRow) table.getChildAt(1);
        assertEquals("rahim", ((TextView) sender.getChildAt(0)).getText().toString());
    }

    @Test
    public void periodReportsCoverTheirRangeAndTheTotalOneHasNoBound() throws Exception {
        // Opens today's daily report directly, so its own grid can open the other reports.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportDailyActivity.class)
                .putExtra("KEY_userKey", login("rahim", "rahim123", "1234").getStringExtra("KEY_userKey"))
                .putExtra("KEY_date", day(0));
        ReportDailyActivity daily = Robolectric.buildActivity(ReportDailyActivity.class, intent).setup().get();
        await(() -> text(daily.getWindow().getDecorView(), R.id.tv_header).length() > 0);

        // the seeded request of 20 days ago is in the 30-day report, not in today's
        ReportDailyActivity thirty = report(daily, 1);
        // The 30-day report runs from day(29) to day(0), both ends included.
        assertEquals(day(29) + " to " + day(0) + " - Usage", text(thirty.getWindow().getDecorView(), R.id.tv_header));
        assertEquals(usage("rahim", 29)[0], shown(thirty, R.id.tv_total_amount), 0.001);
        // At least 200 more than today's total shows the older request was taken in.
        assertTrue(shown(thirty, R.id.tv_total_amount) >= usage("rahim", 0)[0] + 200);

        // the total report takes the one of 40 days ago too
        ReportDailyActivity total = report(thirty, 5);
        // With 100000 days back, usage takes all of rahim's requests.
        assertEquals(usage("rahim", 100000)[1], shown(total, R.id.tv_total_cost), 0.001);
        assertTrue(shown(total, R.id.tv_total_amount) >= shown(thirty, R.id.tv_total_amount) + 300);
    }

    @Test
    public void resellerReportShowsOnlyThePickedResellersRequests() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportDailyActivity.class)
                .putExtra("KEY_userKey", login("rahim", "rahim123", "1234").getStringExtra("KEY_userKey"))
                .putExtra("KEY_date", day(0));
        ReportDailyActivity daily = Robolectric.buildActivity(ReportDailyActivity.class, intent).setup().get();
        ((GridView) daily.findViewById(R.id.gridView_report)).performItemClick(null, 7, 7);
        // The spinner only appears once the dialog's reseller list has arrived.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.spinnerRsList) != null);
        Dialog pick = ShadowDialog.getLatestDialog();
        Spinner names = pick.findViewById(R.id.spinnerRsList);
        // If karim is not listed, the spinner keeps its first item and the checks below fail.
        for (int i = 0; i < names.getCount(); i++) {
            if ("karim".equals(names.getItemAtPosition(i))) {
                names.setSelection(i);
            }
        }
        pick.findViewById(R.id.btn_sumbit).performClick();
        ReportDailyActivity karim = (ReportDailyActivity) next(daily);
        await(() -> text(karim.getWindow().getDecorView(), R.id.tv_header).length() > 0);

        assertEquals(usage("karim", 0)[0], shown(karim, R.id.tv_total_amount), 0.001);
        assertEquals(usage("karim", 0)[1], shown(karim, R.id.tv_total_cost), 0.001);
        TableLayout table = karim.findViewById(R.id.table_total_report);
        // Rows come in pairs, a header then a data row, and every data row must name karim.
        for (int i = 0; i < table.getChildCount(); i += 2) {
            assertEquals("karim", ((TextView) ((TableRow) table.getChildAt(i + 1)).getChildAt(0)).getText().toString());
        }

        // another day keeps the reseller: karim has nothing yesterday, rahim's own SMS must not show
        ((EditText) karim.findViewById(R.id.et_date)).setText(day(1));
        // Called directly with a null view, it starts a new report for the typed date under the
        // same reseller.
        karim.generateDailyReport(null);
        ReportDailyActivity yesterday = (ReportDailyActivity) next(karim);
        await(() -> text(yesterday.getWindow().getDecorView(), R.id.tv_header).length() > 0);
        // An empty table and a zero total show that rahim's own requests of yesterday are left
        // out.
        assertEquals(0, ((TableLayout) yesterday.findViewById(R.id.table_total_report)).getChildCount());
        assertEquals(0, shown(yesterday, R.id.tv_total_amount), 0.001);

        // salma is karim's reseller, not rahim's: no report
        Intent salma = new Intent(karim.getIntent()).putExtra("KEY_subUserName", "salma");
        // The ReportResellerActivity is held as a ReportDailyActivity, which it extends.
        ReportDailyActivity refused = Robolectric.buildActivity(ReportResellerActivity.class, salma).setup().get();
        await(() -> text(refused.getWindow().getDecorView(), R.id.tv_header).length() > 0);
        assertEquals(0, ((TableLayout) refused.findViewById(R.id.table_total_report)).getChildCount());
        // A refused reseller leaves the total empty rather than showing 0.
        assertEquals("", text(refused.getWindow().getDecorView(), R.id.tv_total_amount));
    }

    @Test
    public void bankReportListsThePaymentRequestsAndShowsOnesDetails() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportDailyActivity.class)
                .putExtra("KEY_userKey", login("rahim", "rahim123", "1234").getStringExtra("KEY_userKey"))
                .putExtra("KEY_date", day(0));
        ReportDailyActivity daily = Robolectric.buildActivity(ReportDailyActivity.class, intent).setup().get();
        ((GridView) daily.findViewById(R.id.gridView_report)).performItemClick(null, 6, 6);
        // Cell 6 opens the bank payment list.
        Activity bank = next(daily);
        RecyclerView list = bank.findViewById(R.id.recycler_view_bank_pay);
        await(() -> list.getAdapter().getItemCount() == 2);
        // Lays out the list at 480 × 2000 so both rows get view holders, because
        // findViewHolderForAdapterPosition returns null for rows that are not laid out.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);

        // Position 0 is the newest payment request.
        View newest = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("bKash", text(newest, R.id.tv_short_name));
        assertEquals("1000", text(newest, R.id.tv_amount));
        assertEquals("Pending", text(newest, R.id.tv_status));

        View older = list.findViewHolderForAdapterPosition(1).itemView;
        float x = older.getLeft() + older.getWidth() / 2f, y = older.getTop() + older.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Tapping the older row opens its details dialog.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        View details = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("DBBL", text(details, R.id.tv_acc_number));
        assertEquals("2000", text(details, R.id.tv_amount));
        assertEquals("Complete", text(details, R.id.tv_status));
        assertEquals("Deposit at Motijheel branch", text(details, R.id.tv_details));
        // The server stores payment requests oldest first, so its first one is the older row shown
        // at position 1.
        assertEquals(server.list("payRequests").getJSONObject(0).getString("time"), text(details, R.id.tv_submit));
    }

    @Test
    public void aServiceWithNoLocalTitleTakesNoOtherServicesNameInTheReport() throws Exception {
        dropServices("1");  // SMS is no longer offered, but rahim's requests hold an SMS one
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportDailyActivity.class)
                .putExtra("KEY_userKey", login("rahim", "rahim123", "1234").getStringExtra("KEY_userKey"))
                .putExtra("KEY_date", day(0));
        // Cell 5 is the total report, which also takes the SMS request.
        ReportDailyActivity total = report(Robolectric.buildActivity(ReportDailyActivity.class, intent).setup().get(), 5);
        TableLayout table = total.findViewById(R.id.table_total_report);
        List<String> headers = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            // A header row has Amount in its second cell and the service title in its first.
            if ("Amount".equals(((TextView) row.getChildAt(1)).getText().toString())) {
                headers.add(((TextView) row.getChildAt(0)).getText().toString());
            }
        }
        // The dropped SMS service's header stays empty instead of taking another service's title.
        assertEquals(Arrays.asList("Global", "", "BillPay", "Prepaid Card"), headers);
    }
}
