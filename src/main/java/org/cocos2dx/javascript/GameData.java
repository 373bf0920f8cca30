/*
 * A mutable holder with one public field that callers set directly. A new instance starts with
 * playTime at 0.
 */
package org.cocos2dx.javascript;

/**
 * One game's record: nativeSavePlayData creates it through the no-argument constructor and fills
 * it, and onUploadRecord hands it on to the client.
 */
public class GameData {
    /** The play time, in seconds. */
    public int playTime;

    public GameData() {
    }
}
