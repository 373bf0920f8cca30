// Stand-in for the chat SDK (see README): its local work in memory; no chat server.
package com.hyphenate.push;

public enum EMPushType {
    FCM
}
