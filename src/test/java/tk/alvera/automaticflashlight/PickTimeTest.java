/*
 * Tests the PickTime screen that MainActivity opens from its From and Till text views. open clicks
 * a time view, takes the intent MainActivity started, builds PickTime from it and checks the label
 * it shows. tap finds a button by its text, and confirm sets the TimePicker and taps Confirm.
 * Confirmed times are stored as h:mm AM/PM text under FromTime or TillTime, after which PickTime
 * starts MainActivity.
 */
package tk.alvera.automaticflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PickTimeTest {

    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        AppState.reset();
        AppState.grantCameraAndFlash();
        // The controller is kept so the main activity can later be paused and resumed to show the
        // new value.
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private PickTime open(int timeView, String label) {
        main.get().findViewById(timeView).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(PickTime.class.getName(), intent.getComponent().getClassName());
        PickTime pickTime = Robolectric.buildActivity(PickTime.class, intent).setup().get();
        assertEquals(label, ((TextView) pickTime.findViewById(R.id.state)).getText().toString());
        return pickTime;
    }

    private void tap(PickTime pickTime, String word) {
        ArrayList<View> buttons = new ArrayList<>();
        pickTime.getWindow().getDecorView().findViewsWithText(buttons, word, View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
    }

    private void confirm(PickTime pickTime, int hour, int minute) {
        TimePicker picker = pickTime.findViewById(R.id.timePicker);
        // setHour takes a 24-hour value, so 13 is stored as 1 PM.
        picker.setHour(hour);
        picker.setMinute(minute);
        tap(pickTime, "Confirm");
    }

    @Test
    public void fromTimeIsStoredAndShownOnTheMainScreen() {
        PickTime pickTime = open(R.id.Time1, "From: ");
        // 13:05 is stored as 1:05 PM and PickTime then starts MainActivity.
        confirm(pickTime, 13, 5);
        assertEquals("1:05 PM", AppState.prefs().getString("FromTime", ""));
        assertEquals(MainActivity.class.getName(), shadowOf(pickTime).getNextStartedActivity().getComponent().getClassName());

        // Pausing and resuming the main activity is what shows the new From time on its screen.
        main.pause().resume();
        assertEquals("From: 1:05 PM", ((TextView) main.get().findViewById(R.id.Time1)).getText().toString());
    }

    @Test
    public void midnightIsTwelveAmAndEqualTimesAreRefused() {
        PickTime till = open(R.id.Time2, "Till: ");
        // Hour 0 is stored as 12, with AM.
        confirm(till, 0, 5);
        assertEquals("12:05 AM", AppState.prefs().getString("TillTime", ""));

        PickTime from = open(R.id.Time1, "From: ");
        shadowOf(from).getNextStartedActivity(); // the return to MainActivity after the Till confirm
        // The same 12:05 AM as Till is refused: a toast shows, FromTime stays unset and no
        // activity starts.
        confirm(from, 0, 5);
        assertEquals("Both times can't be equal.", ShadowToast.getTextOfLatestToast());
        assertEquals("", AppState.prefs().getString("FromTime", ""));
        assertNull(shadowOf(from).getNextStartedActivity());
    }

    @Test
    public void backShareRateAndAbout() {
        PickTime pickTime = open(R.id.Time1, "From: ");
        // Both the shared text and the Rate intent use this store page link.
        String link = "https://play.google.com/store/apps/details?id=tk.alvera.automaticflashlight";

        tap(pickTime, "Share");
        // Share goes through a chooser that wraps the send intent.
        Intent chooser = shadowOf(pickTime).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));

        tap(pickTime, "Rate");
        Intent rate = shadowOf(pickTime).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(link, rate.getDataString());

        tap(pickTime, "About");
        // About opens a dialog whose message gives the version.
        assertEquals("Version: 1.2", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        tap(pickTime, "Back");
        // Back finishes PickTime.
        assertTrue(pickTime.isFinishing());
    }
}
