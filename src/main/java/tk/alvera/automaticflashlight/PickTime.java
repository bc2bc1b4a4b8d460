/*
 * Lets the user pick one end of a daily time window, either the start or the end as chosen by the
 * "fromTime" intent extra, and stores it as 12-hour text in the "PREFS" shared preferences.
 * confirmClick formats the picker value, refuses a value equal to the other stored end, saves both
 * ends and opens MainActivity. While the screen is resumed, a connectivity receiver loads the
 * banner ad once Wi-Fi or mobile data is connected, and a missing camera permission sends the user
 * back to MainActivity. onResume registers the receiver and onPause unregisters it, so the two
 * calls must stay paired.
 */
package tk.alvera.automaticflashlight;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class PickTime extends AppCompatActivity {

    /**
     * Held in the same "h:mm AM" form that confirmClick builds, so plain string equality can
     * detect equal ends; empty when nothing has been saved yet.
     */
    private String fromTime;
    private String tillTime;
    /**
     * True when this screen edits the start time and false when it edits the end time.
     */
    private boolean isFromTime;

    private TimePicker timePicker;

    ImageView buttonBgColor;

    private TextView stateTextView;

    private AdView mAdView;
    /**
     * Receives CONNECTIVITY_ACTION broadcasts only between onResume and onPause, and may call
     * LoadAds more than once in a session.
     */
    private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // Counts only a connected Wi-Fi or mobile network, so other network types never load
            // an ad.
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnected() && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI ||
                            (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE));

            if(isConnected) LoadAds();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_time);

        mAdView = findViewById(R.id.adView);

        stateTextView = findViewById(R.id.state);
        // A missing extra means the screen edits the end time.
        isFromTime = getIntent().getBooleanExtra("fromTime",false);
        stateTextView.setText(isFromTime ? "From: ":"Till: ");

        timePicker = findViewById(R.id.timePicker);

        buttonBgColor = findViewById(R.id.buttonBgColor);

        SharedPreferences save = getSharedPreferences("PREFS",MODE_PRIVATE);

        fromTime = save.getString("FromTime","");
        tillTime = save.getString("TillTime","");

        // Shift the label and picker on devices below API 24
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            stateTextView.setY(stateTextView.getY() - 50);
            timePicker.setY(timePicker.getY() + 100);
        }
    }

    private void LoadAds(){
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    public void onResume() {
        super.onResume();
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // The camera is needed for the flash, so without permission the user is sent back to
        // MainActivity, which CLEAR_TOP brings to the front by closing the activities above it.
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(PickTime.this,MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }
    public void onPause() {
        super.onPause();
        unregisterReceiver(networkStateReceiver);
    }

    public void confirmClick(View v) {

        // Converts the 24-hour picker hour to 12-hour form: 0 becomes 12, 13 becomes 1, and 12
        // stays 12.
        int currentHour = (timePicker.getCurrentHour() % 12 == 0)?12:timePicker.getCurrentHour() % 12;
        int currentMinute = timePicker.getCurrentMinute();

        // Pads single-digit minutes, so hour 13 and minute 5 give "1:05 PM", and hour 0 and minute
        // 30 give "12:30 AM".
        String time =  currentHour + ":"+((currentMinute < 10)?"0":"") +
                currentMinute + " " + ((timePicker.getCurrentHour() >= 12)?"PM":"AM");

        // An equal pair would make the window empty, so the method returns with a toast before
        // anything is saved.
        if(isFromTime) {
            if(time.equals(tillTime)){
                Toast.makeText(getApplicationContext(),"Both times can't be equal.", Toast.LENGTH_SHORT).show();
                return;
            }else{
                fromTime = time;
            }
        } else {
            if(time.equals(fromTime)){
                Toast.makeText(getApplicationContext(),"Both times can't be equal.", Toast.LENGTH_SHORT).show();
                return;
            }else{
                tillTime = time;
            }
        }

        // Sets the shared background minute marker to -1 before the new window is saved; Settings
        // does the same when it enables the countdown.
        BackgroundProcess.lastSystemTimeMinute = -1;

        SharedPreferences save = getSharedPreferences("PREFS",MODE_PRIVATE);

        SharedPreferences.Editor edt = save.edit();

        // Both keys are written even though only one changed, because the other keeps the value
        // loaded in onCreate.
        edt.putString("FromTime",fromTime);
        edt.putString("TillTime",tillTime);

        edt.apply();

        startActivity(new Intent(PickTime.this,MainActivity.class));
    }

    /**
     * Closes the screen without saving the picked time.
     */
    public void backButtonClick(View v) {
        finish();
    }

    public void ShareButtonClick(View v) {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT,"Looking for an app that turns on your device's flashlight automatically in the dark? Download Automatic Flashlight: "
                + "https://play.google.com/store/apps/details?id=tk.alvera.automaticflashlight");
        startActivity(Intent.createChooser(shareIntent, "Share link!"));
    }

    public void RateButtonClick(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=tk.alvera.automaticflashlight"));
        startActivity(intent);
    }

    public void AboutButtonClick(View v) {
        final AlertDialog.Builder alert =  new AlertDialog.Builder(this);
        alert.setMessage("Version: " + "1.2").setTitle("About Automatic Flashlight").setPositiveButton("OK",null).create().show();
    }
}
