package com.calralix.battery;

import java.lang.reflect.Field;

/**
 * A new app process for each test: the singletons a real restart would drop (the saved settings
 * and both local broadcast managers, which hold the receivers of earlier tests) are dropped.
 */
public class AppProcess {
    public static void restart() throws Exception {
        clear(DataManager.class, "uniqueInstance");
        clear(android.support.v4.content.LocalBroadcastManager.class, "mInstance");
        clear(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance");
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
