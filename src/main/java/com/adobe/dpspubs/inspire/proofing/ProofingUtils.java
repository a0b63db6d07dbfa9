/*
 * Wraps object creation and system-service lookups behind one injected, shared instance.
 * ProofingService gets its listener runnable, notification builder, NsdManager and
 * NotificationManager through it instead of building them itself.
 */
package com.adobe.dpspubs.inspire.proofing;

import android.app.NotificationManager;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.support.v4.app.NotificationCompat;

import java.net.ServerSocket;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ProofingUtils {

    @Inject
    public ProofingUtils() {

    }

    public MDnsSocketListenerRunnable createMDnsSocketListenerRunnable(ServerSocket serverSocket, String deviceName) {
        return new MDnsSocketListenerRunnable(serverSocket, deviceName);
    }

    public NotificationCompat.Builder createNotificationBuilder(Context context) {
        return new NotificationCompat.Builder(context);
    }

    public NsdManager getNsdManager(Context context) {
        // Each call looks the manager up again from the given context, and nothing is cached here.
        return (NsdManager)context.getSystemService(Context.NSD_SERVICE);
    }

    public NotificationManager getNotificationManager(Context context) {
        return (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
