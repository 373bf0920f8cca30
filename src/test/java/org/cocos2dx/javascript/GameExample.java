/*
 * Runs a short session without assertions, meant for reading on the console. It installs a
 * printing host, launches a new game with skin extras, then makes the calls a game script would,
 * printing the query answers. getLocation is printed twice, with the main looper idled in between
 * so posted work has run. The activity is finished before the controller steps it down to destroy.
 */
package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import client.ClientInterfaceFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start of the game activity, as the README runs it: Android (Robolectric) hosts the activity,
 * a printing CocosClientInterface stands for the host app, and the calls below stand for the
 * game's scripts.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    @Test
    public void run() {
        // Set before the activity is built, so the activity finds this host in the factory.
        ClientInterfaceFactory.setClientInterface(new HostApp(true).client);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CocosClientActivity.class)
                .putExtra("type", "new").putExtra("skinID", 7).putExtra("skinVersion", 2)
                .putExtra("skinUrl", "https://example.invalid/skins/7.zip").putExtra("isDualMotor", true);
        // setup runs create, start and resume before any script-style call is made.
        ActivityController<CocosClientActivity> controller = Robolectric.buildActivity(CocosClientActivity.class, intent).setup();

        CocosClientActivity.analysisPoint("level", "start", "1");
        CocosClientActivity.analysisRecord("jumps", "3");
        CocosClientActivity.analysisRecord("jumps", "4");
        CocosClientActivity.uploadRecord("12.9", "history", "42");
        CocosClientActivity.backThreadLoop(0.016f);
        CocosClientActivity.shareLink("https://example.invalid/share");
        CocosClientActivity.onShareResult();
        System.out.println("getBattery() = " + CocosClientActivity.getBattery());
        System.out.println("getTitleBarHeight() = " + CocosClientActivity.getTitleBarHeight());
        System.out.println("getLocation() = " + CocosClientActivity.getLocation());
        // Lets the work posted to the main looper run, so the second getLocation can differ from
        // the first.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("getLocation() = " + CocosClientActivity.getLocation());

        // finish comes first, then the lifecycle steps down through pause and stop to destroy.
        controller.get().finish();
        controller.pause().stop().destroy();
    }
}
