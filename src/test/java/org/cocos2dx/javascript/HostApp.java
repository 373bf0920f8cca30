/*
 * Builds a dynamic proxy for CocosClientInterface so that a test can read back, in order, every
 * call made on its host through calls and arguments, while each call gets a fixed answer chosen by
 * its return type.
 */
package org.cocos2dx.javascript;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands for the host app in tests: a CocosClientInterface that records each call as
 * "name[args]", prints it when asked to, and answers battery 80, motion support 2 and
 * inter-package true.
 */
final class HostApp {
    final List<String> calls = new ArrayList<>();
    final List<Object[]> arguments = new ArrayList<>();
    final CocosClientActivity.CocosClientInterface client;

    HostApp(boolean print) {
        client = (CocosClientActivity.CocosClientInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CocosClientActivity.CocosClientInterface.class}, (proxy, method, given) -> {
                    // Proxy passes null, not an empty array, for a method without parameters, so
                    // this keeps the length check and Arrays.toString working the same way for
                    // every call.
                    Object[] args = given == null ? new Object[0] : given;
                    String call = method.getName() + Arrays.toString(args);
                    // When the first argument is a GameData, its playTime is also added to the
                    // record, for example "onSave[...] with playTime 12".
                    if (args.length > 0 && args[0] instanceof GameData) {
                        call += " with playTime " + ((GameData) args[0]).playTime;
                    }
                    calls.add(call);
                    arguments.add(args);
                    if (print) {
                        System.out.println("host app: " + call);
                    }
                    // An int method gets 80 if it is onGetBattery and 2 otherwise, a boolean
                    // method gets true, and every other method gets null.
                    if (method.getReturnType() == int.class) {
                        return method.getName().equals("onGetBattery") ? 80 : 2;
                    }
                    return method.getReturnType() == boolean.class ? true : null;
                });
    }
}
