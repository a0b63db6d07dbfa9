/*
 * Runs as a foreground service. When enabled, it opens a server socket on a free port, answers
 * client queries on it from the background executor, and advertises that port over DNS-SD.
 * onCreate posts the ongoing notification, and onStartCommand then drives everything from intent
 * actions. Enable starts the socket and advertisement, disable tears them down and stops the
 * service, and the two progress actions redraw the same notification with or without an
 * indeterminate bar. _registrationListener doubles as the started flag that keeps start and stop
 * paired.
 */
package com.adobe.dpspubs.inspire.proofing;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;

public class ProofingService extends Service {
    /**
     * Read once at class initialization, so the application context must already be available when
     * this class is first loaded.
     */
    static final String PACKAGE_NAME = MainApplication.getAppContext().getPackageName();
    static final String CANONICAL_CLASS_NAME = ProofingService.class.getCanonicalName();
    /**
     * startForeground and both progress updates use this ID, so each update replaces the one
     * foreground notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 40083;

    private static final Set<Object> _enableProofingCallers = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());

    @Inject
    BackgroundExecutor _executor;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    static ProofingUtils _proofingUtils;

    private NotificationCompat.Builder _notificationBuilder = null;

    private NsdManager.RegistrationListener _registrationListener = null;

    private ServerSocket _socket = null;

    private final String _deviceName;

    public ProofingService() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        // Depends on the injection in the previous line. Read before it, _deviceUtils would still
        // be null.
        _deviceName = _deviceUtils.getDeviceReadableName();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DpsLog.i(DpsLogCategory.PROOFING, "Proofing service %d created.", hashCode());

        // Kept in a field because the progress actions modify and rebuild this same builder.
        _notificationBuilder = _proofingUtils.createNotificationBuilder(this);

        _notificationBuilder.setOngoing(true); // Can't be dismissed.

        _notificationBuilder.setContentTitle(getResources().getString(R.string.proofing_notification_title));
        _notificationBuilder.setContentText(getResources().getString(R.string.proofing_notification_subtext));
        _notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
        _notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        final Intent intent = new Intent();
        // Names an explicit component in this package, so tapping the notification opens
        // ProofingActivity.
        intent.setClassName(PACKAGE_NAME, ProofingActivity.class.getCanonicalName());

        _notificationBuilder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, intent, 0));

        // Makes the Service run in the foreground.
        startForeground(NOTIFICATION_ID, _notificationBuilder.build());
    }

    private void startMDnsService() {
        // A second enable without a disable in between only warns and leaves the running socket
        // and registration in place.
        if (_registrationListener != null) {
            DpsLog.w(DpsLogCategory.PROOFING, "Tried starting mDNS service before stopping previous service.");
        } else {
            try {
                // Port 0 lets the system pick a free port, which is read back so the same number
                // can be advertised.
                ServerSocket socket = new ServerSocket(0);
                int localPort = socket.getLocalPort();
                _socket = socket;

                // Listen for client queries on the background executor and respond to them.
                Runnable runnable = _proofingUtils.createMDnsSocketListenerRunnable(socket, _deviceName);
                // The listener is started before registering, so the port is already accepting
                // when the service is advertised.
                _executor.execute(runnable);

                _registrationListener = startMDnsService(localPort);
            } catch (IOException e) {
                // Only the socket's creation throws this here, so nothing was set.
                // _registrationListener stays null and a later enable can try again.
                DpsLog.e(DpsLogCategory.PROOFING, e, "Failed to start mDNS service");
            }
        }
    }


    private NsdManager.RegistrationListener startMDnsService(int localPort) {
        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setServiceName("DPS Preflight");
        serviceInfo.setServiceType("_http._tcp.");
        serviceInfo.setPort(localPort);

        // Registration and unregistration finish asynchronously. These callbacks only log and
        // change no field.
        NsdManager.RegistrationListener registrationListener = new NsdManager.RegistrationListener() {
            @Override
            public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                DpsLog.e(DpsLogCategory.PROOFING, "Registration Failed: %d", errorCode);
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                DpsLog.e(DpsLogCategory.PROOFING, "Un-Registration Failed: %d", errorCode);
            }

            @Override
            public void onServiceRegistered(NsdServiceInfo serviceInfo) {
                DpsLog.i(DpsLogCategory.PROOFING, "Registration Succeeded!");
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
                DpsLog.i(DpsLogCategory.PROOFING, "Un-Registration Succeeded!");
            }
        };

        NsdManager nsdManager = _proofingUtils.getNsdManager(this);
        nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);

        // Returned so stopMDnsService can pass this same object to unregisterService.
        return registrationListener;
    }

    private void stopMDnsService() {
        if (_registrationListener == null) {
            DpsLog.w(DpsLogCategory.PROOFING, "Stopping mDNS service when a service was not started.");
        } else {
            NsdManager nsdManager = _proofingUtils.getNsdManager(this);
            nsdManager.unregisterService(_registrationListener);
            // Cleared so the next enable is accepted.
            _registrationListener = null;
            // Closing the socket ends its listener, so clients get no more answers.
            try {
                _socket.close();
            } catch (IOException e) {
                DpsLog.e(DpsLogCategory.PROOFING, e, "Failed to close the proofing socket");
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can't be bound and is only driven through start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        DpsLog.d(DpsLogCategory.PROOFING, "Proofing service %d received action %s", hashCode(), action);
        // Comparing with the literal first keeps a null action from throwing, so it falls through
        // to the final else.
        if ("dps.action.ENABLE_PROOFING".equals(action)) {
            startMDnsService();
        } else if ("dps.action.DISABLE_PROOFING".equals(action)) {
            stopMDnsService();
            // The socket and advertisement are stopped first, then the service itself, which also
            // ends its foreground notification.
            stopSelf();
        } else if ("dps.action.ENABLE_PROOFING_PROGRESS".equals(action)) {
            // Max and progress 0 with indeterminate true show an animated bar with no set length,
            // and max 0 with indeterminate false below removes it.
            _notificationBuilder.setProgress(0, 0, true);
            NotificationManager notificationManager = _proofingUtils.getNotificationManager(this);
            notificationManager.notify(NOTIFICATION_ID, _notificationBuilder.build());
        } else if ("dps.action.DISABLE_PROOFING_PROGRESS".equals(action)) {
            _notificationBuilder.setProgress(0, 0, false);
            NotificationManager notificationManager = _proofingUtils.getNotificationManager(this);
            notificationManager.notify(NOTIFICATION_ID, _notificationBuilder.build());
        } else {
            DpsLog.e(DpsLogCategory.PROOFING, "Unhandled intent action: %s", action);
        }
        // If the process is killed, the system won't recreate the service on its own, so proofing
        // stays off until a new intent arrives.
        return START_NOT_STICKY;
    }
}
