/*
 * Hosts a Cocos2d-x JavaScript game screen and exposes static methods that reach the running game
 * through the single static instance reference. Each static method copies that reference to a
 * local first; when it is null, the method does nothing or returns a fixed default. Otherwise it
 * posts host-interface calls, dialogs and websocket work to the UI thread, and posts script
 * callbacks and native calls to the GL thread. onCreate picks a game mode from the intent's "type"
 * extra, starts that native mode before the engine is created and registers sensors. Sensor events
 * then go to one of two handlers chosen by isMotionGame. The static reference is set in onCreate
 * and cleared in finish and onDestroy only while it still points to the same instance.
 */
package org.cocos2dx.javascript;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;

import java.net.URI;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import logging.Logger;
import org.java_websocket.client.WebSocketClient;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

import org.java_websocket.handshake.ServerHandshake;

import com.gyf.immersionbar.ImmersionBar;

import client.ClientInterfaceFactory;

import utils.DeviceUtils;
import utils.LocationHelper;

public class CocosClientActivity extends Cocos2dxActivity implements SensorEventListener {

    /**
     * The live instance that every static method acts on. Lambdas posted to other threads read
     * this field again when they run, not the local copy taken by the caller.
     */
    private static CocosClientActivity clientActivity = null;
    /**
     * Static so that it outlives each activity instance, which makes the native library load only
     * once per process however many times the screen is opened.
     */
    private static boolean cocosLibLoaded = false;
    private static final String TAG = CocosClientActivity.class.getSimpleName();
    /**
     * Host callbacks supplied by ClientInterfaceFactory in onCreate. Most static methods skip
     * their work while this is null.
     */
    protected CocosClientInterface cocosClientInterface = null;
    protected SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mGravity;
    /**
     * Latest gravity and magnetic readings, both null until their first event. Linear-acceleration
     * events are dropped until both are present.
     */
    private float[] gravityValues = null;
    private float[] magneticValues = null;
    /**
     * Set to true only in onCreate for the "motion" type. It decides which handler onSensorChanged
     * uses for every event.
     */
    protected boolean isMotionGame = false;
    /**
     * Counts consecutive accelerometer events whose Z value has the opposite sign to mGZ. mGZ
     * holds the accepted Z reading, and 0 means none has been taken yet.
     */
    private int mEventCountSinceGZChanged = 0;
    private float mGZ = 0;
    private Vibrator vibrator;
    /**
     * True while serviceConnection is bound. It keeps bindService and unbindService paired across
     * onPause, onResume and onDestroy.
     */
    private boolean isPlayServiceBound = false;
    private WebSocketClient webSocketClient;
    /**
     * Both callbacks are empty and no binder is kept. Binding with BIND_AUTO_CREATE starts
     * PlayService if it is not already running.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };
    /**
     * Running total per event id, built by analysisRecord and reported as a string by
     * uploadRecord.
     */
    private final Map<String, Integer> mAnalysisRecord = new ConcurrentHashMap<>();
    /**
     * Location reported to the game as "status,latitude,longitude[,address]". It is "-1,0,0" until
     * a query finishes, "0,0,0" on failure or denial, and starts with "1," on success.
     */
    protected String mLocation = "-1,0,0";
    /**
     * Makes getLocation start the permission-checked query only on its first call.
     */
    private boolean firstQuery = true;


    /**
     * Does nothing without an instance. The dialog is built on the UI thread, and either button
     * reports back by evaluating a script callback on the GL thread, so the game hears the answer
     * on its own thread.
     */
    public static void alertDialog(String title, String buttonOK, String buttonCancel) {

        CocosClientActivity activity = clientActivity;
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            new AlertDialog.Builder(Cocos2dxActivity.getContext())
                    .setTitle(title)
                    .setPositiveButton(buttonOK, (dialog, which) -> {
                        clientActivity.runOnGLThread(() -> {
                            Cocos2dxJavascriptJavaBridge.evalString("callStatic_onAlertDialogSubmit()");
                        });
                    })
                    .setNegativeButton(buttonCancel, (dialog, which) -> {
                        clientActivity.runOnGLThread(() -> {
                            Cocos2dxJavascriptJavaBridge.evalString("callStatic_onAlertDialogCancel()");
                        });
                    })
                    .show();
        });
    }

    /**
     * Passes the event to the host on the UI thread without recording it locally.
     */
    public static void analysisPoint(String eventID, String point, String label) {
        CocosClientActivity activity = clientActivity;
        if (activity != null && activity.cocosClientInterface != null) {
            activity.runOnUiThread(() -> {
                clientActivity.cocosClientInterface.onAnalysisPoint(eventID, point, label);
            });

        }
    }

    /**
     * Adds the numeric value of path to the total kept for eventID. For example, "3" then "4" for
     * id "a" gives a total of 7. A null or empty path is ignored, and a non-numeric one only
     * prints a stack trace.
     */
    public static void analysisRecord(String eventID, String path) {
        CocosClientActivity activity = clientActivity;
        if (activity != null && activity.cocosClientInterface != null) {
            if (path != null && path.length() > 0) {
                try {
                    Integer append = Integer.parseInt(path);
                    // The map is written here and read on the UI thread in uploadRecord, so it is a
                    // concurrent map.
                    if (clientActivity.mAnalysisRecord.containsKey(eventID)) {
                        append += clientActivity.mAnalysisRecord.get(eventID);
                    }
                    clientActivity.mAnalysisRecord.put(eventID, append);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Queues nativeBackThread on the GL thread, but only while the activity is neither finishing
     * nor destroyed. This keeps ticks from being posted into an engine that is shutting down.
     */
    public static void backThreadLoop(float dt) {
        Activity activity = clientActivity;
        if (activity != null && !activity.isFinishing() && !clientActivity.isDestroyed()) {
            clientActivity.runOnGLThread(() -> nativeBackThread(dt));
        }
    }

    /**
     * Touch is turned off at once on the calling thread. The host's onDismiss then runs on the UI
     * thread, and only after it does nativeDismiss get queued to the GL thread, so the native side
     * always runs after the host.
     */
    public static void dismiss() {
        CocosClientActivity activity = clientActivity;
        if (activity != null && activity.cocosClientInterface != null) {
            clientActivity.getGLSurfaceView().setTouchEnabled(false);
            activity.runOnUiThread(() -> {
                clientActivity.cocosClientInterface.onDismiss();
                clientActivity.runOnGLThread(clientActivity::nativeDismiss);
            });
        }
    }

    /**
     * Without an instance or host interface, it reports a full battery of 100.
     */
    public static int getBattery() {
        CocosClientActivity activity = clientActivity;
        if (activity != null && activity.cocosClientInterface != null) {
            return activity.cocosClientInterface.onGetBattery();
        } else {
            return 100;
        }
    }

    public static CocosClientActivity getClientActivity() {
        return clientActivity;
    }

    /**
     * The host is called on the calling thread, not the UI thread. The result is 0 when there is
     * no host.
     */
    public static int getDeviceMotionSupported() {
        CocosClientActivity activity = clientActivity;
        if (activity != null && activity.cocosClientInterface != null) {
            return activity.cocosClientInterface.onSupportDeviceMotion();
        }
        return 0;
    }

    public static int getIsInterPackage() {
        CocosClientActivity activity = clientActivity;
        if (activity != null) {
            return activity.cocosClientInterface.onIsInterPackage() ? 1 : 0;
        }
        return 0;
    }

    /**
     * Returns the current value at once and never waits. The first call with an instance starts
     * the permission check and query on the UI thread, so that call usually gets "-1,0,0" and
     * later calls get the result. Without an instance it returns "0,0,0".
     */
    public static String getLocation() {
        CocosClientActivity activity = clientActivity;
        if (activity != null) {
            if (activity.firstQuery) {
                clientActivity.runOnUiThread(() -> PermissionHelper.queryLocationWithPermissionCheck(clientActivity));
                clientActivity.firstQuery = false;
            }
            return clientActivity.mLocation;
        }
        return "0,0,0";
    }

    public static int getSafeAreaBottom() {
        return 0;
    }

    /**
     * Non-zero only on devices that DeviceUtils reports as having a notch. In that case the status
     * bar height is the safe area.
     */
    public static int getSafeAreaHeight() {
        CocosClientActivity activity = clientActivity;
        if (activity != null && DeviceUtils.hasNotch(activity)) {
            return DeviceUtils.getStatusBarHeight(getContext());
        } else {
            return 0;
        }
    }

    public static int getSafeAreaTop() {
        return getSafeAreaHeight();
    }

    /**
     * Defaults to 1 when there is no host, while getDeviceMotionSupported defaults to 0.
     */
    public static int getSoftMotionSupported() {
        CocosClientActivity activity = clientActivity;
        if (activity != null && activity.cocosClientInterface != null) {
            return activity.cocosClientInterface.onSupportSoftMotion();
        }
        return 1;
    }


    public static int getStatusBarHeight() {
        CocosClientActivity activity = clientActivity;
        if (activity != null && DeviceUtils.hasNotch(activity)) {
            return DeviceUtils.getStatusBarHeight(getContext());
        } else {
            return 0;
        }
    }

    /**
     * Converts 66 dp to pixels, rounding to nearest. At density 2.75, 66 * 2.75 = 181.5, plus 0.5
     * gives 182.
     */
    public static int getTitleBarHeight() {
        Context context = clientActivity;
        if (context != null) {
            return  (int) (66 * context.getResources().getDisplayMetrics().density + 0.5f);
        } else {
            return 0;
        }
    }

    /**
     * Used only for motion games. Gravity and magnetic events just store their values. A
     * linear-acceleration event, once both are stored, is multiplied by the inverse of the
     * rotation matrix built from them.
     */
    private void onMotionSensorChanged(SensorEvent event) {
        // A linear-acceleration event that arrives before both readings exist matches none of the
        // branches and is dropped.
        if (magneticValues != null && gravityValues != null && event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
            float[] values = new float[4];
            values[0] = event.values[0];
            values[1] = event.values[1];
            values[2] = event.values[2];
            values[3] = 0;
            // Sixteen-element arrays make getRotationMatrix fill a 4x4 matrix, which is the layout
            // the OpenGL Matrix helpers expect. values[3] = 0 makes the vector a direction.
            float[] R = new float[16];
            float[] I = new float[16];
            float[] outR = new float[16];
            SensorManager.getRotationMatrix(R, I, gravityValues, magneticValues);
            float[] inv = new float[16];

            android.opengl.Matrix.invertM(inv, 0, R, 0);
            android.opengl.Matrix.multiplyMV(outR, 0, inv, 0, values, 0);
            float[] resultOrientation = new float[3];
            SensorManager.getOrientation(R, resultOrientation);
            // Values are divided by -9.81 to turn m/s² into units of g with the sign flipped, so
            // 9.81 becomes -1.0000. The output has six fields plus a trailing constant 0, with a
            // point as the decimal separator in every locale.
            nativeSetAcceleration(String.format(Locale.US, "%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,0", outR[0] / -9.81, outR[1] / -9.81, outR[2] / -9.81, gravityValues[0] / -9.81, gravityValues[1] / -9.81, gravityValues[2] / -9.81));
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            // Keeps the event's own values array rather than a copy.
            magneticValues = event.values;
        } else if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
            gravityValues = event.values;
        }
    }

    // The orientation only flips after the sign of the Z gravity stays reversed for MIN_STEADY_COUNT events.
    private void onPlaySensorChanged(SensorEvent event) {
        // Only accelerometer events count. isLandscape is true when Z is negative and false when
        // it is positive.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float gz = event.values[2];
            // First reading: its sign is sent at once as the starting orientation. A Z of exactly
            // 0 leaves mGZ at 0, so the next event is treated as the first again.
            if (mGZ == 0) {
                mGZ = gz;
                if (gz > 0) {
                    Cocos2dxActivity activity = clientActivity;
                    if (activity != null) {
                        activity.runOnGLThread(() -> nativeSensorChange(false));
                    }
                } else if (gz < 0) {
                    Cocos2dxActivity activity = clientActivity;
                    if (activity != null) {
                        activity.runOnGLThread(() -> nativeSensorChange(true));
                    }
                }
                return;
            }

            // The product is negative only when the signs differ. For example, with mGZ = 9.5 and
            // ten readings of -9 in a row, the tenth sets mGZ to -9, resets the count and sends
            // nativeSensorChange(true).
            if (mGZ * gz < 0) {
                mEventCountSinceGZChanged++;

                int MIN_STEADY_COUNT = 10;
                if (mEventCountSinceGZChanged == MIN_STEADY_COUNT) {
                    mGZ = gz;
                    mEventCountSinceGZChanged = 0;

                    if (gz > 0) {
                        Cocos2dxActivity activity = clientActivity;
                        if (activity != null) {
                            activity.runOnGLThread(() -> nativeSensorChange(false));
                        }
                    } else if (gz < 0) {
                        Cocos2dxActivity activity = clientActivity;
                        if (activity != null) {
                            activity.runOnGLThread(() -> nativeSensorChange(true));
                        }
                    }
                }
            } else {
                // A reading with the same sign as mGZ, or a Z of 0, cancels a pending flip. The
                // ten opposite readings must therefore be consecutive.
                if (mEventCountSinceGZChanged > 0) {
                    mGZ = gz;
                    mEventCountSinceGZChanged = 0;
                }
            }
        }
    }

    /**
     * Tells the game that sharing finished by evaluating its callback on the GL thread.
     */
    public static void onShareResult() {
        CocosClientActivity activity = clientActivity;
        if (activity != null) {
            activity.runOnGLThread(() -> {
                Cocos2dxJavascriptJavaBridge.evalString("callStatic_onShareResult()");
            });
        }
    }

    public static void outputLight(String value) {
        CocosClientActivity activity = clientActivity;
        if (activity != null && activity.cocosClientInterface != null) {
            activity.runOnUiThread(() -> clientActivity.cocosClientInterface.onOutputLight(value));
        }
    }

    /**
     * Unlike its neighbours, this checks for the host inside the UI-thread task, so it posts
     * whenever an instance exists.
     */
    public static void outputPWM(String pin, String value) {
        Activity activity = clientActivity;
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (clientActivity.cocosClientInterface != null) {
                    clientActivity.cocosClientInterface.onOutputPWM(pin, value);
                }
            });
        }
    }

    /**
     * Starts a 10,000,000 ms vibration, about 2.8 hours, which keeps running until stopPhonePWM
     * cancels it.
     */
    public static void outputPhonePWM() {
        CocosClientActivity activity = clientActivity;
        if (activity != null) {
            activity.vibrator.vibrate(10000000);
        }
    }

    public static void remoteLogger(String msg) {
        CocosClientActivity activity = clientActivity;
        if (activity != null && activity.cocosClientInterface != null) {
            activity.runOnUiThread(() -> clientActivity.cocosClientInterface.onReportError(msg));
        }
    }

    /**
     * enable is parsed as an integer on the UI thread. Any value above zero starts device motion,
     * and zero or below stops it.
     */
    public static void setDeviceMotionEnable(String enable) {
        CocosClientActivity activity = clientActivity;
        if (activity != null && activity.cocosClientInterface != null) {
            activity.runOnUiThread(() -> {
                if (Integer.parseInt(enable) > 0) {
                    clientActivity.cocosClientInterface.onStartDeviceMotion();
                } else {
                    clientActivity.cocosClientInterface.onStopDeviceMotion();
                }
            });

        }
    }

    public static void shareLink(String link) {
        CocosClientActivity activity = clientActivity;
        if (activity != null && activity.cocosClientInterface != null) {
            activity.runOnUiThread(() -> {
                clientActivity.cocosClientInterface.onShare(link);
            });

        }
    }

    /**
     * Registers the three sensors that onMotionSensorChanged needs, at game rate. Their events
     * reach that handler only when isMotionGame is set.
     */
    public static void startMotion() {
        CocosClientActivity activity = clientActivity;
        if (activity != null) {
            if (activity.mSensorManager != null) {
                activity.mSensorManager.registerListener(activity, activity.mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_GAME);
                activity.mSensorManager.registerListener(activity, activity.mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
                activity.mSensorManager.registerListener(activity, activity.mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_GAME);
            }
        }
    }

    /**
     * Removes every sensor registered for this activity, including the accelerometer that onCreate
     * registers for "new" games.
     */
    public static void stopMotion() {
        CocosClientActivity activity = clientActivity;
        if (activity != null) {
            if (activity.mSensorManager != null) {
                activity.mSensorManager.unregisterListener(activity);
            }
        }
    }

    public static void stopMotor() {
        CocosClientActivity activity = clientActivity;
        if (activity != null && activity.cocosClientInterface != null) {
            activity.runOnUiThread(()-> clientActivity.cocosClientInterface.onStopMotor());
        }
    }

    public static void stopPhonePWM() {
        CocosClientActivity activity = clientActivity;
        if (activity != null) {
            activity.vibrator.cancel();
        }
    }

    /**
     * type must be an integer effect id. It is passed unchanged to DeviceUtils.
     */
    public static void touchFeedback(String type) {
        if (clientActivity != null) {
            int effectId = Integer.parseInt(type);
            DeviceUtils.performHapticFeedback(clientActivity.getBaseContext(), effectId);
        }
    }

    public static void uploadHistory(String historyID, String historyStr, String honor) {
        CocosClientActivity activity = clientActivity;
        if (activity != null && activity.cocosClientInterface != null) {
            activity.runOnUiThread(() -> {
                clientActivity.cocosClientInterface.onUploadHistory(historyID, historyStr, honor);
            });

        }
    }

    public static void uploadMotionHistory(String historyStr) {
        CocosClientActivity activity = clientActivity;
        if (activity != null && activity.cocosClientInterface != null) {
            activity.runOnUiThread(()-> clientActivity.cocosClientInterface.onUploadMotionHistory(historyStr));
        }
    }

    /**
     * t is read as a float and truncated, so "12.9" becomes 12. The class name is turned into
     * slash form, "org/cocos2dx/javascript/GameData", for the native side to build the GameData.
     * The totals are not cleared after upload.
     */
    public static void uploadRecord(String t, String historyStr, String historyID) {
        CocosClientActivity activity = clientActivity;
        if (activity != null && activity.cocosClientInterface != null) {
            activity.runOnUiThread(() -> {
                int time = Float.valueOf(t).intValue();
                GameData data = nativeSavePlayData(time, GameData.class.getPackage().getName().concat(".").concat(GameData.class.getSimpleName()).replace(".", "/"));
                StringBuilder analysisEvents = new StringBuilder();
                // Totals are joined as "id,count;" for each event, for example "a,7;b,2;". The map's
                // order is unspecified.
                for (String key : clientActivity.mAnalysisRecord.keySet()) {
                    analysisEvents.append(key);
                    analysisEvents.append(",");
                    analysisEvents.append(clientActivity.mAnalysisRecord.get(key));
                    analysisEvents.append(";");
                }
                clientActivity.cocosClientInterface.onUploadRecord(data, historyStr, historyID, analysisEvents.toString());
            });
        }
    }

    public static void uploadRemoteHistory(String version, String deviceId, String uid, String historyID, String honor, String latitude, String longitude, String isInterPackage, String address, String t, String analysis, String operatingList) {
        CocosClientActivity activity = clientActivity;
        if (activity != null && activity.cocosClientInterface != null) {
            activity.runOnUiThread(() -> clientActivity.cocosClientInterface.onUploadRemoteHistory(version, deviceId, uid, historyID, honor, latitude, longitude, isInterPackage, address, t, analysis, operatingList));
        }
    }

    /**
     * The close happens on the UI thread, after the instance and the client are looked up again
     * there.
     */
    public static void websocketClose() {
        CocosClientActivity current = clientActivity;
        if (current == null) {
            return;
        }
        current.runOnUiThread(() -> {
            CocosClientActivity activity = clientActivity;
            if (activity != null) {
                if (activity.webSocketClient != null) {
                    activity.webSocketClient.close();
                }
            }
        });
    }

    /**
     * The URI is parsed on the calling thread before anything is posted. Each connect replaces the
     * client stored in webSocketClient.
     */
    public static void websocketConnect(String url) {
        URI uri = URI.create(url);

        Activity activity = clientActivity;
        if (activity != null) {
            activity.runOnUiThread(() -> {
                clientActivity.webSocketClient = new WebSocketClient(uri) {

                    // These callbacks come from the websocket client's own thread, so every event
                    // is moved to the GL thread before any script is evaluated.
                    @Override
                    public void onOpen(ServerHandshake serverHandshakeData) {
                        if (clientActivity != null) {
                            clientActivity.runOnGLThread(() -> notifyOpen());
                        }
                    }

                    @Override
                    public void onMessage(String message) {
                        if (clientActivity != null) {
                            clientActivity.runOnGLThread(() -> notifyMessage(message));

                        }
                    }

                    @Override
                    public void onClose(int code, String reason, boolean remote) {
                        if (clientActivity != null) {
                            clientActivity.runOnGLThread(() -> notifyClose());

                        }
                    }

                    @Override
                    public void onError(Exception ex) {
                        if (clientActivity != null) {
                            clientActivity.runOnGLThread(() -> notifyError());

                        }
                    }

                    private void notifyOpen() {
                        Cocos2dxJavascriptJavaBridge.evalString("callStatic_websocket_onopen()");
                    }

                    private void notifyClose() {
                        Cocos2dxJavascriptJavaBridge.evalString("callStatic_websocket_onclose()");
                    }

                    private void notifyError() {
                        Cocos2dxJavascriptJavaBridge.evalString("callStatic_websocket_onerror()");
                    }

                    private void notifyMessage(String message) {
                        // Escaped so the message stays a single JavaScript string literal.
                        Cocos2dxJavascriptJavaBridge.evalString("callStatic_websocket_onmessage(\"" + message.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\")");
                    }
                };
                clientActivity.webSocketClient.connect();
            });
        }
    }

    /**
     * A message is dropped without notice unless a client exists and is open when the UI-thread
     * task runs.
     */
    public static void websocketSend(String s) {
        CocosClientActivity current = clientActivity;
        if (current == null) {
            return;
        }
        current.runOnUiThread(()-> {
            CocosClientActivity activity = clientActivity;
            if (activity != null) {
                if (activity.webSocketClient != null && activity.webSocketClient.isOpen()) {
                    activity.webSocketClient.send(s);
                }
            }
        });
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Motion games handle motion sensors. The accelerometer registered for "new" games goes
        // to onPlaySensorChanged.
        if (isMotionGame) {
            onMotionSensorChanged(event);
        } else {
            onPlaySensorChanged(event);
        }
    }

    protected static native void nativeBackThread(float dt);
    /**
     * t is the value truncated in uploadRecord. className is the slash-form name of the class the
     * native side fills.
     */
    protected static native GameData nativeSavePlayData(int t, String className);

    protected native void nativeDismiss();

    protected native boolean nativeMotion();

    protected native boolean nativeNewGame(int skinID, int skinVersion, String skinUrl, boolean isDualMotor, boolean isSuckMotor);

    protected native boolean nativeRemote(String skinPath, int skinID, int skinVersion, boolean isUseCache, boolean isDualMotor, boolean isSuckMotor, String myUrl, String opUrl, int historyLimitSeconds);

    protected native boolean nativeReplayGame(String jsonStr, int historyType, int skinID, int skinVersion, String skinUrl, boolean isBackEnable);

    protected native void nativeSensorChange(boolean isLandscape);

    protected native void nativeSetAcceleration(String str);

    protected native boolean nativeStageShow();

    /**
     * Passes every result on to the host, after the superclass has handled it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (clientActivity != null && clientActivity.cocosClientInterface != null) {
            clientActivity.cocosClientInterface.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The library must be loaded before the native mode calls below.
        if (!cocosLibLoaded) {
            System.loadLibrary("cocos2djs");
            cocosLibLoaded = true;
        }
        cocosClientInterface = ClientInterfaceFactory.getClientInterface();
        // The instance is published before any native call, so static methods called during
        // start-up can already reach it.
        clientActivity = this;
        Intent intent = getIntent();
        String type = intent.getStringExtra("type");
        // A type that matches no case starts no native mode.
        switch (type) {
            case "motion":
                isMotionGame = true;
                nativeMotion();
                break;
            case "new":
                nativeNewGame(intent.getIntExtra("skinID", 0), intent.getIntExtra("skinVersion", 0), intent.getStringExtra("skinUrl"), intent.getBooleanExtra("isDualMotor", false), intent.getBooleanExtra("isSuckMotor", false));
                break;
            case "remote":
                // The intent values are passed in position. Cache use is fixed to true and the
                // last argument to -1.
                nativeRemote(intent.getStringExtra("host"), intent.getIntExtra("remoteID", 0), intent.getIntExtra("senderID", 0), true, intent.getBooleanExtra("isDualMotor", false), intent.getBooleanExtra("isSuck", false), intent.getStringExtra("avatar"), intent.getStringExtra("nickname"), -1);
                break;
            case "replay":
                // If there is no "version" extra, -1 is passed; if there is no "preview" extra,
                // true is passed as isBackEnable.
                nativeReplayGame(intent.getStringExtra("path"), intent.getIntExtra("version", -1), intent.getIntExtra("skinID", 0), intent.getIntExtra("skinVersion", 0), intent.getStringExtra("skinUrl"), intent.getBooleanExtra("preview", true));
                break;
            case "stage":
                nativeStageShow();
                break;
        }
        // The native mode is chosen before the superclass sets up the engine.
        super.onCreate(savedInstanceState);
        setKeepScreenOn(true);
        setEnableVirtualButton(false);

        vibrator = (Vibrator) clientActivity.getContext().getSystemService(Context.VIBRATOR_SERVICE);

        ImmersionBar.with(this).transparentStatusBar().statusBarDarkFont(true).navigationBarColor("#90000000").navigationBarDarkIcon(true).init();

        // "new" games register the accelerometer now. "motion" games only get the manager here and
        // need startMotion to register their sensors.
        if (type.equals("new") || type.equals("motion")) {
            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            if (mSensorManager != null) {
                if (type.equals("new")) {
                    mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
                }
            }
        }
    }

    @Override
    public void finish() {
        // Clearing this here turns later static calls into no-ops while the activity finishes.
        if (clientActivity == this) {
            clientActivity = null;
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds a service left bound by onPause if onResume never ran.
        if (isPlayServiceBound) {
            isPlayServiceBound = false;
            unbindService(serviceConnection);
        }
        // This instance's own sensor listeners are removed, whether or not finish() has already
        // cleared the static reference. As in finish(), the reference is cleared only when it
        // points to this instance, so destroying an older activity doesn't detach a newer one.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        if (clientActivity == this) {
            clientActivity = null;
        }
    }

    /**
     * Marks the location as unavailable, the same as a failed query.
     */
    public void onLocationDenied() {
        mLocation = "0,0,0";
        Logger.tag(TAG).log("location denied = " + mLocation);
    }

    public void onLocationNeverAskAgain() {
        mLocation = "0,0,0";
        Logger.tag(TAG).log("location never ask again = " + mLocation);
    }

    /**
     * Binds PlayService while the screen is in the background, unless it is finishing. The flag
     * stops a second bind if onPause runs again before onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!isPlayServiceBound) {
            if (!isFinishing()) {
                isPlayServiceBound = true;
                bindService(new Intent(this, PlayService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @SuppressLint("NeedOnRequestPermissionsResult")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result is passed on to PermissionHelper, which started the location request in
        // getLocation.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to the foreground releases the binding made in onPause.
        if (isPlayServiceBound) {
            isPlayServiceBound = false;
            unbindService(serviceConnection);
        }
    }

    /**
     * Builds mLocation from a single LocationHelper reading. For example, latitude 31.2 and
     * longitude 121.5 give "1,31.2,121.5", and ",<address>" is added when an address is found.
     */
    public void queryLocation() {
        LocationHelper locationHelper = new LocationHelper(this);
        Location location = locationHelper.getLocation();
        if (location != null) {
            String address = locationHelper.getAddress(location);
            mLocation = "1,";
            mLocation += location.getLatitude() + ",";
            mLocation += location.getLongitude();
            if (address != null) {
                mLocation += "," + address;
            }
        } else {
            mLocation = "0,0,0";
        }
        Logger.tag(TAG).log("location = " + mLocation);
    }

    /**
     * Implemented by the host. Most calls arrive on the UI thread through the static methods.
     * onGetBattery, onIsInterPackage, onSupportDeviceMotion and onSupportSoftMotion run on
     * whatever thread called the static method, and onActivityResult runs on the activity's
     * thread.
     */
    public interface CocosClientInterface {
        void onActivityResult(int requestCode, int resultCode, Intent data);

        void onAnalysisPoint(String eventID, String point, String label);

        void onDismiss();

        int onGetBattery();

        boolean onIsInterPackage();

        void onOutputLight(String value);

        void onOutputPWM(String pin, String value);

        void onReportError(String message);

        void onShare(String link);

        void onStartDeviceMotion();

        void onStopDeviceMotion();

        void onStopMotor();

        int onSupportDeviceMotion();

        int onSupportSoftMotion();

        void onUploadHistory(String historyID, String historyStr, String honor);

        void onUploadMotionHistory(String historyStr);

        /**
         * analysis is the "id,count;" string built from the recorded event totals.
         */
        void onUploadRecord(GameData gameData, String historyStr, String historyID, String analysis);

        void onUploadRemoteHistory(String version, String deviceId, String uid, String historyID, String honor, String latitude, String longitude, String isInterPackage, String address, String t, String analysis, String operatingList);
    }
}
