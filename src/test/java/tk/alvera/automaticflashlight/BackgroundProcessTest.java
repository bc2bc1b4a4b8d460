/*
 * Drives the BackgroundProcess service under Robolectric by feeding it fake light, proximity and
 * battery readings, then checks the flash mode of the static camera it opens. setUp resets static
 * state, grants camera and flash, registers a proximity sensor and stores SwitchOn as true. Each
 * test then adds the light sensor if it needs one and starts the service through start.
 * Timer-driven behaviour is reached by sleeping real time and then idling the main looper, and the
 * time window test reads the real clock.
 */
package tk.alvera.automaticflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackgroundProcessTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    private final Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
    private final Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
    private ServiceController<BackgroundProcess> controller;

    @Before
    public void setUp() {
        AppState.reset();
        AppState.grantCameraAndFlash();
        // With a range of 5, the later proximity reading of 0 lies inside it; in the first test
        // that reading turns the torch off.
        shadowOf(proximity).setMaximumRange(5);
        // The light sensor is not added here, so missingLightSensorIsToldAndStopsTheService can
        // start the service without one.
        shadowOf(sensors).addSensor(proximity);
        AppState.prefs().edit().putBoolean("SwitchOn", true).commit();
    }

    private BackgroundProcess start() {
        // startCommand(0, 1) passes no flags and start id 1; the controller is kept so a test can
        // later destroy the service.
        controller = Robolectric.buildService(BackgroundProcess.class).create().startCommand(0, 1);
        return controller.get();
    }

    private void read(Sensor sensor, float value) {
        // Sends one event holding a single value and a fixed timestamp to the listeners registered
        // for that sensor.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{value}).setTimestamp(1).build(), sensor);
    }

    private void dark() {
        // Three dark readings, the number the first test shows is needed before the torch lights.
        for (int i = 0; i < 3; i++) read(light, 0);
    }

    private String flashMode() {
        // Reads the mode through the static camera, so it throws a NullPointerException if the
        // service has not opened one yet.
        return BackgroundProcess.camera.getParameters().getFlashMode();
    }

    /** Runs the ticks that the service's Timer posted meanwhile. */
    private void tick() throws InterruptedException {
        // Sleeping gives the Timer's own thread time to post its ticks; without the idle they
        // would stay queued and nothing would change.
        Thread.sleep(1500);
        AppState.idle();
    }

    private String notificationTitle() {
        // Reads notification id 1, whose title this class checks for the On and Disabled states.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(1).extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void lightsTheTorchInTheDarkAndTurnsItOffInLightOrWhenCovered() {
        shadowOf(sensors).addSensor(light);
        BackgroundProcess service = start();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Automatic Flashlight On", notification.extras.getString(Notification.EXTRA_TITLE));

        read(light, 0);
        read(light, 0);
        // After two dark readings the camera is still null; it is opened only on the third.
        assertNull(BackgroundProcess.camera);
        read(light, 0);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
        read(light, 100);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());

        read(light, 0);
        dark();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
        // Covering the proximity sensor turns the torch off even though the light reading is still
        // dark.
        read(proximity, 0);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
    }

    @Test
    public void missingLightSensorIsToldAndStopsTheService() {
        // No light sensor was added, so the service finds none, shows a toast and stops itself.
        start();
        assertEquals("Device is missing light sensor", ShadowToast.getTextOfLatestToast());
        assertEquals(BackgroundProcess.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void countdownTurnsTheTorchOffUntilALightReadingRearmsIt() throws InterruptedException {
        shadowOf(sensors).addSensor(light);
        // Index 0 is the 30-second countdown, as storedCountdownIndexesMapToSeconds shows.
        AppState.prefs().edit().putInt("CountDownTimer", 0).commit();
        start();
        dark();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
        // time holds the seconds left, starting from the stored 30 once the torch lights.
        assertEquals(30, BackgroundProcess.time);

        BackgroundProcess.time = 1; // as if 29 of its 30 seconds had passed
        // A tick from the forced value of 1 is enough to end the countdown.
        tick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
        // Once the countdown has turned the torch off, further darkness alone does not relight it.
        dark();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());

        // A light reading rearms the countdown, so the next dark run lights the torch again.
        read(light, 100);
        dark();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
    }

    @Test
    public void storedCountdownIndexesMapToSeconds() {
        // No service is started here, so the static save is set by hand for LoadCountDownTime to
        // read.
        BackgroundProcess.save = AppState.prefs();
        // Index i maps to seconds[i]; indexes 0 to 4 set runCountDownTimer true and index 5 gives
        // 0 seconds with it false, e.g. index 2 gives 180.
        int[] seconds = {30, 60, 180, 300, 600, 0};
        for (int index = 0; index < seconds.length; index++) {
            AppState.prefs().edit().putInt("CountDownTimer", index).commit();
            assertEquals(seconds[index], BackgroundProcess.LoadCountDownTime());
            assertEquals(index < 5, BackgroundProcess.runCountDownTimer);
        }
    }

    /**
     * Stores a new window and sets lastSystemTimeMinute back to -1, as reset leaves it, before a
     * tick; the result is whether the torch is lit afterwards.
     */
    private boolean litInWindow(String from, String till) throws InterruptedException {
        AppState.prefs().edit().putString("FromTime", from).putString("TillTime", till).commit();
        BackgroundProcess.lastSystemTimeMinute = -1;
        tick();
        return BackgroundProcess.flashLightOn;
    }

    /** The window rule reads the real clock, so each window is chosen from the clock's hour. */
    @Test
    public void timeWindowLightsTheTorchOnlyInsideIt() throws InterruptedException {
        Calendar now = Calendar.getInstance();
        if (now.get(Calendar.MINUTE) == 59) { // Till is exclusive: no window reaches hh:59 of its last hour
            Thread.sleep((61 - now.get(Calendar.SECOND)) * 1000L);
            now = Calendar.getInstance();
        }
        // half is the current AM or PM and otherHalf the opposite, so a window from 12:00 to 11:59
        // of one half holds either the whole current half or none of it; at 15:30, 12:00 PM to
        // 11:59 PM holds it.
        String half = now.get(Calendar.AM_PM) == Calendar.PM ? "PM" : "AM";
        String otherHalf = half.equals("PM") ? "AM" : "PM";
        shadowOf(sensors).addSensor(light);
        // This first window covers only the other half of the day, so the dark readings below must
        // not light the torch.
        AppState.prefs().edit().putBoolean("CustomTimeChecked", true)
                .putString("FromTime", "12:00 " + otherHalf).putString("TillTime", "11:59 " + otherHalf).commit();
        start();
        dark();
        tick();
        assertFalse(BackgroundProcess.flashLightOn);

        // At hour 0 the clock reads 12 AM, which 11:00 AM to 1:00 PM must not count as lying
        // between 11 and 1.
        if (now.get(Calendar.HOUR_OF_DAY) == 0) {
            assertFalse(litInWindow("11:00 AM", "1:00 PM"));
        }
        if (now.get(Calendar.HOUR) == 11) { // 12 o'clock comes before 11 o'clock in its half
            // At 11:xx AM, for example, 12:00 AM to 1:00 PM holds the current hour.
            assertTrue(litInWindow("12:00 " + half, "1:00 " + otherHalf));
        }
        assertTrue(litInWindow("12:00 " + half, "11:59 " + half));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());

        assertFalse(litInWindow("12:00 " + otherHalf, "11:59 " + otherHalf)); // ends while lit
        // Lighting again and then going off again shows the window rule is rechecked on each tick,
        // not settled once.
        assertTrue(litInWindow("12:00 " + half, "11:59 " + half));
        assertFalse(litInWindow("12:00 " + otherHalf, "11:59 " + otherHalf));
        int hour = now.get(Calendar.HOUR_OF_DAY); // From later than Till: the window passes midnight
        // At hour 15 the window is 2:00 PM to 1:00 PM, which covers all but 1 PM to 2 PM; at hour
        // 1 it is 11:00 PM to 2:00 AM; at hour 0, 11:00 PM to 1:00 AM.
        assertTrue(litInWindow(clock(hour >= 2 ? hour - 1 : 23), clock(hour >= 2 ? hour - 2 : hour + 1)));
    }

    private static String clock(int hourOfDay) {
        // Formats a 24-hour hour as h:00 with AM or PM: 0 gives 12:00 AM, 12 gives 12:00 PM, 23
        // gives 11:00 PM.
        return (hourOfDay % 12 == 0 ? 12 : hourOfDay % 12) + ":00 " + (hourOfDay < 12 ? "AM" : "PM");
    }

    private void battery(int level) {
        // A battery-changed broadcast carrying only the level extra; idle delivers it to the
        // service's receiver.
        context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
        AppState.idle();
    }

    @Test
    public void lowBatteryDisablesTheTorch() {
        shadowOf(sensors).addSensor(light);
        AppState.prefs().edit().putBoolean("BatteryCheckboxChecked", true).commit();
        start();
        battery(50);
        dark();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());

        // 19 disables the torch and changes the title while 20 restores it, so a level of exactly
        // 20 counts as enough.
        battery(19);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
        assertEquals("Automatic Flashlight Disabled", notificationTitle());
        dark();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());

        battery(20);
        assertEquals("Automatic Flashlight On", notificationTitle());
    }

    @Test
    public void notificationTurnOffStopsTheServiceAndStoppingReleasesTheCamera() {
        shadowOf(sensors).addSensor(light);
        BackgroundProcess service = start();
        dark();
        // Kept in a local because destroying the service clears the static field.
        Camera camera = BackgroundProcess.camera;

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("TURN OFF", notification.actions[0].title);
        // The action's saved intent is passed straight to onStartCommand with start id 2, without
        // a real tap.
        service.onStartCommand(shadowOf(notification.actions[0].actionIntent).getSavedIntent(), 0, 2);
        assertFalse(AppState.prefs().getBoolean("SwitchOn", true));
        assertEquals("Automatic Flashlight: OFF", ShadowToast.getTextOfLatestToast());
        assertEquals(BackgroundProcess.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());

        // Destroying the service releases the camera, clears the static field and leaves no sensor
        // listener registered.
        controller.destroy();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(BackgroundProcess.camera);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }
}
