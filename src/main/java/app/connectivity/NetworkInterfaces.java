/*
 * Collects the device's network adapters and lists the adapter types callers may choose from. The
 * ActivityRegistry flag picks the source on each call: either the Android connectivity service's
 * networks, or a walk over the Java network interfaces. Both paths return NetworkAdapter objects
 * that callers use the same way.
 */
package app.connectivity;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;

import app.network.NetworkList;
import app.registry.ActivityRegistry;

import app.network2.InterfaceAdapter;
import app.network2.NetworkAdapter;
import app.network2.NetworkAdapter.AdapterType;

public final class NetworkInterfaces {
    public static ArrayList<NetworkAdapter> listInterfaces()
    {
        // The flag is read on every call, so changing it changes the source of the next list.
        if( ActivityRegistry.useConnectivityNetworks ) {
            return NetworkList.listNetworks() ;
        }
        else {
            ArrayList<NetworkAdapter> outList = new ArrayList<>();

            try {
                Enumeration<NetworkInterface> enNetInterface = NetworkInterface.getNetworkInterfaces();
                while (enNetInterface.hasMoreElements()) {
                    NetworkInterface netInterface = enNetInterface.nextElement();
                    // A failure on one interface drops only its remaining addresses; the outer
                    // loop moves on to the next interface.
                    try {
                        if (!netInterface.isLoopback()) {
                            Enumeration<InetAddress> enInetAddress = netInterface.getInetAddresses();
                            while (enInetAddress.hasMoreElements()) {
                                InetAddress inetAddress = enInetAddress.nextElement();
                                if (inetAddress.isAnyLocalAddress() || inetAddress.isLoopbackAddress())
                                    continue;

                                // One adapter is added per qualifying IPv4 address, so an
                                // interface with two such addresses appears twice, and interfaces
                                // with only IPv6 addresses are left out.
                                if (inetAddress instanceof Inet4Address) {
                                    outList.add(new InterfaceAdapter(netInterface));
                                }
                            }
                        }
                    } catch (Exception ignored) {

                    }
                }
            } catch (Exception ignored) {

            }
            // If the enumeration fails, the list holds whatever was gathered before the failure,
            // possibly nothing.
            return outList;
        }
    }

    /**
     * Each call builds a new list of seven types in this fixed order.
     */
    public static ArrayList<AdapterType> getAllowedTypes() {
        ArrayList<AdapterType> list = new ArrayList<>() ;
        list.add( AdapterType.Wifi ) ;
        list.add( AdapterType.Cellular ) ;
        list.add( AdapterType.Bluetooth ) ;
        list.add( AdapterType.Vpn ) ;
        list.add( AdapterType.WiMax ) ;
        list.add( AdapterType.Ethernet) ;
        list.add( AdapterType.Other ) ;
        return list ;
    }

}
