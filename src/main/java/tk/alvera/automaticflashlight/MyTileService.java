/*
 * Quick settings tile that shows and toggles the same "SwitchOn" flag in the "PREFS" preferences
 * used by MainActivity, starting or stopping the BackgroundProcess service. When listening starts,
 * it clears a stale on-flag, updates the tile state if it changed and refreshes any placed
 * widgets. Changes reach MainActivity through a local "data_changed" broadcast, which is sent only
 * while that activity is resumed. tile and startedFromTile are static so MainActivity can read and
 * reset them.
 */
package tk.alvera.automaticflashlight;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.support.annotation.RequiresApi;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.PermissionChecker;
import android.widget.Toast;

import layout.MyAppWidget;

@RequiresApi(api = Build.VERSION_CODES.N)
public class MyTileService extends TileService {

  /**
   * Assigned in onStartListening. onClick reads its state, so it relies on listening having
   * already started.
   */
  static Tile tile;

  /**
   * Set when the tile switches the flashlight on, and cleared by MainActivity when the user
   * toggles there. onTileRemoved switches off only while this is still true.
   */
  static boolean startedFromTile;

  @Override
  public void onStartListening() {
    //Obtain quick settings tile.
    tile = getQsTile();

    SharedPreferences prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
    // The same stale-state check as in MainActivity: when BackgroundProcess.save is null and
    // SwitchOn is true, the flag is reset.
    if (BackgroundProcess.save == null && prefs.getBoolean("SwitchOn", false)) {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean("SwitchOn", false);
      editor.apply();
    }

    // Example: SwitchOn is true and the tile is inactive, so newState is STATE_ACTIVE and the tile
    // and widgets are updated. If the tile is already active, the method returns without changes.
    int newState = prefs.getBoolean("SwitchOn", false) ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE;
    if (tile.getState() == newState) { //Only update if a change in state needs to take place.
      return;
    }

    //Update tile state.
    tile.setState(newState);
    tile.updateTile();
    UpdateWidget();
  }

  @Override
  public void onTileRemoved() {
    SharedPreferences prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
    if (startedFromTile && prefs.getBoolean("SwitchOn", false)) {
      //Turn off flashlight.
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean("SwitchOn", false);
      editor.apply();

      // CheckMainActivity redraws the activity's screen only if the activity is currently resumed.
      stopService(new Intent(this, BackgroundProcess.class));
      CheckMainActivity();
    }
  }

  private void UpdateWidget() {
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplication());
    int appWidgetIds[] = appWidgetManager.getAppWidgetIds(new ComponentName(getApplication(), MyAppWidget.class));
    if (appWidgetIds.length == 0) {
      return;
    }
    new MyAppWidget().onUpdate(this, AppWidgetManager.getInstance(this), appWidgetIds);

  }

  private void CheckMainActivity() {
    if (MainActivity.resumed) {
      LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("data_changed"));
    }
  }

  @Override
  public void onClick() {
    if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
      Toast.makeText(getApplicationContext(), "The device in use does not have a flashlight.", Toast.LENGTH_SHORT).show();
      return;
    }

    SharedPreferences prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();

    //This will check if the camera permission is currently active or not.
    boolean hasPermission = PermissionChecker.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PermissionChecker.PERMISSION_GRANTED;
    if (hasPermission) {
      // The direction is chosen from the tile's displayed state, not the stored flag. Any state
      // other than inactive, including unavailable, leads to deactivation.
      if (tile.getState() != Tile.STATE_INACTIVE) { //Deactivate.
        editor.putBoolean("SwitchOn", false);
        editor.apply();
        CheckMainActivity();
        Toast.makeText(getApplicationContext(), "Automatic Flashlight: OFF", Toast.LENGTH_SHORT).show();
        stopService(new Intent(this, BackgroundProcess.class));
      } else { //Activate.
        //Remember that the service was started from the tile.
        startedFromTile = true;
        editor.putBoolean("SwitchOn", true);
        editor.apply();
        startService(new Intent(this, BackgroundProcess.class));
        CheckMainActivity();
        Toast.makeText(getApplicationContext(), "Automatic Flashlight: ON", Toast.LENGTH_SHORT).show();
      }

      //Update user interface icon.
      if (MainActivity.resumed) {
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("data_changed"));
      }
    } else {
      // Without permission nothing is started, and a stored on-flag is cleared. The tile state is
      // left unchanged here and is corrected on the next onStartListening.
      if (prefs.getBoolean("SwitchOn", false)) {
        //Reset since permission could of been lost.
        editor.putBoolean("SwitchOn", false);
        editor.apply();
      }
      Toast.makeText(getApplicationContext(), "Camera permission is required!", Toast.LENGTH_SHORT).show();
    }
  }
}
