/*
 * Drives the push flow under Robolectric from the app's launch against the local ContentServer.
 * Robolectric only records the registration service start, so the test runs that service itself,
 * then checks the form the server received, the topic subscription and the saved sent flag.
 * Messages are fed straight to DpsGcmListenerService, and each notification's intent is followed
 * back into CollectionActivity. A second test calls PushService's opt-in setter directly and reads
 * which services the shadow application saw started or stopped. Both tests share the application
 * graph and the default shared preferences.
 */
package com.adobe.dpspubs.inspire.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.standin.ContentServer;
import com.google.android.gms.gcm.GcmPubSub;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Push from the app's start: token registration with the publication's push link, a delivered message's notification; the opt-in rules. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

    @After
    public void tearDown() throws Exception {
        // Runs after each test even when an assertion failed, so a later startServer never meets a
        // server still running.
        AppRun.stopServer();
    }

    @Test
    public void registersItsTokenAndShowsADeliveredMessage() throws Exception {
        ContentServer server = AppRun.startServer();
        ActivityController<CollectionActivity> app = AppRun.launch();
        Application context = RuntimeEnvironment.getApplication();

        // Waits up to 40 seconds of wall time, calling AppRun.runFor(100) between checks, until
        // the launch shows its content; on timeout the loop just ends and the assertions below
        // report what is missing.
        long end = System.currentTimeMillis() + 40000;
        while (AppRun.findText(app.get().getWindow().getDecorView(), "An HTML Article") == null && System.currentTimeMillis() < end) {
            AppRun.runFor(100);
        }

        // the start opted in by default and asked for registration; the system runs the service
        Intent registration = startedService(context, RegistrationIntentService.class);
        // Robolectric records a started service without running it, so the service is built from
        // the captured intent and onStartCommand is called here.
        Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
        // A fresh 20-second deadline; like the first wait it ends silently on timeout, leaving the
        // asserts to say whether the server post or the flag was missing.
        end = System.currentTimeMillis() + 20000;
        // the service stores its flag last, after the registration and the topics
        while ((server.getPushRegistrations().isEmpty()
                || !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pushTokenSentToServer", false))
                && System.currentTimeMillis() < end) {
            AppRun.runFor(100);
        }

        // the token went to the publication's registerDeviceForPushNotifications link
        PushService pushService = MainApplication.getApplication().getApplicationGraph().get(PushService.class);
        // The token read back from PushService must equal the deviceToken in the posted form,
        // which ties the stored token to what the server received.
        String token = pushService.getGcmToken();
        assertNotNull(token);
        List<String> registrations = server.getPushRegistrations();
        assertEquals(1, registrations.size());
        String form = registrations.get(0);
        // The form is matched by prefix and by one substring rather than as a whole, so other
        // trailing fields may change without breaking this; the form itself is the failure
        // message.
        assertTrue(form, form.startsWith("x-tenant-id=p1&x-notification-client-id=pb&deviceToken=" + token + "&deviceSegment=phone_android"));
        assertTrue(form, form.contains("&androidProjectNumber=100000000001&"));
        // Registration must have subscribed the token to exactly one topic.
        assertEquals("[/topics/global]", GcmPubSub.getInstance(context).getTopics(token).toString());
        AppRun.runFor(200);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pushTokenSentToServer", false));

        // a delivered message shows a notification that opens the app with the message
        Intent delivered = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "sender").putExtra("message", "A new story is out").putExtra("adb_m_id", "m42");
        // The listener turns the message extra into the notification text and carries adb_m_id on
        // to the intent the notification opens.
        Robolectric.buildService(DpsGcmListenerService.class, delivered).create().startCommand(0, 1);
        List<Notification> notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals("A new story is out", shadowOf(notifications.get(0)).getContentText().toString());
        // Sending the content PendingIntent is what a tap does; the shadow application then
        // records the activity it started.
        notifications.get(0).contentIntent.send();
        Intent open = shadowOf(context).getNextStartedActivity();
        assertEquals(CollectionActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("push", open.getStringExtra(DpsGcmListenerService.INTENT_SOURCE));
        assertEquals("m42", open.getStringExtra("adb_m_id"));
        // Handing the opened intent to the running activity as a new intent checks that the
        // activity's own intent then carries the message extra.
        app.newIntent(open);
        assertEquals("A new story is out", app.get().getIntent().getStringExtra("message"));

        // two messages before a tap: the tap opens the app with the latest one
        for (String id : new String[] {"m43", "m44"}) {
            // Two more messages arrive with no tap between them; the first listed notification
            // must then open with the last id, m44, not m43.
            Robolectric.buildService(DpsGcmListenerService.class, new Intent("com.google.android.c2dm.intent.RECEIVE")
                    .putExtra("from", "sender").putExtra("message", "Story " + id).putExtra("adb_m_id", id)).create().startCommand(0, 1);
        }
        shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0).contentIntent.send();
        assertEquals("m44", shadowOf(context).getNextStartedActivity().getStringExtra("adb_m_id"));
    }

    @Test
    public void optInRules() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // Nothing is launched here, so the only effects observed are the service starts and stops
        // the shadow application records.
        PushService pushService = MainApplication.getApplication().getApplicationGraph().get(PushService.class);

        // the shipped build has push on: no answer saved means opted in, and registration starts once, however often asked
        pushService.setUserPushOptIn(null);
        assertTrue(pushService.isUserOptedIn());
        // The first opt-in with no saved answer starts RegistrationIntentService; the explicit
        // true that follows starts nothing more, so repeated opt-ins don't queue another
        // registration.
        assertEquals(RegistrationIntentService.class.getName(), nextStartedService(context).getComponent().getClassName());
        pushService.setUserPushOptIn(true);
        assertNull(nextStartedService(context));

        // a failed registration lets the next opt-in try again
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pushTokenSentToServer", false).commit();
        // The sent flag is false when the completion broadcast goes out, which is how a failed
        // registration appears; AppRun.runFor gives the local broadcast time to be handled before
        // the next opt-in.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("PushRegistrationComplete"));
        AppRun.runFor(100);
        pushService.setUserPushOptIn(true);
        assertEquals(RegistrationIntentService.class.getName(), nextStartedService(context).getComponent().getClassName());

        // opting out stops registering and forgets the token
        pushService.setGcmToken("token-1");
        pushService.setUserPushOptIn(false);
        assertFalse(pushService.isUserOptedIn());
        assertNull(pushService.getGcmToken());
        assertEquals(RegistrationIntentService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());

        // a build with push off (the one setting this test turns, by reflection): no answer saved means opted out, and nothing registers
        SettingsService settings = MainApplication.getApplication().getApplicationGraph().get(SettingsService.class);
        // The field is found by its name as a string, so renaming _isPushEnabled in
        // SettingsService makes this throw NoSuchFieldException.
        Field pushEnabled = SettingsService.class.getDeclaredField("_isPushEnabled");
        pushEnabled.setAccessible(true);
        pushEnabled.set(settings, false);
        // A PushService is constructed after the setting changed; with push off, a null answer
        // must leave it opted out and start no service.
        PushService pushOff = new PushService();
        pushOff.setUserPushOptIn(null);
        assertFalse(pushOff.isUserOptedIn());
        assertNull(nextStartedService(context));
    }

    /**
     * Each call takes one intent off the shadow application's started-service queue, returning
     * null once it is empty.
     */
    private static Intent nextStartedService(Application context) {
        return shadowOf(context).getNextStartedService();
    }

    private static Intent startedService(Application context, Class<?> service) {
        // Drains started-service intents in order, discarding those before the match; an intent
        // without a component can't be matched by class and is skipped, and running out of intents
        // throws.
        for (Intent intent; (intent = shadowOf(context).getNextStartedService()) != null; ) {
            // the store's billing service is bound by its action and package, with no class
            if (intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError(service.getSimpleName() + " was not started");
    }
}
