/*
 * Presents one Android Network as a NetworkAdapter so that connections and sockets can be tied to
 * that specific network. Name, display name and type are looked up from the connectivity service
 * on every call. They therefore follow the network's current state and become null once the
 * service no longer reports it. The I/O methods pass straight through to the wrapped Network.
 */
package app.network;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.soltevo.android.utils.activity.OkyApplication;

import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Objects;

import javax.net.SocketFactory;

import app.network2.NetworkAdapter;

public final class BoundNetwork extends NetworkAdapter {
    public final Network network;
    public BoundNetwork(Network network) {
        this.network = network;
    }

    @Override
    public final String getName() {
        // The name is the AdapterType's string form, or null when the type is null.
        return Objects.toString(this.getType(), null);
    }

    @Override
    public final String getDisplayName() {
        ConnectivityManager connectivityManager = (ConnectivityManager)OkyApplication.instance.getSystemService("connectivity");
        NetworkInfo info = connectivityManager.getNetworkInfo(this.network);
        return info != null ? info.getTypeName().toLowerCase() : null;
    }

    @Override
    public final AdapterType getType() {
        ConnectivityManager connectivityManager = (ConnectivityManager)OkyApplication.instance.getSystemService("connectivity");
        NetworkInfo info = connectivityManager.getNetworkInfo(this.network);
        if (info != null) {
            info.getState();
            info.getDetailedState();
            info.getExtraInfo();
            // Any type code not listed here becomes Other.
            switch(info.getType()) {
                case 1:
                    return AdapterType.Wifi;
                case 6:
                    return AdapterType.WiMax;
                case 7:
                    return AdapterType.Bluetooth;
                case 9:
                    return AdapterType.Ethernet;
                case 17:
                    return AdapterType.Vpn;
                case 0:
                    return AdapterType.Cellular;
            }

            return AdapterType.Other;
        } else {
            // Null when the network is gone; getName then returns null as well.
            return null;
        }
    }

    /**
     * Connections and sockets from this method and the next two go over the wrapped network,
     * whatever the process default network is.
     */
    @Override
    public final URLConnection openConnection(URL url) throws IOException {
        return this.network.openConnection(url);
    }

    @Override
    public final SocketFactory getSocketFactory() {
        return this.network.getSocketFactory();
    }

    @Override
    public final void bindSocket(Socket socket) throws IOException {
        getName();
        Objects.toString(socket);
        this.network.bindSocket(socket);
    }

    /**
     * No address is reported for these adapters.
     */
    @Override
    public final String getIpAddress() {
        return null;
    }
}
