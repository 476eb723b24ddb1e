package plus.sbs.MK;

import android.support.v7.app.AppCompatActivity;

public class ProfileActivity extends AppCompatActivity {}
