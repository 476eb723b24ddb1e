/*
 * Opens the daily report for the whole previous month by writing its first and last day into the
 * intent.
 */
package plus.sbs.MK;

import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ReportLastMonthActivity extends ReportDailyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        // Going to day 1 and then back one day lands on the previous month's last day (28 to 31).
        // Setting day 1 again gives that month's start.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        getIntent().putExtra("KEY_to", simpleDateFormat.format(calendar.getTime()));
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        getIntent().putExtra("KEY_date", simpleDateFormat.format(calendar.getTime()));
        super.onCreate(savedInstanceState);
    }
}
