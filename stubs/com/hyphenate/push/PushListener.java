// Stand-in for the chat SDK (see README): its local work in memory; no chat server.
package com.hyphenate.push;

public abstract class PushListener {
    public abstract void onError(EMPushType pushType, long errorCode);

    public abstract void onBindTokenSuccess(EMPushType pushType, String token);

    /**
     * The base check: a push type is supported when the config enables it.
     */
    public boolean isSupportPush(EMPushType pushType, EMPushConfig pushConfig) {
        return pushType == EMPushType.FCM && pushConfig != null && pushConfig.getFcmSenderId() != null;
    }
}
