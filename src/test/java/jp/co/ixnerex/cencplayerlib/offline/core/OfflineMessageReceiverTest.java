/*
 * Checks that offline messages broadcast while no receiver is registered are queued in the
 * DownloadBroadcaster singleton, and that the test expects them to reach only the next receiver
 * OfflineMessageReceiver.create registers for their keys. The test registers and unregisters a
 * receiver, broadcasts, then creates two more receivers in turn. It idles the Robolectric main
 * looper after each step so posted deliveries run before the single expected entry is compared.
 */
package jp.co.ixnerex.cencplayerlib.offline.core;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import app.offline.DownloadBroadcaster;
import standin.MessageBus;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfflineMessageReceiverTest {

    /** Messages a screen listens for, sent while it is away, reach it once when it comes back. */
    @Test
    public void queuedMessagesReplayOnceToTheNextReceiver() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The bus and the broadcaster's queue are static state shared across tests, so both are
        // reset before anything is registered.
        MessageBus.fresh();
        DownloadBroadcaster.instance.messageQueue.clear();
        // Only these two keys are listened for; message_download_count is broadcast below but
        // isn't in this list, so it must not show up in received.
        ArrayList<String> keys = new ArrayList<>(Arrays.asList("message_pending_2gb_limit", "message_system_error"));
        final ArrayList<String> received = new ArrayList<>();
        OfflineMessageReceiver.MessageListener listener = new OfflineMessageReceiver.MessageListener() {
            @Override
            public void onMessage(Context context, Intent intent) {
                // Records each delivery as its message key and broadcast id joined by a comma; -1
                // marks a missing id.
                received.add(intent.getStringExtra("message_broadcast") + "," + intent.getIntExtra("param_broadcast_id", -1));
            }
        };
        OfflineMessageReceiver first = OfflineMessageReceiver.create(context, keys, listener);
        // Unregisters at once so the broadcasts that follow find no live receiver and have to be
        // queued.
        first.localBroadcastManager.unregisterReceiver(first);

        DownloadBroadcaster.instance.broadcast(context, true, "message_pending_2gb_limit", new int[]{5});
        DownloadBroadcaster.instance.broadcast(context, true, "message_download_count", new int[0]);
        shadowOf(Looper.getMainLooper()).idle();

        // The second receiver should get the queued message once the looper runs.
        OfflineMessageReceiver second = OfflineMessageReceiver.create(context, keys, listener);
        shadowOf(Looper.getMainLooper()).idle();
        // A third receiver for the same keys must get nothing, which shows the first replay used
        // up the queue.
        second.localBroadcastManager.unregisterReceiver(second);
        OfflineMessageReceiver.create(context, keys, listener);
        shadowOf(Looper.getMainLooper()).idle();

        ArrayList<String> expected = new ArrayList<>();
        // Key message_pending_2gb_limit joined with 5, the only element of the int array broadcast
        // with it.
        expected.add("message_pending_2gb_limit,5");
        assertEquals(expected, received);
    }
}
