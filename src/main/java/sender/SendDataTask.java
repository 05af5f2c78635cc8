/*
 * Repeating job for SenderService that runs on a Handler. Each run opens the log database, has the
 * service send what is pending, and when nothing remains broadcasts a local "SenderService" intent
 * and waits about 100 ms by counting startDelay down. It then calls postPending, logs the outcome,
 * and posts itself again after computeDelay() while the service's taskThread is non-null.
 */
package sender;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import java.io.PrintWriter;
import java.io.StringWriter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import jp.co.ixnerex.cencplayerlib.player.logger.LogSenderManager;
import jp.co.ixnerex.cencplayerlib.player.logger.SenderService;

public final class SendDataTask implements Runnable {
    public final SenderService service;
    public final Handler handler;

    @Override
    public final void run() {
        Handler handler = this.handler;
        SenderService senderService = this.service;
        SQLiteDatabase db = LogSenderManager.LogDatabase.open(senderService.getApplicationContext());
        senderService.sendPending(db);
        // Only an empty pending set triggers the broadcast and the wait.
        if (!SenderService.loadPending(db).keys().hasNext()) {
            senderService.startDelay = 100;
            Intent intent = new Intent("SenderService");
            LocalBroadcastManager.getInstance(senderService).sendBroadcast(intent);
            // counts the delay down, sleeping one millisecond per step
            while (true) {
                // Starting from 100, the loop sleeps 100 times and exits when it reads 0, leaving
                // startDelay at -1; because startDelay is a service field, a write to it from
                // elsewhere changes the wait.
                int remaining = senderService.startDelay;
                senderService.startDelay = remaining - 1;
                if (remaining > 0) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        // An interrupt is printed and ignored, and the countdown carries on.
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            }
        }
        try {
            int rc = senderService.postPending();
            // 0 logs no data, -1 logs an error with the next delay, 1 logs success, and any other
            // code is logged as is.
            if (rc == 0) {
                senderService.log("NoData");
            } else if (rc == -1) {
                senderService.log("Error, wait %d msec", senderService.computeDelay());
            } else if (rc == 1) {
                senderService.log("Send data succeeded");
            } else {
                senderService.log("rc:%d", rc);
            }
        } catch (Exception e2) {
            Object[] objArr = new Object[1];
            // The full stack trace is rendered to a string so it lands in the service log instead
            // of escaping the handler.
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            e2.printStackTrace(printWriter);
            printWriter.flush();
            objArr[0] = writer.toString();
            senderService.log("run excetption:%s", objArr);
        }
        // Clearing taskThread stops the cycle; the same instance is reposted, so its service and
        // handler stay fixed.
        if (senderService.taskThread != null) {
            handler.postDelayed(this, senderService.computeDelay());
        }
    }

    public SendDataTask(SenderService senderService, Handler handler) {
        this.service = senderService;
        this.handler = handler;
    }
}
