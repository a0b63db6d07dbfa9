/*
 * Drives NetworkUtils through Robolectric's shadowed ConnectivityManager. The test swaps the
 * active network, sends a connectivity broadcast and drains the main looper, then checks isOnline
 * and what the network-changed signal carried. The handler records every PropertyChange, so the
 * list size counts the dispatches, and the old and new values show which NetworkInfo objects were
 * compared.
 */
package com.adobe.dpspubs.inspire.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.signal.Signal;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

    @Test
    public void reportsOnlineStateAndSignalsEachChangeOnce() {
        Context context = MainApplication.getAppContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkUtils networkUtils = MainApplication.getApplication().getApplicationGraph().get(NetworkUtils.class);
        // Declared final so the anonymous handler can append to it; it stays empty until a
        // broadcast has been delivered and handled.
        final List<PropertyChange<NetworkUtils>> changes = new ArrayList<PropertyChange<NetworkUtils>>();
        Signal.Handler<PropertyChange<NetworkUtils>> handler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
            @Override
            public void onDispatch(PropertyChange<NetworkUtils> change) {
                changes.add(change);
            }
        };
        networkUtils.getNetworkChangedSignal().add(handler);
        // Robolectric starts with a connected default network. This exact object must appear as
        // the old value of the first change.
        NetworkInfo online = connectivityManager.getActiveNetworkInfo();
        assertTrue(networkUtils.isOnline());

        // offline: the signal carries the old network and no new one
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered on the main looper, so nothing is seen until the looper is
        // idled; without this the list would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(networkUtils.isOnline());
        assertEquals(1, changes.size());
        // assertSame rather than assertEquals: the signal must pass the very object that was
        // active before, not an equal copy.
        assertSame(online, changes.get(0).getOldValue());
        assertNull(changes.get(0).getNewValue());

        // a broadcast without a change of state is not signalled again
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, changes.size());

        // a connected but not yet usable network is not online
        NetworkInfo connecting = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING);
        // The network is of wifi type but in the CONNECTING state, and isOnline must report false
        // for it.
        shadowOf(connectivityManager).setActiveNetworkInfo(connecting);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(networkUtils.isOnline());
        // Going from null to a CONNECTING network dispatches even though isOnline stays false
        // before and after, so the signal follows the active network rather than the online flag.
        assertEquals(2, changes.size());
    }
}
