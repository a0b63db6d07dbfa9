/*
 * Tracks the active network through a connectivity broadcast registered at construction, and
 * republishes each real change as a PropertyChange on its signal. Each broadcast compares the
 * newly queried active network with the one last seen. Only a different type or connected state
 * updates the stored value and dispatches. isOnline asks the connectivity manager directly and
 * ignores the stored value. The monitor set affects only logging: registered owners are counted in
 * the change log line.
 */
package com.adobe.dpspubs.inspire.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Whether the device is online, and a signal on each connectivity change. The change carries
 * the previous and the current active NetworkInfo (either may be null) as old and new value.
 */
@Singleton
public class NetworkUtils {
    private final ConnectivityManager _connectivityManager;
    private final SignalFactory.SignalImpl<PropertyChange<NetworkUtils>> _networkChangedSignal;
    /**
     * Held weakly, so an owner that is collected without calling stopMonitoringNetworkState drops
     * out of the count. The set is guarded by its own lock, separate from the instance lock.
     */
    private final Set<Object> _monitors = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());
    /**
     * Last active network seen. It is read and replaced under the instance lock in networkChanged.
     */
    private NetworkInfo _currentNetwork;

    private final BroadcastReceiver _connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            networkChanged();
        }
    };

    @Inject
    public NetworkUtils(Context context, ConnectivityManager connectivityManager, SignalFactory signalFactory) {
        _connectivityManager = connectivityManager;
        _networkChangedSignal = signalFactory.createSignal();
        // Seeded at construction, so a first broadcast that repeats the current state is not
        // dispatched as a change.
        _currentNetwork = _connectivityManager.getActiveNetworkInfo();
        // This class never unregisters the receiver.
        context.registerReceiver(_connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public boolean isOnline() {
        NetworkInfo networkInfo = _connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public Signal<PropertyChange<NetworkUtils>> getNetworkChangedSignal() {
        return _networkChangedSignal;
    }

    /**
     * Records that the owner waits on the network (it also listens to the change signal), so
     * changes are logged while any owner waits.
     */
    public void monitorNetworkState(Object owner) {
        synchronized (_monitors) {
            _monitors.add(owner);
        }
    }

    public void stopMonitoringNetworkState(Object owner) {
        synchronized (_monitors) {
            _monitors.remove(owner);
        }
    }

    /**
     * Dispatches a change when the active network or its connected state differs from the last
     * one seen.
     */
    void networkChanged() {
        NetworkInfo oldNetwork;
        // Queried outside the lock. The compare-and-store below is atomic, so two concurrent
        // broadcasts dispatch at most once for the same new state.
        NetworkInfo newNetwork = _connectivityManager.getActiveNetworkInfo();
        synchronized (this) {
            oldNetwork = _currentNetwork;
            if (isSameState(oldNetwork, newNetwork)) {
                return;
            }
            _currentNetwork = newNetwork;
        }
        synchronized (_monitors) {
            if (!_monitors.isEmpty()) {
                DpsLog.d(DpsLogCategory.NETWORK, "Network changed to %s for %d waiting owners", newNetwork, _monitors.size());
            }
        }
        // Dispatched after both locks are released, so listeners run without holding them.
        _networkChangedSignal.dispatch(new PropertyChange<NetworkUtils>(this, "network", oldNetwork, newNetwork, null));
    }

    private static boolean isSameState(NetworkInfo oldNetwork, NetworkInfo newNetwork) {
        // Null means no active network: two nulls are the same state, while null against a network
        // counts as a change.
        if (oldNetwork == null || newNetwork == null) {
            return oldNetwork == newNetwork;
        }
        // Example: moving from one connected network to another connected network of the same type
        // counts as no change and is not dispatched.
        return oldNetwork.getType() == newNetwork.getType() && oldNetwork.isConnected() == newNetwork.isConnected();
    }
}
