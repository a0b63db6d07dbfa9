/*
 * Signs in to the preview app, takes the intent the app used to start ProofingService, and runs it
 * through a Robolectric ServiceController. It then checks the NSD registration, talks to the
 * service over a loopback socket, and turns proofing off with the switch on the screen its
 * foreground notification opens. Robolectric records started services instead of running them, so
 * startedService pulls each start intent from the application shadow and it is fed to the
 * controller with start ids 1 and 2, in that order. The port read from the NSD registration is the
 * one both socket checks use.
 */
package com.adobe.dpspubs.inspire.proofing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.widget.CompoundButton;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.PreviewAppRunner;
import com.adobe.dpspubs.inspire.PreviewRun;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNsdManager;

/** Proofing in the preview app: advertised over NSD once signed in, answering a loopback client, turned off from its notification's screen. */
@RunWith(PreviewAppRunner.class)
public class ProofingServiceTest {

    @After
    public void tearDown() throws Exception {
        // Auth state lives in a shared singleton, so it is reset here to keep this sign-in from
        // carrying into later tests.
        if (AdobeAuthManager.sharedAuthManager().isAuthenticated()) {
            AdobeAuthManager.sharedAuthManager().logout();
        }
        AdobeAuthManager.sharedAuthManager().nameAccount(null, null);
        AppRun.stopServer();
    }

    @Test
    public void advertisesAnswersAccountAndDeviceAndTurnsOffFromItsScreen() throws Exception {
        AppRun.startServer();
        AdobeAuthManager.sharedAuthManager().nameAccount("proofer" + "@" + "example.com");
        PreviewRun.launchAndSignIn();
        Application app = RuntimeEnvironment.getApplication();

        // the signed-in project list starts proofing
        Intent enable = startedService(app);
        assertEquals("dps.action.ENABLE_PROOFING", enable.getAction());
        // create followed by startCommand with start id 1 hands the enable intent to the service.
        ServiceController<ProofingService> service = Robolectric.buildService(ProofingService.class, enable).create().startCommand(0, 1);

        // Android's NSD advertises "DPS Preflight" (_http._tcp.) on the service's port
        ShadowNsdManager nsd = shadowOf((NsdManager) app.getSystemService(Context.NSD_SERVICE));
        // The query carries the name and type used to look up the listener the service registered.
        NsdServiceInfo query = new NsdServiceInfo();
        query.setServiceName("DPS Preflight");
        query.setServiceType("_http._tcp.");
        NsdManager.RegistrationListener registration = nsd.getRegistrationListener(query);
        assertNotNull(registration);
        // The port comes from the registered service info, so the socket below connects wherever
        // the service chose to listen.
        int port = nsd.getRegisteredServiceInfo(registration).getPort();

        // a desktop client asks for the account and the device, one line each
        try (Socket client = new Socket("127.0.0.1", port)) {
            // A 5 s read timeout turns a missing answer into an exception instead of a hang.
            client.setSoTimeout(5000);
            // Autoflush sends each println at once; every command is one line and gets one line
            // back.
            PrintWriter out = new PrintWriter(client.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            out.println("getAccount");
            assertEquals(AdobeAuthManager.sharedAuthManager().getUserProfile().getAdobeID(), in.readLine());
            out.println("getDeviceName");
            assertEquals(MainApplication.getApplication().getApplicationGraph().get(DeviceUtils.class).getDeviceReadableName(), in.readLine());
        }

        // its ongoing notification opens the proofing screen, whose switch turns proofing off
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.proofing_notification_title), shadowOf(notification).getContentTitle().toString());
        // The notification's pending intent is unwrapped to the intent it would start, which must
        // target ProofingActivity.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ProofingActivity.class.getName(), opened.getComponent().getClassName());
        ActivityController<ProofingActivity> screen = Robolectric.buildActivity(ProofingActivity.class, opened).setup();
        CompoundButton proofingSwitch = (CompoundButton) screen.get().findViewById(R.id.proofing_switch);
        assertTrue(proofingSwitch.isChecked());
        proofingSwitch.setChecked(false);
        // Unchecking the switch starts the service again with the disable action, which is taken
        // from the same queue.
        Intent disable = startedService(app);
        assertEquals("dps.action.DISABLE_PROOFING", disable.getAction());
        service.withIntent(disable).startCommand(0, 2);

        // After the disable intent, the NSD registration is gone, the service has stopped itself,
        // and a new connection to the old port must fail.
        assertNull(nsd.getRegistrationListener(query));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        try (Socket client = new Socket("127.0.0.1", port)) {
            fail("The proofing socket still answers");
        } catch (IOException expected) {
        }
    }

    private static Intent startedService(Application app) {
        // Drains the started-service intents in order and returns the first one for
        // ProofingService; intents for other services are consumed and skipped, and an empty queue
        // means proofing was never started.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (ProofingService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("Proofing was not started");
    }
}
