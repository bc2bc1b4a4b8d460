/*
 * Test helpers that put the app's static fields, permissions and preferences into a known shape,
 * and let tests run work queued on the main thread. reset clears the static fields of
 * BackgroundProcess, MainActivity and MyTileService, and drops the LocalBroadcastManager singleton
 * so the next getInstance builds a fresh one. Each test class calls reset in its setUp before
 * building any component, and most then call grantCameraAndFlash.
 */
package tk.alvera.automaticflashlight;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The app keeps its state in static fields, which live on from one test to the next. */
final class AppState {

    static void reset() {
        // The timer is cancelled before its field is cleared, because once the field is null the
        // running timer can no longer be reached.
        if (BackgroundProcess.timer != null) BackgroundProcess.timer.cancel();
        BackgroundProcess.save = null;
        BackgroundProcess.camera = null;
        BackgroundProcess.parameters = null;
        BackgroundProcess.flashLightOn = false;
        BackgroundProcess.flashOffByCountDownTimer = false;
        // Unlike its neighbours, timeIsRight starts true, and lastSystemTimeMinute and
        // latestNotification start at -1 rather than 0.
        BackgroundProcess.timeIsRight = true;
        BackgroundProcess.luminosity = 0;
        BackgroundProcess.ProximitySensorClose = false;
        BackgroundProcess.runCountDownTimer = false;
        BackgroundProcess.timerRunning = false;
        BackgroundProcess.lastSystemTimeMinute = -1;
        BackgroundProcess.timer = null;
        BackgroundProcess.time = 0;
        BackgroundProcess.batteryLevel = 0;
        BackgroundProcess.latestNotification = -1;
        MainActivity.save = null;
        MainActivity.editor = null;
        MainActivity.parameters = null;
        MainActivity.resumed = false;
        MyTileService.tile = null;
        MyTileService.startedFromTile = false;
        try { // its one instance keeps the receivers of earlier tests' screens
            // Reflection reaches the private static field; for a static field, set takes null as
            // its target object.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Grants CAMERA to the Robolectric application and reports a camera flash feature, the two
     * checks the switch paths in these tests depend on.
     */
    static void grantCameraAndFlash() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    }

    /**
     * Opens the private preferences file named PREFS, through which tests seed settings and read
     * back what the app stored.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("PREFS", Context.MODE_PRIVATE);
    }

    /**
     * Pops stopped-service intents until the shadow returns null, so later getNextStoppedService
     * calls see only stops made afterwards.
     */
    static void drainStoppedServices(ShadowApplication app) {
        while (app.getNextStoppedService() != null) { }
    }

    /**
     * Runs the tasks already queued on the main looper, such as delivered broadcasts, before a
     * test asserts.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
