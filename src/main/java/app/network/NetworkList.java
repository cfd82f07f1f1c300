/*
 * Builds adapters from the Android connectivity service's current networks, wrapping each one in a
 * BoundNetwork.
 */
package app.network;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.soltevo.android.utils.activity.OkyApplication;

import java.util.ArrayList;

import app.network2.NetworkAdapter;

public final class NetworkList {
    /**
     * Each call returns a new list. Networks whose info is already null are left out, and a null
     * array yields an empty list.
     */
    public static ArrayList<NetworkAdapter> listNetworks() {
        ArrayList<NetworkAdapter> networks = new ArrayList<>();
        ConnectivityManager connectivityManager = (ConnectivityManager)OkyApplication.instance.getSystemService("connectivity");
        Network[] allNetworks = connectivityManager.getAllNetworks();
        if (allNetworks != null) {
            int count = allNetworks.length;

            for(int index = 0; index < count; ++index) {
                Network network = allNetworks[index];
                NetworkInfo info = connectivityManager.getNetworkInfo(network);
                if (info != null) {
                    // Later calls on the adapter query the service again, so its details can
                    // differ from when the list was built.
                    BoundNetwork boundNetwork = new BoundNetwork(network);
                    networks.add(boundNetwork);
                }
            }
        }
        return networks;
    }
}
