/*
 * Answers questions about the active network through ConnectivityManager and relays connectivity
 * broadcasts to a Listener. NetworkMonitor is a process-wide singleton that holds only a context.
 * CallbackHolder owns one receiver: register records the current state and then subscribes, and
 * each broadcast calls the listener only when the state has changed since that record. A holder
 * must be unregistered with the same context it registered with.
 */
package com.novell.filr.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reports the state of the device's network connection, and calls a {@link Listener} back when
 * the connection comes or goes.
 */
@SuppressWarnings("deprecation")
public class NetworkMonitor {

    /**
     * Told when the device gains or loses its network connection.
     */
    public interface Listener {
        void onConnectionChanged(boolean connected);
    }

    public enum ConnectionState {
        CONNECTED,
        DISCONNECTED
    }

    /**
     * The single instance, created by the first getInstance call.
     */
    private static NetworkMonitor instance;

    private final Context context;

    private NetworkMonitor(Context context) {
        this.context = context;
    }

    /**
     * The monitor holds the application context, so any context may be passed.
     */
    public static synchronized NetworkMonitor getInstance(Context context) {
        if (instance == null) {
            // The application context is kept when there is one, so the singleton does not keep
            // the first caller's activity alive; later calls ignore their context.
            instance = new NetworkMonitor(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return instance;
    }

    private NetworkInfo getActiveNetwork() {
        ConnectivityManager manager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager gives null, which every query below treats as no
        // connection.
        return (manager != null) ? manager.getActiveNetworkInfo() : null;
    }

    /**
     * True when the active network is connected and can carry data.
     */
    public boolean isConnected() {
        NetworkInfo info = getActiveNetwork();
        return (info != null) && info.isConnected();
    }

    /**
     * True when the active network is a connected Wi-Fi network.
     */
    public boolean isWifi() {
        NetworkInfo info = getActiveNetwork();
        return (info != null) && info.isConnected()
            && (info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * True when a network is connected or about to be.
     */
    public boolean isOnline() {
        NetworkInfo info = getActiveNetwork();
        // Unlike isConnected, a network that is still connecting also counts here.
        return (info != null) && info.isConnectedOrConnecting();
    }

    public ConnectionState getConnectionState() {
        // Built on isConnected, so a network that is only connecting reports DISCONNECTED.
        return isConnected() ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
    }

    /**
     * Registers for connectivity broadcasts and calls the listener when the connection state
     * differs from the one last reported.
     */
    public static class CallbackHolder {

        private final Context context;

        private final Listener listener;

        /**
         * The state last reported to the listener, or recorded at register; broadcasts are
         * compared against it.
         */
        private ConnectionState lastState;

        private final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // The state is queried fresh rather than read from the intent's extras, so several
                // broadcasts for one change give the same answer and only the first reaches the
                // listener.
                ConnectionState state = NetworkMonitor.getInstance(ctx).getConnectionState();
                // Duplicate broadcasts, including the sticky connectivity broadcast delivered
                // right after registration, are dropped when the state is unchanged.
                if (state != lastState) {
                    lastState = state;
                    listener.onConnectionChanged(state == ConnectionState.CONNECTED);
                }
            }
        };

        /**
         * Guards against registering the receiver twice and against unregistering it when it is
         * not registered, which the platform rejects with an exception.
         */
        private boolean registered = false;

        public CallbackHolder(Context context, Listener listener) {
            this.context = context;
            this.listener = listener;
        }

        public void register() {
            if (!registered) {
                // The baseline is taken before registering, so the broadcast that arrives on
                // registration does not report the state the caller already knows.
                lastState = NetworkMonitor.getInstance(context).getConnectionState();
                context.registerReceiver(receiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                registered = true;
            }
        }

        public void unregister() {
            if (registered) {
                context.unregisterReceiver(receiver);
                registered = false;
            }
        }
    }
}
