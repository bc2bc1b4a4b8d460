/*
 * Shows and toggles the automatic flashlight from a home-screen widget. Redraws go through
 * updateAppWidget, which picks the on or off image from the "SwitchOn" flag in the "PREFS"
 * preferences and routes a tap back to this provider as a "click" broadcast. onReceive handles
 * that broadcast by flipping the flag and starting or stopping BackgroundProcess. That service's
 * onCreate and onDestroy redraw the widgets in turn.
 */
package layout;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.content.PermissionChecker;
import android.widget.RemoteViews;
import android.widget.Toast;

import tk.alvera.automaticflashlight.BackgroundProcess;
import tk.alvera.automaticflashlight.R;

/**
 * Implementation of App Widget functionality.
 */
public class MyAppWidget extends AppWidgetProvider {


    private void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        SharedPreferences save = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE);

        // A null static save field in BackgroundProcess means that service's onCreate has not
        // assigned it in this process. A stored true flag is then cleared, so the widget draws the
        // off image.
        if (BackgroundProcess.save == null && save.getBoolean("SwitchOn", false)) {
            SharedPreferences.Editor saveData = save.edit();
            saveData.putBoolean("SwitchOn", false);
            saveData.apply();
        }

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.my_app_widget);

        views.setImageViewResource(R.id.widgetImageView, save.getBoolean("SwitchOn", false) ?
                R.drawable.flashlight_widget_on: R.drawable.flashlight_widget_off);

        Intent intent = new Intent(context, getClass());
        intent.setAction("click");
        // Request code 0 with no flags gives every widget instance the same broadcast, and the tap
        // handler never reads which widget was tapped.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                0, intent, 0);
        views.setOnClickPendingIntent(R.id.widgetImageView, pendingIntent);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class turns system update broadcasts into onUpdate calls. The flash check below
        // then runs for every broadcast this provider gets, not just taps.
        super.onReceive(context, intent);

        PackageManager packageManager = context.getPackageManager();
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            Toast.makeText(context, "The device in use does not have a flashlight.", Toast.LENGTH_SHORT).show();
            return;
        }

        if ("click".equals(intent.getAction())) {

            SharedPreferences save = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE);
            SharedPreferences.Editor saveData = save.edit();

            // This is the same stale-flag reset as in updateAppWidget, done before the flag
            // decides between turning on and turning off.
            if (BackgroundProcess.save == null && save.getBoolean("SwitchOn", false)) {
                saveData.putBoolean("SwitchOn", false);
                saveData.apply();
            }

            // Without camera permission the flag is forced off and every placed widget is redrawn
            // so its image matches. Only then is the user told and the tap ends.
            if (PermissionChecker.checkSelfPermission(context, Manifest.permission.CAMERA) != PermissionChecker.PERMISSION_GRANTED) {

                if (save.getBoolean("SwitchOn", false)) {
                    saveData.putBoolean("SwitchOn", false);
                    saveData.apply();
                }

                int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, MyAppWidget.class));
                if (ids.length > 0)
                    new MyAppWidget().onUpdate(context, AppWidgetManager.getInstance(context), ids);

                Toast.makeText(context, "Camera permission is required.", Toast.LENGTH_SHORT).show();
                return;
            }

            // Turning off clears the flag and stops the service, whose onDestroy then redraws the
            // widgets.
            if (save.getBoolean("SwitchOn", false)) { //turn off
                Toast.makeText(context, "Automatic Flashlight: OFF", Toast.LENGTH_SHORT).show();
                saveData.putBoolean("SwitchOn", false);
                context.stopService(new Intent(context, BackgroundProcess.class));
            }
            else { //turn on
                // startService can throw, for example when the system refuses a background start.
                // The flag is then put back to false and a message is shown instead.
                try {
                    saveData.putBoolean("SwitchOn", true);
                    context.startService(new Intent(context, BackgroundProcess.class));
                    Toast.makeText(context, "Automatic Flashlight: ON", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    saveData.putBoolean("SwitchOn", false);
                    Toast.makeText(context, "Applicatioion should be open in the background.", Toast.LENGTH_SHORT).show();
                }
            }
            // One apply commits whatever value the chosen branch put in the editor.
            saveData.apply();
        }
    }
}
