/*
 * Main screen of the automatic flashlight. Tapping the lightning image flips a "SwitchOn" flag in
 * the "PREFS" shared preferences, then starts or stops the BackgroundProcess service. Other
 * buttons toggle a low-battery cutoff, open a settings dialog or a time picker, or unlock the
 * countdown feature after a rewarded video. Every resume re-reads the preferences, rechecks the
 * camera permission and redraws the controls through CheckControlsVisibility. Resume registers a
 * network receiver and a "data_changed" receiver, and onPause unregisters both, so the two must
 * stay paired.
 */
package tk.alvera.automaticflashlight;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.PermissionChecker;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import layout.MyAppWidget;

public class MainActivity extends FragmentActivity implements RewardedVideoAdListener {

  /**
   * Static, so each onCreate reassigns them and every handler shares one preferences object and
   * editor. Each write is followed by apply().
   */
  static SharedPreferences save;
  static SharedPreferences.Editor editor;

  TextView time1;
  TextView time2;
  CheckBox customTime;

  /**
   * Cached camera parameters for TurnOffFlash. They are read from BackgroundProcess.camera only
   * while this is null, and they outlive the activity instance because the field is static.
   */
  static Camera.Parameters parameters;

  /**
   * True between onResume and onPause. MyTileService reads it to decide whether to send the
   * data_changed broadcast.
   */
  static boolean resumed;

  ImageView lightningSwitch;

  /**
   * Recomputed on every Resume and updated by the result for request code 1888. The lightning
   * click toggles the switch only while this is true.
   */
  private boolean hasPermission;

  private RewardedVideoAd rewardedVideoAd;
  /**
   * Set once a rewarded video has loaded and is being shown, and cleared when it closes. While it
   * is true, WatchVideo does not start another load.
   */
  private boolean loadedVideo;

  ImageView batteryButton;

  ImageView settingsButton;
  ImageView fromImageView;
  ImageView tillImageView;

  ImageView clockButton;

  /**
   * Set when the permission dialog returns a denial. The next Resume then skips asking again, and
   * Resume clears the flag after that one skip.
   */
  private boolean deniedPermissionFromRequest;

  private AdView mAdView;

  private InterstitialAd interstitial;
  /**
   * Limits the interstitial to one showing per activity instance, whether it is shown by a toggle
   * or by the delayed network check.
   */
  private boolean showedInterstitial;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    time1 = findViewById(R.id.Time1);
    time2 = findViewById(R.id.Time2);
    customTime = findViewById(R.id.CustomTime);
    lightningSwitch = findViewById(R.id.lightningImageView);
    batteryButton = findViewById(R.id.batteryButton);
    settingsButton = findViewById(R.id.settingsButton);
    fromImageView = findViewById(R.id.fromImageView);
    tillImageView = findViewById(R.id.tillImageView);
    clockButton = findViewById(R.id.clockButton);
    mAdView = findViewById(R.id.adView);
    // LoadAds uses mAdView, so it must come after the findViewById calls.
    LoadAds();

    save = getSharedPreferences("PREFS", MODE_PRIVATE);
    editor = save.edit();

    // If BackgroundProcess.save is still null while SwitchOn is stored as true, the stored flag is
    // cleared so the switch starts out off.
    if (BackgroundProcess.save == null && save.getBoolean("SwitchOn", false)) {
      editor.putBoolean("SwitchOn", false);
      editor.apply();

      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplication());
      int appWidgetIds[] = appWidgetManager.getAppWidgetIds(new ComponentName(getApplication(), MyAppWidget.class));
      // Widgets are refreshed only when at least one is placed, by calling onUpdate directly with
      // their ids.
      if (appWidgetIds.length > 0) {
        new MyAppWidget().onUpdate(this, AppWidgetManager.getInstance(this), appWidgetIds);
      }
    }

    // Toggle only attaches the click listener. The switch image and controls are drawn later in
    // onResume.
    Toggle();
  }

  @Override
  public void onRewardedVideoAdLoaded() {
    try {
      // isLoaded is checked before show. A NullPointerException from the ad object is caught and
      // ignored, which leaves loadedVideo false.
      if (rewardedVideoAd.isLoaded()) {
        loadedVideo = true;
        rewardedVideoAd.show();
      }
    } catch (NullPointerException e) { }
  }

  @Override
  public void onRewardedVideoAdOpened() {
  }

  @Override
  public void onRewardedVideoStarted() {
  }

  @Override
  public void onRewardedVideoAdClosed() {
    loadedVideo = false;
  }

  @Override
  public void onRewarded(RewardItem reward) {
    // Storing GotReward opens the settings path in clockButtonClick, and loadPreferences shows the
    // unlocked clock icon from it on every later resume.
    editor.putBoolean("GotReward", true);
    editor.apply();

    clockButton.setImageResource(R.drawable.clock_button);
    Toast.makeText(getApplicationContext(), "Congratulations, you've unlocked the 'Countdown' feature!", Toast.LENGTH_LONG).show();
  }

  @Override
  public void onRewardedVideoAdLeftApplication() {
  }

  @Override
  public void onRewardedVideoAdFailedToLoad(int errorCode) {
  }

  private void WatchVideo() {
    // Loads only when no video is pending and the reward has not yet been earned. The load runs
    // asynchronously, and onRewardedVideoAdLoaded shows the video once it is ready.
    if (!loadedVideo && !save.getBoolean("GotReward", false)) {
      Toast.makeText(getApplicationContext(), "Loading video...", Toast.LENGTH_SHORT).show();
      rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
      rewardedVideoAd.setRewardedVideoAdListener(this);
      rewardedVideoAd.loadAd("ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build());
    }
  }

  /**
   * The banner and the interstitial share one request object. This runs from onCreate and again
   * each time networkStateReceiver sees a connected Wi-Fi or mobile network.
   */
  private void LoadAds() {
    // Setup banner.
    AdRequest bannerAdRequest = new AdRequest.Builder().build();
    mAdView.loadAd(bannerAdRequest);

    // Setup interstitial.
    interstitial = new InterstitialAd(this);
    interstitial.setAdUnitId(getString(R.string.admob_interstitial_id));
    interstitial.loadAd(bannerAdRequest);
  }

  public void batteryButtonClick(View v) {
    //Invert the state of the checkbox (checked/unchecked)
    boolean newState = !save.getBoolean("BatteryCheckboxChecked", false);
    editor.putBoolean("BatteryCheckboxChecked", newState);
    editor.apply();

    Toast.makeText(getApplicationContext(), "Disable if battery below 20%: " + (newState ? "ON" : "OFF"), Toast.LENGTH_SHORT).show();
    batteryButton.setImageResource(newState ? R.drawable.battery_green : R.drawable.battery_red);

    // The notification is updated only while the automatic switch is on. latestNotification
    // records which text was posted last (0 for Disabled, 1 for On), so the same text is not
    // posted twice.
    if (save.getBoolean("SwitchOn", false)) {
      NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      // Example: the option has just been enabled and batteryLevel is 15, so the flash turns off
      // and "Disabled" replaces notification id 1. With batteryLevel 45, "On" is posted instead,
      // unless it is already showing.
      if (newState && BackgroundProcess.batteryLevel < 20) {
        TurnOffFlash();
        if (BackgroundProcess.latestNotification != 0) {
          BackgroundProcess.latestNotification = 0;
          notificationManager.notify(1, getServiceNotification("Disabled", "Battery level is below 20%"));
        }
      } else if (BackgroundProcess.latestNotification != 1) {
        BackgroundProcess.latestNotification = 1;
        notificationManager.notify(1, getServiceNotification("On", "Automatic Flashlight has been activated."));
      }
    }
  }

  @SuppressWarnings("deprecation")
  private Notification getServiceNotification(String title, String message) {
    Intent intent1 = new Intent(this, MainActivity.class);
    Intent intent2 = new Intent(this, BackgroundProcess.class);
    intent2.putExtra("FlashOff", true);

    // Build a special notification for Oreo and above.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      return getNotification_O(title, message);
    } else {
      return new Notification.Builder(this)
              .setContentIntent(PendingIntent.getActivity(this, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT))
              .setSmallIcon(R.mipmap.ic_launcher).setContentTitle("Automatic Flashlight " + title)
              .setContentText(message).setOngoing(true).setPriority(Notification.PRIORITY_DEFAULT)
              .addAction(R.mipmap.close_button, "TURN OFF", PendingIntent.getService(this, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT))
              .build();
    }
  }

  @TargetApi(Build.VERSION_CODES.O)
  private Notification getNotification_O(String title, String message) {
    // Return null if not Oreo and above.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return null;
    }

    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    Intent intent1 = new Intent(this, MainActivity.class);
    Intent intent2 = new Intent(this, BackgroundProcess.class);
    intent2.putExtra("FlashOff", true);

    String channelId = "AutomaticFlashlightNotificationID";
    CharSequence channelName = "AutomaticFlashlightNotification";
    int importance = NotificationManager.IMPORTANCE_LOW;
    NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
    notificationChannel.canShowBadge();
    notificationChannel.setShowBadge(true);
    notificationManager.createNotificationChannel(notificationChannel);

    Notification.Action action = new Notification.Action.Builder(Icon.createWithResource(this, R.mipmap.ic_launcher), "TURN OFF", PendingIntent.getService(this, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT)).build();
    return new Notification.Builder(this, channelId)
            .setContentIntent(PendingIntent.getActivity(this, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT))
            .setSmallIcon(R.mipmap.ic_launcher).setContentTitle("Automatic Flashlight " + title)
            .setContentText(message).setOngoing(true).addAction(action).build();
  }

  /**
   * The same Settings dialog and tag are used by clockButtonClick, which passes false for
   * LightSensitivity instead of true.
   */
  public void settingsButtonClick(View v) {
    //Preferneces are change in onResume via loadPreferences()
    Settings settingsDialog = new Settings();
    Bundle args = new Bundle();
    args.putBoolean("LightSensitivity", true);
    settingsDialog.setArguments(args);
    settingsDialog.show(getSupportFragmentManager(), "myDialog");
  }

  /**
   * Copies the stored values into the views. Any exception is caught and ignored, so Resume still
   * goes on to the permission and switch checks.
   */
  private void loadPreferences() {
    try {
      batteryButton.setImageResource(save.getBoolean("BatteryCheckboxChecked", false) ? R.drawable.battery_green : R.drawable.battery_red);
      customTime.setChecked(save.getBoolean("CustomTimeChecked", false));
      time1.setText("From: " + save.getString("FromTime", ""));
      time2.setText("Till: " + save.getString("TillTime", ""));
      clockButton.setImageResource(save.getBoolean("GotReward", false) ? R.drawable.clock_button : R.drawable.clock_locked);
    } catch (Exception e) {
    }
  }

  @SuppressWarnings("deprecation")
  private void displayInterstitial() {
    // If the ad has not finished loading, nothing happens and showedInterstitial stays false, so a
    // later toggle or network event can try again.
    if (interstitial.isLoaded()) {
      showedInterstitial = true;
      interstitial.show();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    //Initial camera request code.
    if (requestCode == 1888) {
      // Granted only when a result exists and its first entry, for CAMERA (the only permission
      // requested), is granted. An empty result array, as returned for a cancelled request, counts
      // as denied.
      hasPermission = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

    // For any other request code, hasPermission keeps its earlier value, and this branch still
    // runs when that value is false.
    if (!hasPermission) {
      deniedPermissionFromRequest = true;
      if (save.getBoolean("SwitchOn", false)) {
        //Reset since permission could of been lost.
        editor.putBoolean("SwitchOn", false);
        editor.apply();
      }
      Toast.makeText(getApplicationContext(), "Camera permission is required.", Toast.LENGTH_SHORT).show();
    }
  }

  private void Toggle() {
    findViewById(R.id.lightningImageView).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // This check comes first, so a device without a flash never reaches the permission
        // request.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
          Toast.makeText(getApplicationContext(), "The device in use does not have a flashlight.", Toast.LENGTH_SHORT).show();
          return;
        }

        if (hasPermission) {
          //True if is switched off, false is is switched on.
          boolean newState = !save.getBoolean("SwitchOn", false);

          editor.putBoolean("SwitchOn", newState);
          editor.apply();
          // showToast=true marks a tap by the user. It shows the ON/OFF toast and may display the
          // interstitial.
          CheckControlsVisibility(newState, true);
        } else { //Request camera permission.
          requestCameraPermission();
        }
      }
    });
  }

  //Request camera permission.
  private void requestCameraPermission() {
    // 1888 must match the code checked in onRequestPermissionsResult.
    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, 1888);
  }

  /**
   * Applies the state to the views and the service. On shows the time controls and starts
   * BackgroundProcess; off hides them and stops it. Resume calls this with showToast false, so
   * every resume also issues startService or stopService to match the stored flag.
   */
  private void CheckControlsVisibility(boolean state, boolean showToast) {
    if (state) { //If is switched on.
      time1.setVisibility(View.VISIBLE);
      time2.setVisibility(View.VISIBLE);
      fromImageView.setVisibility(View.VISIBLE);
      tillImageView.setVisibility(View.VISIBLE);
      customTime.setVisibility(View.VISIBLE);

      lightningSwitch.setImageResource(R.drawable.flashlight_on);
      if (showToast) {
        // A toggle from this screen clears startedFromTile, so removing the tile afterwards no
        // longer switches the flashlight off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && MyTileService.tile != null) {
          MyTileService.startedFromTile = false;
        }
        Toast.makeText(getApplicationContext(), "Automatic Flashlight: ON", Toast.LENGTH_SHORT).show();
      }

      //Start service.
      startService(new Intent(this, BackgroundProcess.class));
    } else { // If is switched off.
      // INVISIBLE rather than GONE keeps the other views in the same layout positions.
      customTime.setVisibility(View.INVISIBLE);
      time1.setVisibility(View.INVISIBLE);
      time2.setVisibility(View.INVISIBLE);
      fromImageView.setVisibility(View.INVISIBLE);
      tillImageView.setVisibility(View.INVISIBLE);

      lightningSwitch.setImageResource(R.drawable.flashlight_off);
      if (showToast) {
        Toast.makeText(getApplicationContext(), "Automatic Flashlight: OFF", Toast.LENGTH_SHORT).show();
      }

      //Stop service.
      stopService(new Intent(this, BackgroundProcess.class));
    }

    //Show interstitial if requested from button.
    if (showToast && !showedInterstitial) {
      displayInterstitial();
    }
  }

  public void clockButtonClick(View v) {
    //Check it the 'countdown' reward has been unlocked.
    if (save.getBoolean("GotReward", false)) {
      //Preferneces are change in onResume via loadPreferences()
      Settings settingsDialog = new Settings();
      Bundle args = new Bundle();
      args.putBoolean("LightSensitivity", false);
      settingsDialog.setArguments(args);
      settingsDialog.show(getSupportFragmentManager(), "myDialog");
    } else {
      // setCancelable(false) stops the back key from dismissing the dialog, so only Yes (which
      // calls WatchVideo) or No closes it.
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage("Would you like to unlock the 'Countdown' feature by watching a video?\nNote: Video loading may take a while depending on your connection speed.")
              .setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          WatchVideo();
        }
      }).setNegativeButton("No", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
        }
      });
      AlertDialog alert = builder.create();
      alert.setTitle("Unlock 'Countdown' Feature");
      alert.show();
    }
  }

  /**
   * onClick runs after the checkbox has toggled, so isChecked is the new value. Unchecking cancels
   * a running range timer unless the countdown timer is the one running. Checking sets
   * lastSystemTimeMinute to -1 so the service checks the range again. timeIsRight is set to true
   * in both cases before the choice is saved.
   */
  public void CustomTimeClick(View v) {
    //Handle given range timer settings.
    if (!customTime.isChecked() && !BackgroundProcess.runCountDownTimer && BackgroundProcess.timerRunning) {
      BackgroundProcess.timerRunning = false;
      BackgroundProcess.timer.cancel();
      BackgroundProcess.timer = null;
    }

    //Require the service to check whether current time is between range of from and till.
    if (customTime.isChecked()) { //If checked, reset service variables.
      BackgroundProcess.lastSystemTimeMinute = -1;
    }
    BackgroundProcess.timeIsRight = true;

    editor.putBoolean("CustomTimeChecked", customTime.isChecked());
    editor.apply();
  }

  public void Time1(View v) { //From Time.
    selectTime(true);
  }

  public void Time2(View v) { //Till Time.
    selectTime(false);
  }

  /**
   * Passes fromTime to PickTime, true for the From time and false for Till. The displayed times
   * are read back from preferences when this activity resumes.
   */
  public void selectTime(boolean fromTime) {
    Intent intent = new Intent(this, PickTime.class);
    intent.putExtra("fromTime", fromTime);
    startActivity(intent);
  }

  @Override
  public void onResume() {
    super.onResume();
    Resume();
  }

  /**
   * Called from onResume and from dataChangeReceiver. It registers the two receivers that onPause
   * unregisters, so each call must be matched by exactly one unregister of each.
   */
  private void Resume() {
    resumed = true;

    //Used to check if a network has been connected, so that Google Ads can be loaded.
    registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    //Listener used to update the values of the user interface.
    LocalBroadcastManager.getInstance(this).registerReceiver(dataChangeReceiver, new IntentFilter("data_changed"));
    // Rechecked on each resume, because the permission can be revoked in system settings while the
    // activity is in the background.
    hasPermission = PermissionChecker.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PermissionChecker.PERMISSION_GRANTED;

    loadPreferences();

    if (hasPermission) {
      //Recheck the state of the switch.
      if (BackgroundProcess.save == null && save.getBoolean("SwitchOn", false)) {
        editor.putBoolean("SwitchOn", false);
        editor.apply();
      }
      CheckControlsVisibility(save.getBoolean("SwitchOn", false), false);
    } else {
      // Without permission, the stored switch is forced off, and CheckControlsVisibility(false)
      // stops the service.
      if (save.getBoolean("SwitchOn", false)) {
        editor.putBoolean("SwitchOn", false);
        editor.apply();
      }
      CheckControlsVisibility(false, false);

      // Example: the user denies the request, and onRequestPermissionsResult sets the flag. The
      // next Resume skips asking and clears the flag, so the resume after that asks again.
      if (!deniedPermissionFromRequest) {
        requestCameraPermission();
      }
      deniedPermissionFromRequest = false;
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    resumed = false;

    unregisterReceiver(networkStateReceiver);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(dataChangeReceiver);
  }

  /**
   * Acts only when BackgroundProcess reports the flash lit and the camera permission is held. It
   * works on the service's camera directly; any exception is ignored, and flashLightOn then stays
   * true.
   */
  private void TurnOffFlash() {
    if (!BackgroundProcess.flashLightOn || !hasPermission) {
      return;
    }
    try {
      if (parameters == null) {
        parameters = BackgroundProcess.camera.getParameters();
      }

      parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
      BackgroundProcess.camera.setParameters(parameters);
      BackgroundProcess.camera.stopPreview();

      BackgroundProcess.flashLightOn = false;
    } catch (Exception ignored) {
    }
  }

  /**
   * Reacts to a local "data_changed" broadcast, such as one sent by MyTileService, by redrawing
   * the screen from the newly stored state.
   */
  private BroadcastReceiver dataChangeReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Resume registers both receivers again, so the current registrations are dropped first.
      unregisterReceiver(networkStateReceiver);
      LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(this);
      Resume();
    }
  };

  /**
   * When a Wi-Fi or mobile network is connected, both ads are reloaded. After 5000 ms the
   * interstitial is shown once, but only if the switch is on and the ad has loaded by then.
   */
  private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeNetwork = conn.getActiveNetworkInfo();
      if (activeNetwork != null && activeNetwork.isConnected() && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)) {
        LoadAds();
        // The Handler is bound to the thread that delivers this broadcast, which is the main
        // thread for a receiver registered without a handler, so run executes there.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            if (!showedInterstitial && save.getBoolean("SwitchOn", false) && interstitial.isLoaded()) {
              showedInterstitial = true;
              interstitial.show();
            }
          }
        }, 5000);
      }
    }
  };
}
