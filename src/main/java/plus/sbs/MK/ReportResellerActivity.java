package plus.sbs.MK;

import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ReportResellerActivity extends ReportDailyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        // KEY_subUserName, the reseller picked in the Reports tab, is already in the intent
        getIntent().putExtra("KEY_date", simpleDateFormat.format(calendar.getTime()));
        super.onCreate(savedInstanceState);
    }
}
