/*
 * Keeps one process-wide CocosClientInterface in a static field. Whatever was set last is what
 * getClientInterface returns, so the host app sets it before the activity is built.
 */
package client;

import org.cocos2dx.javascript.CocosClientActivity;

/**
 * Holds the CocosClientInterface that the app which starts the game hands in.
 */
public final class ClientInterfaceFactory {
    private static CocosClientActivity.CocosClientInterface clientInterface;

    private ClientInterfaceFactory() {
    }

    public static void setClientInterface(CocosClientActivity.CocosClientInterface clientInterface) {
        ClientInterfaceFactory.clientInterface = clientInterface;
    }

    public static CocosClientActivity.CocosClientInterface getClientInterface() {
        // This is null until setClientInterface runs, and again after null is passed, as the tests
        // do to launch without a host.
        return clientInterface;
    }
}
