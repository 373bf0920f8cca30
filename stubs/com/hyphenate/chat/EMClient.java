// Stand-in for the chat SDK (see README): its local work in memory; no chat server.
// Sign-in is not rebuilt: any non-empty user name and password sign in. As in the SDK, login and
// logout call back on a thread of their own.
package com.hyphenate.chat;

import android.content.Context;

import com.hyphenate.EMCallBack;

public class EMClient {
    private static final EMClient INSTANCE = new EMClient();
    /** The SDK's error codes for an empty user name and an empty password. */
    private static final int INVALID_USER_NAME = 101;
    private static final int INVALID_PASSWORD = 102;

    private final EMChatManager chatManager = new EMChatManager();
    private Context context;
    private EMOptions options;
    private boolean debugMode;
    private volatile String currentUser;
    private volatile String fcmToken;

    public static EMClient getInstance() {
        return INSTANCE;
    }

    /**
     * Only keeps the context and options. The SDK also signs the last user back in at init when
     * autoLogin is set, which never happens here.
     */
    public void init(Context context, EMOptions options) {
        this.context = context;
        this.options = options;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public String getCurrentUser() {
        return currentUser;
    }

    public void login(String username, String password, EMCallBack callback) {
        new Thread(() -> {
            if (username == null || username.isEmpty()) {
                callback.onError(INVALID_USER_NAME, "the user name is empty");
            } else if (password == null || password.isEmpty()) {
                callback.onError(INVALID_PASSWORD, "the password is empty");
            } else {
                currentUser = username;
                callback.onSuccess();
            }
        }).start();
    }

    public void logout(boolean unbindToken, EMCallBack callback) {
        new Thread(() -> {
            currentUser = null;
            fcmToken = null;
            callback.onSuccess();
        }).start();
    }

    public void sendFCMTokenToServer(String token) {
        fcmToken = token;
    }
}
