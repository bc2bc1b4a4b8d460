/*
 * Shows one of two single-choice dialogs, selected by the "LightSensitivity" argument: dark
 * sensitivity with five levels, or the auto-off countdown with six options ending in "Never". The
 * chosen index is saved through MainActivity's static preferences editor and then applied at once
 * to the static state in BackgroundProcess, either by turning the flash off when the new
 * sensitivity no longer calls for light, or by enabling or disabling the countdown timer.
 * MainActivity.save and MainActivity.editor must be set before the dialog opens.
 */
package tk.alvera.automaticflashlight;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.PermissionChecker;
import android.widget.Toast;

public class Settings extends DialogFragment {

    /**
     * The list position is stored as the preference value, so reordering the items changes what
     * saved numbers mean.
     */
    private int selectionID;
    private boolean lightSensitivitySettings;
    private CharSequence[] items;


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // getArguments() must not be null, and a missing flag means the countdown dialog.
        lightSensitivitySettings = getArguments().getBoolean("LightSensitivity", false);

        if (lightSensitivitySettings) {
            items = new CharSequence[]{"Very High (Not recommended)", "High", "Medium", "Low", "Very Low"};
            // Defaults to 1, which is "High" in this list.
            selectionID = MainActivity.save.getInt("LightSensitivity", 1);
        } else {
            items = new CharSequence[]{"30 seconds", "1 minute", "3 minutes", "5 minutes", "10 minutes", "Never"};
            // Defaults to 5, which is "Never" in this list.
            selectionID = MainActivity.save.getInt("CountDownTimer", 5);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(lightSensitivitySettings ? "Dark Sensitivity":"Automatically turn off")
                .setSingleChoiceItems(items, selectionID, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only records the choice, because nothing is saved until OK and
                        // dismissing the dialog discards it.
                        selectionID = which;
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        Toast.makeText(getActivity(),(lightSensitivitySettings?"Sensitivity Chosen: ":"Countdown timer set to: ")
                                + items[selectionID],Toast.LENGTH_LONG).show();

                        MainActivity.editor.putInt((lightSensitivitySettings ? "LightSensitivity" : "CountDownTimer"), selectionID);
                        MainActivity.editor.apply();

                        if (lightSensitivitySettings) {

                            // Skipped while BackgroundProcess has no preferences, meaning its
                            // static state has not been set up.
                            if(BackgroundProcess.save != null) {
                                // The raw luminosity is compared with the stored level index, so
                                // with level 2 a luminosity of 3 counts as bright enough: the
                                // countdown time is reloaded and the flash is switched off.
                                if (BackgroundProcess.ProximitySensorClose || BackgroundProcess.luminosity > MainActivity.save.getInt("LightSensitivity", 1)) {
                                    BackgroundProcess.time = BackgroundProcess.LoadCountDownTime();
                                    TurnOffFlash();
                                }
                            }
                        } else {
                            // Index 5 is "Never": the countdown is disabled, and a running timer
                            // is cancelled and released unless the custom time window is checked.
                            if (selectionID == 5) {
                                BackgroundProcess.runCountDownTimer = false;
                                if (!MainActivity.save.getBoolean("CustomTimeChecked", false)) {
                                    if (BackgroundProcess.timerRunning) {
                                        BackgroundProcess.timerRunning = false;
                                        BackgroundProcess.timer.cancel();
                                        BackgroundProcess.timer = null;
                                    }
                                }
                            } else {
                                BackgroundProcess.lastSystemTimeMinute = -1;
                                BackgroundProcess.runCountDownTimer = true;
                            }

                            // While the switch is on, the new duration takes effect immediately
                            // instead of waiting for the next countdown reload.
                            if (MainActivity.save.getBoolean("SwitchOn", false))
                                BackgroundProcess.time = BackgroundProcess.LoadCountDownTime();
                        }
                    }
                });
        return builder.create();
    }

    /**
     * Returns early when the flash is off or the camera permission is missing. It reads the camera
     * parameters only once, and any exception is caught and ignored, which leaves flashLightOn
     * unchanged.
     */
    private void TurnOffFlash() {

            if(!BackgroundProcess.flashLightOn || PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
            try {
                if (MainActivity.parameters == null) {
                    MainActivity.parameters = BackgroundProcess.camera.getParameters();
                }

                MainActivity.parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

                BackgroundProcess.camera.setParameters(MainActivity.parameters);
                BackgroundProcess.camera.stopPreview();
                BackgroundProcess.flashLightOn = false;

            } catch (Exception ex) {
            }
        }
    }
