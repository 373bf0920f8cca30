/*
 * Drives CocosClientActivity through Robolectric and checks what it sends in three directions.
 * Host calls are recorded by HostApp in calls and arguments. Native calls are read back from log
 * lines tagged cocos2djs, and scripts sent to the game from log lines tagged
 * Cocos2dxJavascriptJavaBridge. Each test goes through launch, which installs or clears the host
 * interface and registers shadow sensors before setup, then drives the activity mostly through its
 * static entry points. AddressLookup replaces Geocoder's lookup so each test sets its addresses,
 * and tearDown destroys any activity still alive.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import client.ClientInterfaceFactory;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CocosClientActivityTest.AddressLookup.class)
public class CocosClientActivityTest {
    /**
     * Every sensor type the activity may ask for. Each is added to the shadow sensor manager
     * before setup, so getDefaultSensor finds it.
     */
    private static final int[] SENSORS = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GRAVITY};
    /**
     * JUnit builds a new test instance per method, so each test gets a fresh host with empty
     * records. It is constructed with false, while GameExample passes true for a printing host.
     */
    private final HostApp host = new HostApp(false);
    /**
     * Both fields are replaced on every launch, so tearDown only reaches the latest activity.
     */
    private ActivityController<CocosClientActivity> controller;
    private CocosClientActivity activity;

    /**
     * Order matters. The host goes into the factory before the activity is built. Sensors are
     * added after controller.get(), whose activity supplies the sensor service, but before setup
     * runs create, start and resume, so any registration during those steps finds them.
     */
    private CocosClientActivity launch(Intent extras, boolean withHost) {
        // Passing null clears whatever an earlier launch left in the static factory, so the
        // fallback answers can be tested.
        ClientInterfaceFactory.setClientInterface(withHost ? host.client : null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CocosClientActivity.class).putExtras(extras);
        controller = Robolectric.buildActivity(CocosClientActivity.class, intent);
        activity = controller.get();
        for (int type : SENSORS) {
            sensors().addSensor(ShadowSensor.newInstance(type));
        }
        controller.setup();
        return activity;
    }

    private CocosClientActivity launch(String type) {
        return launch(new Intent().putExtra("type", type), true);
    }

    private ShadowSensorManager sensors() {
        return shadowOf((SensorManager) activity.getSystemService(Activity.SENSOR_SERVICE));
    }

    private Sensor sensor(int type) {
        return ((SensorManager) activity.getSystemService(Activity.SENSOR_SERVICE)).getDefaultSensor(type);
    }

    /**
     * Feeds a reading straight into the activity's listener with a fixed timestamp of 1, bypassing
     * the shadow manager.
     */
    private void sense(int type, float... values) {
        activity.onSensorChanged(SensorEventBuilder.newBuilder(sensor(type), values).setTimestamp(1).build());
    }

    /**
     * Returns the logged message texts for one tag, in the order they were written.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        ShadowLog.getLogsForTag(tag).forEach(item -> messages.add(item.msg));
        return messages;
    }

    private static List<String> nativeCalls() {
        // Idles the main looper first, so anything the activity posted there has run and logged
        // before the read.
        shadowOf(Looper.getMainLooper()).idle();
        return logs("cocos2djs");
    }

    private static List<String> scripts() {
        shadowOf(Looper.getMainLooper()).idle();
        return logs("Cocos2dxJavascriptJavaBridge");
    }

    @After
    public void tearDown() {
        // Only a live activity is destroyed, since several tests destroy their own.
        if (activity != null && !activity.isDestroyed()) {
            controller.destroy();
        }
    }

    @Test
    public void launchesEachTypeWithItsNativeCallScreenAndBars() {
        // Every launch carries the full set of extras, so each expected string shows only what
        // that type picks out of them.
        String[][] launches = {
                {"motion", "nativeMotion()"},
                {"new", "nativeNewGame(7, 2, skin.zip, true, false)"},
                {"remote", "nativeRemote(host, 3, 4, true, false, true, avatar, nick, -1)"},
                {"replay", "nativeReplayGame(path, 1, 7, 2, skin.zip, false)"},
                {"stage", "nativeStageShow()"}};
        for (String[] launch : launches) {
            // isDualMotor is true only for the "new" launch.
            launch(new Intent().putExtra("type", launch[0]).putExtra("skinID", 7).putExtra("skinVersion", 2)
                    .putExtra("skinUrl", "skin.zip").putExtra("isDualMotor", launch[0].equals("new")).putExtra("isSuck", true)
                    .putExtra("host", "host").putExtra("remoteID", 3).putExtra("senderID", 4).putExtra("avatar", "avatar")
                    .putExtra("nickname", "nick").putExtra("path", "path").putExtra("version", 1).putExtra("preview", false), true);
            assertEquals(launch[1], nativeCalls().get(0));
            assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
            assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
            assertEquals(0x90000000, activity.getWindow().getNavigationBarColor());
            int bars = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            // Masks with just the three expected flags, so other visibility flags the activity
            // sets do not affect the check.
            assertEquals(bars, activity.getWindow().getDecorView().getSystemUiVisibility() & bars);
            // Only a new game listens to the accelerometer from launch; every other type must not.
            assertEquals(launch[0].equals("new"), sensors().hasListener(activity, sensor(Sensor.TYPE_ACCELEROMETER)));
            // Destroying and clearing the log on each pass keeps the next launch's native call at
            // index 0.
            controller.destroy();
            ShadowLog.clear();
        }
    }

    @Test
    public void alertDialogSendsSubmitAndCancelScripts() {
        // Each alertDialog call shows a fresh dialog. Clicking positive on the first and negative
        // on the second must give the submit script, then the cancel script.
        launch("stage");
        CocosClientActivity.alertDialog("Quit?", "Yes", "No");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CocosClientActivity.alertDialog("Quit?", "Yes", "No");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(List.of("callStatic_onAlertDialogSubmit()", "callStatic_onAlertDialogCancel()"), scripts());
    }

    @Test
    public void analysisTotalsAreUploadedWithTheRecord() {
        // Records are totalled per key. 3 and 4 sum to 7, while "x" and "" add nothing, which
        // gives "jumps,7;". The point reaches the host at once as call 0. The upload is call 1,
        // with GameData first and then history, id and the totals string.
        launch("new");
        CocosClientActivity.analysisPoint("level", "start", "1");
        CocosClientActivity.analysisRecord("jumps", "3");
        CocosClientActivity.analysisRecord("jumps", "4");
        CocosClientActivity.analysisRecord("jumps", "x");
        CocosClientActivity.analysisRecord("jumps", "");
        CocosClientActivity.uploadRecord("12.9", "history", "id");
        assertEquals("onAnalysisPoint[level, start, 1]", host.calls.get(0));
        Object[] upload = host.arguments.get(1);
        // The seconds string "12.9" arrives as 12.
        assertEquals(12, ((GameData) upload[0]).playTime);
        assertEquals(List.of("history", "id", "jumps,7;"), List.of(upload).subList(1, 4));
        // The native save call is logged with the same 12 and the GameData argument shown as its
        // class path.
        assertTrue(nativeCalls().contains("nativeSavePlayData(12, org/cocos2dx/javascript/GameData)"));
    }

    @Test
    public void backThreadTicksOnlyWhileTheActivityLives() {
        launch("new");
        CocosClientActivity.backThreadLoop(0.5f);
        activity.finish();
        CocosClientActivity.backThreadLoop(0.25f);
        assertEquals(List.of("nativeBackThread(0.500000)"), nativeCalls().subList(1, nativeCalls().size()));
        assertNull(CocosClientActivity.getClientActivity());
    }

    @Test
    public void dismissTurnsTouchOffThenTellsHostThenNative() {
        launch("stage");
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        // Before dismiss the GL surface view consumes a touch, and afterwards it refuses it.
        assertTrue(activity.getGLSurfaceView().onTouchEvent(touch));
        CocosClientActivity.dismiss();
        assertFalse(activity.getGLSurfaceView().onTouchEvent(touch));
        assertEquals(List.of("onDismiss[]"), host.calls);
        // Index 0 is the launch call, so the dismiss is the next native call.
        assertEquals("nativeDismiss()", nativeCalls().get(1));
    }

    @Test
    public void queriesAskTheHostOrFallBack() {
        launch("stage");
        assertEquals(80, CocosClientActivity.getBattery());
        assertEquals(2, CocosClientActivity.getDeviceMotionSupported());
        assertEquals(2, CocosClientActivity.getSoftMotionSupported());
        assertEquals(1, CocosClientActivity.getIsInterPackage());
        controller.destroy();
        launch(new Intent().putExtra("type", "stage"), false);
        assertEquals(100, CocosClientActivity.getBattery());
        assertEquals(0, CocosClientActivity.getDeviceMotionSupported());
        assertEquals(1, CocosClientActivity.getSoftMotionSupported());
        activity.finish();
        assertEquals(0, CocosClientActivity.getIsInterPackage());
    }

    private LocationManager locations() {
        return (LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE);
    }

    private static Location location(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /** Geocoder's lookup, answering the addresses that a test sets, or failing when it sets none. */
    @Implements(Geocoder.class)
    public static class AddressLookup {
        /**
         * Static so tests can set it while Robolectric creates the shadow instance itself.
         */
        static List<Address> addresses;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
            if (addresses == null) {
                throw new IOException("no geocoder service");
            }
            return addresses;
        }
    }

    @Test
    public void locationWithPermissionGivesCoordinatesAndAddress() {
        // Granted on the application before launch, so the activity's permission check succeeds.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch("stage");
        shadowOf(locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER, 31.25, 121.5));
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "1 Bund Road");
        AddressLookup.addresses = List.of(address);
        assertEquals("1,31.25,121.5,1 Bund Road", CocosClientActivity.getLocation());

        shadowOf(locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        shadowOf(locations()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(LocationManager.NETWORK_PROVIDER, 2, 3));
        AddressLookup.addresses = List.of();
        // queryLocation is called directly, which refreshes mLocation without going through the
        // permission check.
        activity.queryLocation();
        assertEquals("1,2.0,3.0", activity.mLocation);
        AddressLookup.addresses = null;
        activity.queryLocation();
        assertEquals("1,2.0,3.0", activity.mLocation);
        shadowOf(locations()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        activity.queryLocation();
        assertEquals("0,0,0", activity.mLocation);
    }

    @Test
    public void locationWithoutPermissionIsRequestedThenDeniedOrNeverAskedAgain() {
        // Without the permission, getLocation only requests it. With a rationale the refusal logs
        // a denial, and without one it logs never ask again. A grant under another request code
        // logs nothing, and a grant under the right code runs the query, logging the empty 0,0,0
        // answer.
        launch("stage");
        CocosClientActivity.getLocation();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION), List.of(asked));
        int[] refused = {PackageManager.PERMISSION_DENIED};
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], true);
        activity.onRequestPermissionsResult(PermissionHelper.REQUEST_QUERY_LOCATION, asked, refused);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], false);
        activity.onRequestPermissionsResult(PermissionHelper.REQUEST_QUERY_LOCATION, asked, refused);
        // A grant under a different request code must leave the log unchanged.
        activity.onRequestPermissionsResult(PermissionHelper.REQUEST_QUERY_LOCATION + 1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("location denied = 0,0,0", "location never ask again = 0,0,0"), logs("CocosClientActivity"));
        activity.onRequestPermissionsResult(PermissionHelper.REQUEST_QUERY_LOCATION, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("location = 0,0,0", logs("CocosClientActivity").get(2));
    }

    @Test
    public void barHeightsFollowDensityAndNotch() {
        launch("stage");
        float density = activity.getResources().getDisplayMetrics().density;
        assertEquals((int) (66 * density + 0.5f), CocosClientActivity.getTitleBarHeight());
        assertEquals(0, CocosClientActivity.getSafeAreaTop());
        assertEquals(0, CocosClientActivity.getStatusBarHeight());
        activity.finish();
        assertEquals(0, CocosClientActivity.getTitleBarHeight());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void motionSensorsTurnLinearAccelerationIntoTheAccelerationString() {
        // The first linear reading comes before any gravity or magnetic data and sends nothing.
        // The second sends values divided by -9.81, so 1 gives -0.1019 and 3 gives -0.3058.
        // Gravity 9.81 likewise gives -1.0000.
        launch("motion");
        CocosClientActivity.startMotion();
        for (int type : new int[]{Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GRAVITY}) {
            assertTrue(sensors().hasListener(activity, sensor(type)));
        }
        sense(Sensor.TYPE_LINEAR_ACCELERATION, 1, 2, 3);
        sense(Sensor.TYPE_GRAVITY, 0, 0, 9.81f);
        sense(Sensor.TYPE_MAGNETIC_FIELD, 0, 22, -40);
        sense(Sensor.TYPE_LINEAR_ACCELERATION, 1, 2, 3);
        List<String> calls = nativeCalls();
        assertEquals(List.of("nativeMotion()", "nativeSetAcceleration(-0.1019,-0.2039,-0.3058,-0.0000,-0.0000,-1.0000,0)"), calls);
        CocosClientActivity.stopMotion();
        assertFalse(sensors().hasListener(activity));
    }

    @Test
    public void newGameFlipsOrientationAfterTenSteadyOppositeReadings() {
        launch("new");
        sense(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f);
        for (int i = 0; i < 9; i++) {
            sense(Sensor.TYPE_ACCELEROMETER, 0, 0, -9.8f);
        }
        sense(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f);
        for (int i = 0; i < 10; i++) {
            sense(Sensor.TYPE_ACCELEROMETER, 0, 0, -9.8f);
        }
        assertEquals(List.of("nativeSensorChange(false)", "nativeSensorChange(true)"), nativeCalls().subList(1, 3));
    }

    @Test
    public void forwardsScriptCallsToTheHost() {
        launch("new");
        CocosClientActivity.shareLink("link");
        CocosClientActivity.outputLight("5");
        CocosClientActivity.outputPWM("2", "128");
        CocosClientActivity.stopMotor();
        CocosClientActivity.remoteLogger("oops");
        CocosClientActivity.setDeviceMotionEnable("1");
        CocosClientActivity.setDeviceMotionEnable("0");
        CocosClientActivity.uploadHistory("h1", "data", "gold");
        CocosClientActivity.uploadMotionHistory("motion");
        CocosClientActivity.uploadRemoteHistory("v", "d", "u", "h", "o", "1", "2", "0", "a", "9", "n", "ops");
        assertEquals(List.of("onShare[link]", "onOutputLight[5]", "onOutputPWM[2, 128]", "onStopMotor[]", "onReportError[oops]",
                "onStartDeviceMotion[]", "onStopDeviceMotion[]", "onUploadHistory[h1, data, gold]", "onUploadMotionHistory[motion]",
                "onUploadRemoteHistory[v, d, u, h, o, 1, 2, 0, a, 9, n, ops]"), host.calls);
        CocosClientActivity.onShareResult();
        assertEquals(List.of("callStatic_onShareResult()"), scripts());
        Intent data = new Intent("result");
        shadowOf(activity).callOnActivityResult(5, Activity.RESULT_OK, data);
        // The host's last recorded argument array holds the three onActivityResult values.
        assertEquals(List.of(5, Activity.RESULT_OK, data), List.of(host.arguments.get(host.arguments.size() - 1)));
    }

    @Test
    public void phoneVibratesAndTouchFeedbackPlaysItsEffect() {
        launch("new");
        Vibrator vibrator = (Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE);
        CocosClientActivity.outputPhonePWM();
        assertTrue(shadowOf(vibrator).isVibrating());
        CocosClientActivity.stopPhonePWM();
        assertFalse(shadowOf(vibrator).isVibrating());
        CocosClientActivity.touchFeedback(String.valueOf(VibrationEffect.EFFECT_TICK));
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void playServiceIsBoundWhilePausedAndFinishClearsTheActivity() {
        launch("new");
        controller.pause();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        controller.resume();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        activity.finish();
        assertNull(CocosClientActivity.getClientActivity());
    }

    @Test
    public void destroyStopsItsOwnSensorsAndDetachesOnlyItself() {
        launch("motion");
        CocosClientActivity.startMotion();
        controller.pause().stop().destroy();
        assertFalse(sensors().hasListener(activity));
        assertNull(CocosClientActivity.getClientActivity());

        launch("new");
        CocosClientActivity older = activity;
        ActivityController<CocosClientActivity> olderController = controller;
        older.finish();
        launch("new");
        olderController.pause().stop().destroy();
        assertFalse(sensors().hasListener(older));
        assertTrue(sensors().hasListener(activity));
        assertSame(activity, CocosClientActivity.getClientActivity());
    }

    @Test
    public void websocketConnectsSendsReceivesClosesAndReportsErrors() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            public void onMessage(WebSocket conn, String message) {
                conn.send("echo \"" + message + "\"\n");
            }

            public void onError(WebSocket conn, Exception ex) {
            }

            public void onStart() {
                started.countDown();
            }
        };
        server.start();
        // Waits until the server is listening, so getPort gives the bound port.
        assertTrue(started.await(10, TimeUnit.SECONDS));
        int port = server.getPort();
        try {
            launch("new");
            CocosClientActivity.websocketConnect("ws://127.0.0.1:" + port);
            // The socket reports on its own threads, so each step polls for its script instead of
            // asserting at once.
            awaitScript("callStatic_websocket_onopen()");
            CocosClientActivity.websocketSend("hi");
            awaitScript("callStatic_websocket_onmessage(\"echo \\\"hi\\\"\\n\")");
            CocosClientActivity.websocketClose();
            awaitScript("callStatic_websocket_onclose()");
        } finally {
            server.stop(1000);
        }
        CocosClientActivity.websocketConnect("ws://127.0.0.1:" + port);
        awaitScript("callStatic_websocket_onerror()");
    }

    /**
     * Polls every 20 ms for up to 10 seconds, idling the main looper on each check through
     * scripts(). It fails with the missing script as the message.
     */
    private static void awaitScript(String script) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!scripts().contains(script) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(script, scripts().contains(script));
    }
}
