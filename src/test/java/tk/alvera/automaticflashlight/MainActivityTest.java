/*
 * Checks MainActivity's buttons, dialogs and broadcast handling through its views, toasts and the
 * preferences read via the static save. setUp builds the activity with camera and flash granted,
 * then empties the started and stopped service queues so each test sees only the service calls it
 * causes. Dialog helpers click a view, idle the looper and take the latest AlertDialog from
 * Robolectric.
 */
package tk.alvera.automaticflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    private MainActivity activity;

    @Before
    public void setUp() {
        AppState.reset();
        AppState.grantCameraAndFlash();
        // setup takes the activity through create, start and resume, after which the static save
        // and editor used below are set.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app.clearStartedServices();
        AppState.drainStoppedServices(app);
    }

    private int imageOf(int id) {
        // Tells which drawable resource the ImageView shows, from the resource id the shadow
        // recorded.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private AlertDialog clickForDialog(int id) {
        activity.findViewById(id).performClick();
        AppState.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void clickYes(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppState.idle();
    }

    @Test
    public void switchStartsAndStopsTheService() {
        // A tap with SwitchOn unset turns it on, starts the service and shows the time views.
        activity.findViewById(R.id.lightningImageView).performClick();
        assertTrue(MainActivity.save.getBoolean("SwitchOn", false));
        assertEquals(BackgroundProcess.class.getName(), app.getNextStartedService().getComponent().getClassName());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Time1).getVisibility());
        assertEquals(R.drawable.flashlight_on, imageOf(R.id.lightningImageView));
        assertEquals("Automatic Flashlight: ON", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.lightningImageView).performClick();
        assertFalse(MainActivity.save.getBoolean("SwitchOn", true));
        assertEquals(BackgroundProcess.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.Time1).getVisibility());
        assertEquals("Automatic Flashlight: OFF", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchWithoutAFlashChangesNothing() {
        // The flash feature is removed after setup, so only the next tap meets the missing flash.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        activity.findViewById(R.id.lightningImageView).performClick();
        assertEquals("The device in use does not have a flashlight.", ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.save.getBoolean("SwitchOn", false));
        assertNull(app.getNextStartedService());
    }

    @Test
    public void batteryButtonFlipsTheOption() {
        activity.findViewById(R.id.batteryButton).performClick();
        assertTrue(MainActivity.save.getBoolean("BatteryCheckboxChecked", false));
        assertEquals(R.drawable.battery_green, imageOf(R.id.batteryButton));
        assertEquals("Disable if battery below 20%: ON", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.batteryButton).performClick();
        assertFalse(MainActivity.save.getBoolean("BatteryCheckboxChecked", true));
        assertEquals(R.drawable.battery_red, imageOf(R.id.batteryButton));
        assertEquals("Disable if battery below 20%: OFF", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void darkSensitivityIsStoredOnlyOnOk() {
        // Seeded before the dialog opens so its preselected row, 3, can be checked.
        MainActivity.editor.putInt("LightSensitivity", 3).apply();
        AlertDialog dialog = clickForDialog(R.id.settingsButton);
        assertEquals("Dark Sensitivity", shadowOf(dialog).getTitle());
        assertEquals(3, dialog.getListView().getCheckedItemPosition());
        // Choosing an item only moves the selection; the value is stored on the positive button.
        shadowOf(dialog).clickOnItem(2);
        clickYes(dialog);
        assertEquals(2, MainActivity.save.getInt("LightSensitivity", -1));
        assertEquals("Sensitivity Chosen: Medium", ShadowToast.getTextOfLatestToast());

        dialog = clickForDialog(R.id.settingsButton);
        shadowOf(dialog).clickOnItem(4);
        // Dismissing without the positive button leaves the stored 2 in place.
        dialog.dismiss();
        assertEquals(2, MainActivity.save.getInt("LightSensitivity", -1));
    }

    @Test
    public void countdownStaysLockedUntilTheRewardThenIsStored() {
        AlertDialog offer = clickForDialog(R.id.clockButton);
        assertEquals("Unlock 'Countdown' Feature", shadowOf(offer).getTitle());
        clickYes(offer);
        assertEquals("Loading video...", ShadowToast.getTextOfLatestToast());
        // GotReward stays false and the clock keeps its locked image after the offer is accepted.
        assertFalse(MainActivity.save.getBoolean("GotReward", false));
        assertEquals(R.drawable.clock_locked, imageOf(R.id.clockButton));

        // Calling onRewarded directly, with null, unlocks the clock image and opens the countdown
        // list, whose item 1 is then stored as 1.
        activity.onRewarded(null);
        assertEquals(R.drawable.clock_button, imageOf(R.id.clockButton));
        AlertDialog dialog = clickForDialog(R.id.clockButton);
        assertEquals("Automatically turn off", shadowOf(dialog).getTitle());
        shadowOf(dialog).clickOnItem(1);
        clickYes(dialog);
        assertEquals(1, MainActivity.save.getInt("CountDownTimer", -1));
        assertEquals("Countdown timer set to: 1 minute", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachDataChangedBroadcastRefreshesTheScreenOnce() {
        // The option is written without touching the screen, so the green image below proves a
        // refresh read it.
        MainActivity.editor.putBoolean("BatteryCheckboxChecked", true).apply();
        for (int i = 0; i < 3; i++) {
            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("data_changed"));
            AppState.idle();
        }
        assertEquals(R.drawable.battery_green, imageOf(R.id.batteryButton));
        int refreshes = 0; // each refresh stops the service to match the OFF switch
        while (app.getNextStoppedService() != null) refreshes++;
        // Three broadcasts give exactly three stops; a receiver registered twice would give more.
        assertEquals(3, refreshes);
    }

    @Test
    public void customTimeClickIsStored() {
        activity.findViewById(R.id.CustomTime).performClick();
        assertTrue(MainActivity.save.getBoolean("CustomTimeChecked", false));
    }
}
