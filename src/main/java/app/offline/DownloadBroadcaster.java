/*
 * Sends download events as local broadcasts with action "offline_broadcast_message", carrying the
 * message and up to two int parameters, and can also queue a text form of the same event.
 * broadcast builds the intent and, when asked, passes the same message and parameters to enqueue.
 * enqueue appends a message only if it is already listed in pendingMessages. isDuplicate keeps the
 * last message seen for each id so that repeated states can be filtered out, and it forgets an id
 * once that id reports done or canceled.
 */
package app.offline;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.LinkedList;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class DownloadBroadcaster {
    public static final DownloadBroadcaster instance = new DownloadBroadcaster();
    public final SparseArray<String> broadcastStates;
    public final LinkedList<String> messageQueue;
    public final ArrayList<String> pendingMessages;
    
    public DownloadBroadcaster() {
        this.pendingMessages = new ArrayList<String>();
        this.messageQueue = new LinkedList<String>();
        this.broadcastStates = new SparseArray<String>();
    }
    
    public void enqueue(final String s, final int[] array) {
        synchronized (this) {
            // Messages that are not registered in pendingMessages are dropped, so the queue
            // collects only the kinds a caller has added to that list.
            if (!this.pendingMessages.contains(s)) {
                return;
            }
            String s2;
            // Example: ("message_download_done", {5}) queues "message_download_done,5", and {5,
            // Integer.MIN_VALUE} queues "message_download_done,5,-2147483648". Any other array,
            // including an empty one, queues the bare message.
            if (1 == array.length) {
                final StringBuilder sb = new StringBuilder();
                sb.append(s);
                sb.append(",");
                sb.append(array[0]);
                s2 = sb.toString();
            }
            else {
                s2 = s;
                if (2 == array.length) {
                    s2 = s;
                    if (Integer.MIN_VALUE == array[1]) {
                        final StringBuilder sb2 = new StringBuilder();
                        sb2.append(s);
                        sb2.append(",");
                        sb2.append(array[0]);
                        sb2.append(",");
                        sb2.append(array[1]);
                        s2 = sb2.toString();
                    }
                }
            }
            this.messageQueue.offer(s2);
        }
    }
    
    /**
     * This method is not synchronized. It returns true when id n last reported this same message.
     * Otherwise it records the message, except that done and canceled remove the id, so the next
     * message for that id is never treated as a repeat.
     */
    public boolean isDuplicate(final int n, final String s) {
        final String s2 = this.broadcastStates.get(n);
        if (s2 != null && s2.equals(s)) {
            return true;
        }
        if (s.equals("message_download_done") || s.equals("message_download_canceled")) {
            this.broadcastStates.delete(n);
        }
        else {
            this.broadcastStates.put(n, s);
        }
        return false;
    }
    
    public synchronized void broadcast(final Context context, final boolean b, final String s, final int... array) {
        final Intent intent = new Intent("offline_broadcast_message");
        intent.putExtra("message_broadcast", s);
        // The extras follow the same array rules as enqueue, so the intent and the queued text
        // carry the same values.
        if (1 == array.length) {
            intent.putExtra("param_broadcast_id", array[0]);
        }
        else if (2 == array.length && Integer.MIN_VALUE == array[1]) {
            intent.putExtra("param_broadcast_id", array[0]);
            intent.putExtra("param_broadcast_for_detail", array[1]);
        }
        if (b) {
            // enqueue locks the same monitor as this method; Java monitors are reentrant, so this
            // nested call does not block.
            this.enqueue(s, array);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
