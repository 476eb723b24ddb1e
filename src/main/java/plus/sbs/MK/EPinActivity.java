package plus.sbs.MK;

import android.support.v7.app.AppCompatActivity;

public class EPinActivity extends AppCompatActivity {}
