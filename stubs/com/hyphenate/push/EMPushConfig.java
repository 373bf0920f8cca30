// Stand-in for the chat SDK (see README): its local work in memory; no chat server.
package com.hyphenate.push;

import android.content.Context;

public class EMPushConfig {
    private final String fcmSenderId;

    private EMPushConfig(String fcmSenderId) {
        this.fcmSenderId = fcmSenderId;
    }

    public String getFcmSenderId() {
        return fcmSenderId;
    }

    public static class Builder {
        private final Context context;
        private String fcmSenderId;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder enableFCM(String senderId) {
            fcmSenderId = senderId;
            return this;
        }

        public EMPushConfig build() {
            return new EMPushConfig(fcmSenderId);
        }
    }
}
