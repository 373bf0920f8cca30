// Stand-in for the chat SDK (see README): its local work in memory; no chat server.
package com.hyphenate.chat;

import java.io.File;

public class EMVoiceMessageBody extends EMMessageBody {
    private final String localUrl;
    private final int length;

    public EMVoiceMessageBody(File voiceFile, int duration) {
        this.localUrl = voiceFile.getPath();
        this.length = duration;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    /** The duration, in seconds. */
    public int getLength() {
        return length;
    }
}
