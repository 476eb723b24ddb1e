/*
 * Opens the daily report for the last 30 days, today included, by writing the start and end dates
 * into the intent.
 */
package plus.sbs.MK;

import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ReportThirtyDayActivity extends ReportDailyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        getIntent().putExtra("KEY_to", simpleDateFormat.format(calendar.getTime()));
        // Subtracting 29 days, not 30, makes the range inclusive: run on day 30 of a month, it
        // starts on day 1.
        calendar.add(Calendar.DAY_OF_MONTH, -29);
        getIntent().putExtra("KEY_date", simpleDateFormat.format(calendar.getTime()));
        super.onCreate(savedInstanceState);
    }
}
