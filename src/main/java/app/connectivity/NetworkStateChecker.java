/*
 * Decides whether a usable network exists under the user's bind policy, acting as the
 * AdapterSelector for the network code. getAdapters returns the list NetworkInterfaces builds.
 * accepts checks one adapter type against the connectivity service's network list and then against
 * the active network. isAvailable starts from the active network's connection state and then,
 * depending on the policy from Settings2, replaces or widens that result with accepts calls.
 */
package app.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import app.network.NetworkList;

import com.soltevo.android.utils.activity.OkyApplication;

import java.util.ArrayList;
import java.util.Iterator;

import app.network2.AdapterSelector;
import app.network2.BindPolicy;
import app.network2.NetworkAdapter;
import app.network2.NetworkAdapter.AdapterType;
import app.settings.Settings2;

public final class NetworkStateChecker implements AdapterSelector {
    @Override
    public ArrayList<NetworkAdapter> getAdapters() {
        return NetworkInterfaces.listInterfaces();
    }

    /**
     * Any listed network whose type matches is enough, whether connected or not. Only when none
     * matches does the active network decide, and then it must both have the mapped type and be
     * connected.
     */
    @Override
    public boolean accepts(NetworkAdapter.AdapterType adapterType) {
        ConnectivityManager connectivityManager = (ConnectivityManager) OkyApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
        Iterator iterator = NetworkList.listNetworks().iterator();

        while(iterator.hasNext()) {
            NetworkAdapter adapter = (NetworkAdapter)iterator.next();
            AdapterType type = adapter.getType();
            if (type == adapterType) {
                return true;
            }
        }

        // With no active network and no matching listed network, the type is not accepted.
        if (activeInfo == null) {
            return false;
        } else {
            int activeType = activeInfo.getType();
            int expectedType;
            // maps the adapter type's position to the matching ConnectivityManager network type
            switch (adapterType.ordinal()) {
                case 0:
                    expectedType = ConnectivityManager.TYPE_ETHERNET;
                    break;
                case 1:
                    expectedType = ConnectivityManager.TYPE_WIFI;
                    break;
                case 2:
                    expectedType = ConnectivityManager.TYPE_MOBILE;
                    break;
                case 3:
                    expectedType = ConnectivityManager.TYPE_WIMAX;
                    break;
                // Ordinal 5 maps to -1, and ordinal 4 or any ordinal above 7 maps to -2; no TYPE
                // constant used above has either value.
                case 5:
                    expectedType = -1;
                    break;
                case 6:
                    expectedType = ConnectivityManager.TYPE_BLUETOOTH;
                    break;
                case 7:
                    expectedType = ConnectivityManager.TYPE_VPN;
                    break;
                default:
                    expectedType = -2;
            }

            if (expectedType != activeType) {
                return false;
            } else {
                return activeInfo.isConnected();
            }
        }
    }

    /**
     * Example: with policy WifiOnly and an active cellular connection, the base result of true is
     * overwritten by accepts(Wifi), so availability follows Wi-Fi alone. A policy not named below
     * keeps the base result.
     */
    @Override
    public boolean isAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)OkyApplication.instance.getSystemService("connectivity");
        WifiManager wifiManager = (WifiManager)OkyApplication.instance.getSystemService("wifi");
        NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
        if (activeInfo != null) {
            activeInfo.isConnected();
        }

        boolean available;
        // The base result is true only when an active network exists and reports itself connected.
        if (activeInfo != null && activeInfo.isConnected()) {
            available = true;
        } else {
            available = false;
        }

        BindPolicy policy = Settings2.getNetworkAdapterType();
        if (policy == BindPolicy.WifiOnly) {
            available = this.accepts(AdapterType.Wifi);
        } else if (policy == BindPolicy.AllMultiple) {
            boolean wifiAccepted = this.accepts(AdapterType.Wifi);
            // AllMultiple can only widen the base result: a connected active network stays
            // available even if Wi-Fi is not accepted.
            available |= wifiAccepted;
        } else {
            boolean wifiAccepted;
            // AnyNetwork ignores the base result and requires Wi-Fi or cellular to be accepted.
            if (policy == BindPolicy.AnyNetwork) {
                wifiAccepted = this.accepts(AdapterType.Wifi);
                boolean cellularAccepted = this.accepts(AdapterType.Cellular);
                if (!wifiAccepted && !cellularAccepted) {
                    available = false;
                } else {
                    available = true;
                }
            } else if (policy == BindPolicy.UserDefined) {
                String adaptersList = Settings2.getNetworkAdaptersList();
                // The setting is a comma-separated list. With "Wifi, Ethernet" the loop checks
                // "Wifi" and then, after trimming, "Ethernet", stopping at the first name whose
                // adapter type is accepted.
                String[] adapterNames = adaptersList.split(",");
                int count = adapterNames.length;
                available = false;

                for(int index = 0; index < count; ++index) {
                    String adapterName = adapterNames[index];
                    adapterName = adapterName.trim();
                    NetworkAdapter matchingAdapter = null;
                    // Interfaces are listed again for every name, and only the first adapter with
                    // that exact, case-sensitive name is checked.
                    Iterator iterator = NetworkInterfaces.listInterfaces().iterator();

                    while(iterator.hasNext()) {
                        NetworkAdapter adapter = (NetworkAdapter)iterator.next();
                        if (adapter.getName().equals(adapterName)) {
                            matchingAdapter = adapter;
                            break;
                        }
                    }

                    // A name with no matching adapter is skipped rather than failing the whole
                    // check.
                    if (matchingAdapter != null && this.accepts(matchingAdapter.getType())) {
                        available = true;
                        break;
                    }
                }
            }
        }
        return available ;
    }
}
