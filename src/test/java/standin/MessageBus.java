// Host side, for tests: the app's message bus (LocalBroadcastManager) as a new process has it.
package standin;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class MessageBus {
    /**
     * Drops the static bus, so the next use makes a new one with this test's application: screens
     * that earlier tests left started don't take its messages.
     */
    public static void fresh() throws ReflectiveOperationException {
        java.lang.reflect.Field bus = LocalBroadcastManager.class.getDeclaredField("mInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }
}
