/*
 * Exercises the quick-settings tile service: clicks switch SwitchOn and start or stop
 * BackgroundProcess, onStartListening puts a stale tile right, and removing the tile turns the
 * feature off. setUp resets state, grants camera and flash, builds the service and calls
 * onStartListening before any test reads the static tile.
 */
package tk.alvera.automaticflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.service.quicksettings.Tile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyTileServiceTest {

    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    private MyTileService tileService;

    @Before
    public void setUp() {
        AppState.reset();
        AppState.grantCameraAndFlash();
        tileService = Robolectric.buildService(MyTileService.class).create().get();
        tileService.onStartListening();
    }

    @Test
    public void clicksSwitchOnThenOff() {
        tileService.onClick();
        assertTrue(AppState.prefs().getBoolean("SwitchOn", false));
        Intent started = app.getNextStartedService();
        assertEquals(BackgroundProcess.class.getName(), started.getComponent().getClassName());
        assertEquals("Automatic Flashlight: ON", ShadowToast.getTextOfLatestToast());
        Robolectric.buildService(BackgroundProcess.class, started).create(); // as the system starts it
        // The tile shows active once the service has been created.
        assertEquals(Tile.STATE_ACTIVE, MyTileService.tile.getState());

        // Stops queued so far are drained, so the check below sees only the stop the second click
        // causes.
        AppState.drainStoppedServices(app);
        tileService.onClick();
        assertFalse(AppState.prefs().getBoolean("SwitchOn", true));
        assertEquals(BackgroundProcess.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertEquals("Automatic Flashlight: OFF", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionStaleStateAndRemoval() {
        app.denyPermissions(android.Manifest.permission.CAMERA);
        tileService.onClick();
        // With permission denied, a click shows a toast and leaves SwitchOn false.
        assertEquals("Camera permission is required!", ShadowToast.getTextOfLatestToast());
        assertFalse(AppState.prefs().getBoolean("SwitchOn", false));
        app.grantPermissions(android.Manifest.permission.CAMERA);

        // Tile and preferences are forced to ON with no service started; onStartListening then
        // sets the tile inactive and SwitchOn false.
        MyTileService.tile.setState(Tile.STATE_ACTIVE);
        AppState.prefs().edit().putBoolean("SwitchOn", true).commit();
        tileService.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, MyTileService.tile.getState());
        assertFalse(AppState.prefs().getBoolean("SwitchOn", true));

        AppState.prefs().edit().putBoolean("SwitchOn", true).commit();
        // With SwitchOn true only in the preferences, removing the tile stops no service.
        tileService.onTileRemoved();
        assertNull(app.getNextStoppedService());
        // After a further click and removal, SwitchOn is false and a stop of BackgroundProcess is
        // queued.
        tileService.onClick();
        tileService.onTileRemoved();
        assertFalse(AppState.prefs().getBoolean("SwitchOn", true));
        assertEquals(BackgroundProcess.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    }
}
