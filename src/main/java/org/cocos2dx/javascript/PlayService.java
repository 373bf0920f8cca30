/*
 * A bound service whose only job is to exist while a client holds it. onBind hands every client
 * the same Binder, which adds no methods.
 */
package org.cocos2dx.javascript;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound by CocosClientActivity while the game is in the background, and unbound on resume.
 */
public class PlayService extends Service {
    private final IBinder binder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
