package tk.alvera.automaticflashlight;

/** The app keeps its state in static fields, which live on from one test to the next. */
final class AppState {

    static void reset() {
        if (BackgroundProcess.timer != null) BackgroundProcess.timer.cancel();
        BackgroundProcess.save = null;
        BackgroundProcess.camera = null;
        BackgroundProcess.parameters = null;
        BackgroundProcess.flashLightOn = false;
        BackgroundProcess.flashOffByCountDownTimer = false;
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
    }
}
