/*
 * Checks the home-screen widget provider MyAppWidget: a click intent switches the stored SwitchOn
 * state and starts or leaves the service, and the widget image follows the state. setUp resets
 * state, grants camera and flash and places one widget whose id every helper uses.
 */
package tk.alvera.automaticflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.ImageView;

import layout.MyAppWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyAppWidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private int widgetId;

    @Before
    public void setUp() {
        AppState.reset();
        AppState.grantCameraAndFlash();
        // createWidget returns the new widget's id; the widget starts with its off image.
        widgetId = widgets.createWidget(MyAppWidget.class, R.layout.my_app_widget);
    }

    private int widgetImage() {
        ImageView image = widgets.getViewFor(widgetId).findViewById(R.id.widgetImageView);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private void tap() {
        // Delivers a click-action intent straight to the provider's onReceive, with no real touch
        // involved.
        widgets.getAppWidgetProviderFor(widgetId).onReceive(app, new Intent(app, MyAppWidget.class).setAction("click"));
    }

    @Test
    public void tapSwitchesOnThenOffAndUpdatesDrawTheState() {
        assertEquals(R.drawable.flashlight_widget_off, widgetImage());
        tap();
        assertTrue(AppState.prefs().getBoolean("SwitchOn", false));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundProcess.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(BackgroundProcess.class, started).create(); // as the system starts it
        // The on image is checked after the service is created, not after the tap alone.
        assertEquals(R.drawable.flashlight_widget_on, widgetImage());

        tap();
        assertFalse(AppState.prefs().getBoolean("SwitchOn", true));
        assertEquals("Automatic Flashlight: OFF", ShadowToast.getTextOfLatestToast());
        // An update broadcast naming this widget id redraws it; idle delivers it before the image
        // is read.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
        AppState.idle();
        assertEquals(R.drawable.flashlight_widget_off, widgetImage());
    }

    @Test
    public void tapWithoutPermissionStaysOff() {
        // Without camera permission a tap leaves SwitchOn false, starts nothing and shows a toast.
        shadowOf(app).denyPermissions(android.Manifest.permission.CAMERA);
        tap();
        assertFalse(AppState.prefs().getBoolean("SwitchOn", false));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("Camera permission is required.", ShadowToast.getTextOfLatestToast());
    }
}
