// Stand-in for the Flutter engine's embedding (not served): only the members that the plug-in calls.
package io.flutter.plugin.common;

/**
 * Keeps the handler that a channel sets, under the channel's name; a null handler clears it. The
 * host reaches a plug-in by looking up its channel's handler here.
 */
public interface BinaryMessenger {
    /**
     * Handler is Object here, not BinaryMessageHandler.
     */
    void setMessageHandler(String channel, Object handler);
}
