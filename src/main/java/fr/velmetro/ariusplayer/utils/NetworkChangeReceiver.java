/*
 * Reacts to broadcasts for a MainActivity. On a connectivity change it asks ConnectivityManager
 * for the active network, logs whether it is connected and, only when it is, reloads the
 * activity's page. Any other action, such as the screen turning on or off, is only logged by name.
 */
package fr.velmetro.ariusplayer.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import fr.velmetro.ariusplayer.views.activities.MainActivity;

/**
 * Listener sur le changement de connexion réseau et sur l'allumage ou l'extinction de l'écran.
 * When the network comes back, the MainActivity it was registered by reloads its page.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Every non-connectivity action, such as the screen turning on or off, stops here after
        // one log entry.
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            Log.i("NetworkChangeReceiver", intent.getAction()).toLogcat().toLogFile();
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // No active network, a null result, counts as disconnected.
        boolean connected = network != null && network.isConnected();
        Log.i("NetworkChangeReceiver", intent.getAction() + " - connecté : " + connected).toLogcat().toLogFile();
        // The context is the activity only when that activity registered the receiver, so other
        // contexts never trigger a reload.
        if (connected && context instanceof MainActivity) {
            ((MainActivity) context).reload();
        }
    }
}
