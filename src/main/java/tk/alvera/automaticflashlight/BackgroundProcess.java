/*
 * Keeps the camera torch lit automatically while the phone is uncovered and in the dark, as a
 * started foreground service. Proximity and light listeners feed shared static state
 * (ProximitySensorClose, luminosity) and call TurnOnFlash or TurnOffFlash. A one-second Timer,
 * whose ticks are posted to a Handler, drives the optional countdown and the optional From/Till
 * time window. A battery receiver blocks the torch below a level of 20 and swaps the notification
 * text. Settings are read from the "PREFS" preferences held in the static save field, which
 * onCreate assigns and every callback reads.
 */
package tk.alvera.automaticflashlight;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.PermissionChecker;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import layout.MyAppWidget;

import static android.service.quicksettings.Tile.STATE_ACTIVE;
import static android.service.quicksettings.Tile.STATE_INACTIVE;

/*
This Service runs in the background from the moment it is started until it is stopped.
All Settings and the flashlight itself are handled here and triggered by the sensor events.
*/

public class BackgroundProcess extends Service {

    /**
     * This stays null until onCreate passes its permission and flash checks. The widget treats
     * null as the service not having run in this process.
     */
    public static SharedPreferences save;

    /**
     * The camera is opened lazily: the first TurnOnFlash finds parameters null, and its catch
     * block opens the camera. onDestroy releases it.
     */
    static Camera camera;
    static Camera.Parameters parameters;
    static boolean flashLightOn;
    /**
     * Set true when the countdown reaches zero. While runCountDownTimer is also set, TurnOnFlash
     * then refuses to light until LoadCountDownTime resets the flag, which the listeners do when
     * the phone is covered or the room is bright.
     */
    static boolean flashOffByCountDownTimer;
    /**
     * False when the time window excludes the current time. Both listeners then ignore events, and
     * only CheckSystemTime can set it back.
     */
    static boolean timeIsRight = true;

    static float luminosity;
    static boolean ProximitySensorClose;
    private SensorEventListener proximityListener;
    private SensorEventListener lightListener;

    /**
     * Counts dark readings since the torch last went off and is shared by both listeners. The
     * first two are skipped, so the torch reacts from the third on.
     */
    private int count;

    static boolean runCountDownTimer;
    static boolean timerRunning;
    /**
     * Holds the minute that CheckSystemTime last evaluated; -1 forces the next tick to evaluate
     * again.
     */
    static int lastSystemTimeMinute = -1;
    static Timer timer;
    /**
     * Seconds of countdown left, lowered by one on each timer tick while the torch is lit.
     */
    static int time;

    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // ACTION_BATTERY_CHANGED is sticky, so registering in onCreate delivers the current
            // level right away. The raw level is compared with 20 directly.
            batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

            if (!save.getBoolean("SwitchOn", false)) //nothing to do while the switch is off
                return;

            //updates the notification and turns off the flashlight when the battery is low
            NotificationManager notificationManager = (NotificationManager) getSystemService(BackgroundProcess.NOTIFICATION_SERVICE);

            if (save.getBoolean("BatteryCheckboxChecked", false) && batteryLevel < 20) {
                // latestNotification remembers which text is shown (0 disabled, 1 on, -1 after
                // onDestroy). Notification id 1, the foreground one, is therefore replaced only
                // when that state changes.
                if (latestNotification != 0) {
                    latestNotification = 0;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                        notificationManager.notify(1, getServiceNotification("Disabled", "Battery level is below 20%"));
                    else
                        notificationManager.notify(1, getNotification_O("Disabled", "Battery level is below 20%"));
                }
            }
            else {
                if (latestNotification != 1) {
                    latestNotification = 1;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                        notificationManager.notify(1, getServiceNotification("On", "Automatic Flashlight has been activated."));
                    else
                        notificationManager.notify(1, getNotification_O("On", "Automatic Flashlight has been activated."));
                }
            }

            if (save.getBoolean("BatteryCheckboxChecked", false) && batteryLevel < 20)
                TurnOffFlash();
        }
    };
    static int batteryLevel;


    @Override
    public void onCreate() { //called only once, when the service is first started
        super.onCreate();

        // Without camera permission or a flash, the service asks to stop itself and returns before
        // save is assigned or the battery receiver is registered.
        if (PermissionChecker.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            stopService(new Intent(this, BackgroundProcess.class));
            return;
        }

        ProximitySensor();
        LightSensor();

        save = getSharedPreferences("PREFS", MODE_PRIVATE);

        // Loads the countdown length and sets both countdown flags before the timer can use them.
        time = LoadCountDownTime();
        UpdateTile(STATE_ACTIVE);
        UpdateWidget();
        // Id 1 is reused by the battery receiver's notify calls, which replace this notification
        // in place.
        startForeground(1, getServiceNotification("On", "Automatic Flashlight has been activated."));
        registerReceiver(mBatInfoReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    private void UpdateWidget() {
        // Redraws every placed widget through a fresh provider instance. The widget reads the
        // stored switch flag, not this service's fields.
        int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), MyAppWidget.class));
        if (ids.length == 0)
            return;
        new MyAppWidget().onUpdate(this, AppWidgetManager.getInstance(this), ids);
    }

    static int latestNotification = -1;

    private Notification getServiceNotification(String status, String text) {

        // Tapping the notification opens MainActivity. The TURN OFF action starts this service
        // again with the FlashOff extra, which onStartCommand handles.
        Intent intent = new Intent(this, MainActivity.class);
        Intent intent2 = new Intent(this, BackgroundProcess.class);
        intent2.putExtra("FlashOff", true);

        // Before Android O a plain builder is used. From O on a channel is needed, so the work
        // moves to getNotification_O.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return new Notification.Builder(this).setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Automatic Flashlight " + status)
                    .setContentText(text)
                    .setOngoing(true)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .addAction(R.mipmap.close_button, "TURN OFF", PendingIntent.getService(this, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT))
                    .build();
        } else {
            return getNotification_O(status, text);
        }
    }


    private Notification getNotification_O(String status, String text) {

        // Channels exist only from O on, so older versions get null here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return null;

        NotificationManager notifManager=
                (NotificationManager) getSystemService(BackgroundProcess.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, MainActivity.class);
        Intent intent2 = new Intent(this, BackgroundProcess.class);
        intent2.putExtra("FlashOff", true);

        int importance = NotificationManager.IMPORTANCE_LOW;

        // The channel is created on every call, right before the builder below names its id.
        NotificationChannel mChannel = new NotificationChannel(
                "AutomaticFlashlightNotificationID", "AutomaticFlashlightNotification", importance);

        mChannel.canShowBadge();
        mChannel.setShowBadge(true);
        notifManager.createNotificationChannel(mChannel);

        Notification.Action action = new Notification.Action.Builder(Icon.createWithResource(this, R.mipmap.ic_launcher), "TURN OFF", PendingIntent.getService(this, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT)).build();
        return new Notification.Builder(this, "AutomaticFlashlightNotificationID").setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Automatic Flashlight " + status)
                .setContentText(text).setOngoing(true).addAction(action)
                .build();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) { //runs each time the service is started

        final Context context = getApplicationContext();

        // Without camera permission the start request is ignored.
        if (PermissionChecker.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            return super.onStartCommand(intent, flags, startId);

        // The FlashOff extra is set by the notification's TURN OFF action. The null check covers
        // starts that carry no intent.
        if (intent != null && intent.getBooleanExtra("FlashOff", false)) {

            SharedPreferences.Editor data = save.edit();
            data.putBoolean("SwitchOn", false);
            data.apply();
            // MainActivity is signalled through the local "data_changed" broadcast only while its
            // resumed flag is set.
            if (MainActivity.resumed) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("data_changed"));
            }
            Toast.makeText(context, "Automatic Flashlight: OFF", Toast.LENGTH_SHORT).show();
            // The received intent names this service, so stopping with it ends the service.
            // onDestroy then releases the camera and redraws the tile and widgets.
            stopService(intent);
        }

        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        UpdateTile(STATE_INACTIVE);
        UpdateWidget();

        // These statics outlive the service object, so the next start begins from the values set
        // here.
        latestNotification = -1;
        flashLightOn = false;
        if (timerRunning) {
            timerRunning = false;
            timer.cancel();
            timer = null;
        }
        if (camera != null) {
            camera.release();
            camera = null;
        }
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensorManager.unregisterListener(proximityListener);
        sensorManager.unregisterListener(lightListener);
        try {
            unregisterReceiver(mBatInfoReceiver);
        } catch (IllegalArgumentException e) { // not registered when onCreate returned early
        }
    }

    private void UpdateTile(int state) {
        //change tile state
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && MyTileService.tile != null) {
            MyTileService.tile.setState(state);
            MyTileService.tile.updateTile();
        }
    }

    public static int LoadCountDownTime() {

        // For example, a stored 2 gives 180 seconds, clears flashOffByCountDownTimer and sets
        // runCountDownTimer. The default 5 gives 0, meaning no countdown, which sets only
        // flashOffByCountDownTimer.
        int t = save.getInt("CountDownTimer", 5);
        //0 = 30 Sec | 1 = 1 Min | 2 = 3 Min | 3 = 5 Min | 4 = 10 Min | otherwise = Never
        switch (t) {
            case 0: t = 30; break;
            case 1: t = 60; break;
            case 2: t = 180; break;
            case 3: t = 300; break;
            case 4: t = 600; break;
            default: t = 0; break;
        }
        flashOffByCountDownTimer = t == 0 ? true : false;
        runCountDownTimer = t == 0 ? false : true;
        return t;
    }

    private void ProximitySensor() { //run continuously each time there is a change in proximity
        final SensorManager mySensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        final Sensor proximitySensor = mySensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        if (proximitySensor == null) {
            Toast.makeText(getApplicationContext(), "Device is missing proximity sensor", Toast.LENGTH_SHORT).show();
            stopService(new Intent(this, BackgroundProcess.class));
            return;
        }

        // The requested sampling period is 2,000,000 microseconds, about two seconds.
        mySensorManager.registerListener(proximityListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                //exit if the time window or the battery setting does not allow the flashlight

                if (!timeIsRight)
                    return;

                // With battery saving on and the level under 20, events are ignored. Otherwise a
                // reading under the sensor's maximum range counts as covered, for example 0
                // against a range of 5.
                if (save.getBoolean("BatteryCheckboxChecked", false) && batteryLevel < 20)
                    return;
                //control cellphone functions
                ProximitySensorClose = event.values[0] < proximitySensor.getMaximumRange();

                // Covered, or brighter than the LightSensitivity threshold: cancel the timer,
                // restore the full countdown and its flags, force the time window to be rechecked,
                // then switch the torch off.
                if (ProximitySensorClose || luminosity > save.getInt("LightSensitivity", 1)) {
                    StopTimer();
                    time = LoadCountDownTime();
                    if (save.getBoolean("CustomTimeChecked", false))
                        lastSystemTimeMinute = -1;
                    TurnOffFlash();
                }
                else {
                    // Dark and uncovered: the first two such events only count up, and count
                    // returns to 0 each time TurnOffFlash succeeds.
                    if (count < 2) {
                        count++;
                        return;
                    }
                    // Without a time window the torch is lit directly. With one, the timer's
                    // CheckSystemTime decides when to light. With a countdown set the timer also
                    // drives CountDownTimer, and timerRunning keeps a second startTimer call from
                    // scheduling twice.
                    if (runCountDownTimer)
                        startTimer();
                    if (!save.getBoolean("CustomTimeChecked", false))
                        TurnOnFlash();
                    else
                        startTimer();
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        }, proximitySensor, 2000000);
    }

    private void CountDownTimer() {
        if (!flashLightOn)
            return;
        // Only lit seconds are counted. With the 30-second setting the torch goes off after 30
        // ticks spent lit.
        time--;

        if (time <= 0) {
            flashOffByCountDownTimer = true; //prove to TurnOnFlash() that the only reason that the torch goes off is the CountDownTime.
            TurnOffFlash();
        }
    }

    /**
     * Runs every tick but does the work once per minute. Stored times look like "7:05 PM", and PM
     * adds 12, so that gives hours 19, minutes 5; "12:05 AM" gives hour 0 and "12:05 PM" hour 12.
     */
    private void CheckSystemTime() {

        // Unless both bounds are stored there is no window, so any time is accepted.
        if (save.getString("FromTime", "") == "" || save.getString("TillTime", "") == "") {
            timeIsRight = true;
            return;
        }

        // getSystemTime gives unpadded hours 0 to 11, such as "7:5 PM", which parses to hour 7 and
        // minute 5.
        String[] splt1 = getSystemTime().split(":"); // splt[0] HOURS and splt[1] contains the MINUTES
        String[] splt2 = splt1[1].split(" "); //separate minutes from am/pm MINUTES = splt2[0] am/pm = splt2[1]
        int SystemHours = Integer.parseInt(splt1[0]);
        int SystemMinutes = Integer.parseInt(splt2[0]);

        // In the same minute as the last check there is nothing to do until the minute changes or
        // the cache is reset to -1.
        if (SystemMinutes == lastSystemTimeMinute) {
            return;
        }
        else {
            lastSystemTimeMinute = SystemMinutes;
        }

        if (splt2[1].equals("PM")) {
            SystemHours += 12; //in 24 hour mode
        }

        String FromTime = save.getString("FromTime", "");
        String TillTime = save.getString("TillTime", "");

        String[] temp = FromTime.split(":"); // hours and minutes
        int FromHours = Integer.parseInt(temp[0]) % 12; // 12 AM is hour 0, 12 PM hour 12
        String[] temp1 = temp[1].split(" "); // temp1[0] contains minutes FromTime and am/pm contains temp1[1]
        int FromMinutes = Integer.parseInt(temp1[0]);
        if (temp1[1].equals("PM")) {
            FromHours += 12; //in 24 hour mode
        }

        temp = TillTime.split(":");
        int TillHours = Integer.parseInt(temp[0]) % 12; // 12 AM is hour 0, 12 PM hour 12
        temp1 = temp[1].split(" "); // temp1[0] contains minutes TillTime and am/pm contains temp1[1]
        int TillMinutes = Integer.parseInt(temp1[0]);
        if (temp1[1].equals("PM")) {
            TillHours += 12; //in 24 hour mode
        }

        // Hours strictly between the bounds are inside; when From is later than Till the window
        // passes midnight, and hours after From or before Till are inside. On a boundary hour the
        // minutes decide, with From inclusive and Till exclusive. With 18:30 to 20:15, 19:00 is
        // inside, while 18:29 and 20:15 are outside.
        boolean overnight = FromHours * 60 + FromMinutes > TillHours * 60 + TillMinutes;
        // Overnight example: 10:00 PM to 6:00 AM gives From 22 and Till 6, so 23:00 and 3:00 are
        // inside and 12:00 is outside.
        if (overnight ? SystemHours > FromHours || SystemHours < TillHours : SystemHours > FromHours && SystemHours < TillHours) { //time is good
            timeIsRight = true;
            TurnOnFlash();
        }
        else if (SystemHours == FromHours && SystemHours == TillHours) {
            // Example: with 7:10 PM to 7:50 PM both hours are 19, and 19:30 is inside. Overnight,
            // 7:50 PM to 7:10 PM keeps 19:55 and 19:05 and leaves out 19:30.
            if (overnight ? SystemMinutes >= FromMinutes || SystemMinutes < TillMinutes : SystemMinutes >= FromMinutes && SystemMinutes < TillMinutes) {//time is good
                timeIsRight = true;
                TurnOnFlash();
            }
            else {
                timeIsRight = false;
                TurnOffFlash();
            }
        }
        else if (SystemHours == FromHours && SystemHours != TillHours) {
            if (SystemMinutes >= FromMinutes) { //time is good
                timeIsRight = true;
                TurnOnFlash();
            }
            else {
                timeIsRight = false;
                TurnOffFlash();
            }
        }
        else if (SystemHours == TillHours && SystemHours != FromHours) {
            if (SystemMinutes < TillMinutes) { //in good time
                timeIsRight = true;
                TurnOnFlash();
            }
            else {
                timeIsRight = false;
                TurnOffFlash();
            }
        }
        else {
            timeIsRight = false;
            TurnOffFlash();
        }
        // Turning off a lit torch stops the timer, and the sensors wait for timeIsRight, so the
        // timer is started again to check for the next window.
        if (!timeIsRight)
            startTimer();
    }

    private void LightSensor() { //run continuously each time there is a change in lightness
        final SensorManager mySensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor LightSensor = mySensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (LightSensor == null) {
            Toast.makeText(getApplicationContext(), "Device is missing light sensor", Toast.LENGTH_SHORT).show();
            stopService(new Intent(this, BackgroundProcess.class));
            return;
        }

        // The same logic as the proximity listener follows, with luminosity updated first and
        // events at the normal rate.
        mySensorManager.registerListener(lightListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {

                //exit if the time window or the battery setting does not allow the flashlight

                if (!timeIsRight)
                    return;

                if (save.getBoolean("BatteryCheckboxChecked", false) && batteryLevel < 20)
                    return;

                //get the lightness
                if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
                    // The stored lux value is also read by the proximity listener and TurnOnFlash.
                    luminosity = event.values[0];
                }
                else return;

                //control cellphone functions
                if (ProximitySensorClose || luminosity > save.getInt("LightSensitivity", 1)) {
                    StopTimer();
                    time = LoadCountDownTime();
                    if (save.getBoolean("CustomTimeChecked", false))
                        lastSystemTimeMinute = -1;
                    TurnOffFlash();
                }
                else {
                    if (count < 2) {
                        count++;
                        return;
                    }
                    if (runCountDownTimer)
                        startTimer();
                    if (!save.getBoolean("CustomTimeChecked", false))
                        TurnOnFlash();
                    else
                        startTimer();
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int i) {

            }
        }, LightSensor, SensorManager.SENSOR_DELAY_NORMAL);

    }

    private void startTimer() {

        // With no window stored the torch is lit at once. The timer is then only needed when a
        // countdown is set.
        if (save.getString("FromTime", "") == "" || save.getString("TillTime", "") == "") {
            TurnOnFlash();
            if (!runCountDownTimer)
                return;
        }

        // timerRunning keeps a second call from scheduling another task on the same Timer.
        if (timerRunning)
            return;

        timerRunning = true;
        // A cancelled Timer cannot schedule again, which is why StopTimer drops it and a new one
        // is made here.
        if (timer == null) timer = new Timer();
        // The Handler is bound to the thread calling startTimer. Each tick's work therefore runs
        // on that thread instead of the Timer thread.
        final Handler handler = new Handler();

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (runCountDownTimer)
                            CountDownTimer();
                        if (save.getBoolean("CustomTimeChecked", false))
                            CheckSystemTime();
                    }
                });
            }
        };
        // The first tick runs at once, then one every 1000 ms.
        timer.schedule(timerTask, 0, 1000);
    }

    private String getSystemTime() {
        Calendar mcurrentTime = Calendar.getInstance();
        // Calendar.HOUR runs from 0 to 11, so 12:05 PM gives "0:5 PM" and CheckSystemTime adds 12
        // to reach hour 12.
        int hour = mcurrentTime.get(Calendar.HOUR);
        int minute = mcurrentTime.get(Calendar.MINUTE);
        int m = mcurrentTime.get(Calendar.AM_PM);
        return hour + ":" + minute + " " + (m == Calendar.AM ? "AM" : "PM");
    }

    private void TurnOnFlash() {

        // After the permission check, an expired countdown blocks lighting while a countdown is
        // set. With no countdown, the leftover flag from LoadCountDownTime is just cleared.
        if (PermissionChecker.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            return;

        //reasons not to turn on the torch
        if (flashOffByCountDownTimer)
            if (runCountDownTimer) return;
            else flashOffByCountDownTimer = false;

        // This test blocks only when battery saving is on, the torch is off and the level is under
        // 20. Inside it, covered or bright conditions lead to the reset-and-off branch instead.
        if (flashLightOn || !save.getBoolean("BatteryCheckboxChecked", false) || batteryLevel >= 20) {
            //control cellphone functions
            if (!ProximitySensorClose && !(luminosity > save.getInt("LightSensitivity", 1))) {
                if (!flashLightOn && save.getBoolean("SwitchOn", false)) { //turn on if it isnt on and if power button is on
                    flashLightOn = true;
                    // On the first call camera and parameters are null, so the try throws and the
                    // catch opens the camera. An exception there reaches the caller.
                    try {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(parameters);
                        camera.startPreview();
                    }
                    catch (Exception e) {
                        camera = Camera.open();
                        parameters = camera.getParameters();
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH); //do again what should have been done before the crash happened
                        camera.setParameters(parameters);
                        camera.startPreview();
                    }

                }

            }
            else {
                StopTimer();
                time = LoadCountDownTime();
                TurnOffFlash();
            }
        }
    }

    private void TurnOffFlash() {

        if (PermissionChecker.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            return;

        // Only a lit torch is switched off, so repeated calls do nothing.
        if (!flashLightOn) {
            return;
        }

        // Clearing the minute cache makes the next window check run at once.
        lastSystemTimeMinute = -1;
        try {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
            camera.stopPreview();
            // State changes only after the camera calls succeed. An exception leaves flashLightOn,
            // the timer and count as they were.
            flashLightOn = false;
            StopTimer();
            count = 0;
        }
        catch (Exception e) {
        }
    }

    private void StopTimer() {
        if (timerRunning) {
            timerRunning = false;
            // cancel discards the scheduled task along with the Timer itself, so the field is
            // nulled for startTimer to recreate.
            timer.cancel();
            timer = null;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is start-only and does not support binding.
        return null;
    }
}
