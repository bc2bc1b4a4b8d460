/*
 * Launches MainActivity from scratch and checks that its views exist, the switch image starts off
 * and the camera permission is requested. It then answers that request with a denial and checks
 * that the switch preference is forced off. Unlike the other test classes, setup here grants no
 * permission and no flash feature.
 */
package tk.alvera.automaticflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Starts the app in its host: MainActivity under Robolectric, as the launcher would. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void reset() {
        AppState.reset();
    }

    @Test
    public void startsWithItsViewsAndAsksForTheCamera() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each listed view must be present after setup.
        for (int id : new int[]{R.id.Time1, R.id.Time2, R.id.CustomTime, R.id.batteryButton, R.id.settingsButton,
                R.id.clockButton, R.id.fromImageView, R.id.tillImageView, R.id.adView}) {
            assertNotNull(activity.findViewById(id));
        }
        ImageView lightning = activity.findViewById(R.id.lightningImageView);
        assertEquals(R.drawable.flashlight_off, shadowOf(lightning.getDrawable()).getCreatedFromResId());
        // 1888 is the request code the activity asks with; the denial below passes the same code
        // to its handler.
        assertEquals(1888, shadowOf(activity).getLastRequestedPermission().requestCode);

        // SwitchOn is set true first so the denial can be seen turning it off.
        MainActivity.editor.putBoolean("SwitchOn", true).apply();
        activity.onRequestPermissionsResult(1888, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Camera permission is required.", ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.save.getBoolean("SwitchOn", true));
    }
}
