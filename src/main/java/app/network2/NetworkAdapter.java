package app.network2;

import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;

import javax.net.SocketFactory;

/**
 * Exposes required API to configure and bind to a network interface.
 */
public abstract class NetworkAdapter {
        /**
         * Identifies an Adapter type
         * */
        public enum AdapterType {
                /**
                 * Constant order gives each ordinal, so new types should be appended.
                 */
                Ethernet,
                Wifi,
                Cellular,
                WiMax,
                Other,
                Null,
                Bluetooth,
                Vpn
        }

        /**
         * A generic name for this adapter, e.g. eth0
         * @return The adapter name
         */
        public abstract String getName();
        /**
         * Binds the provided socket to this instance
         * @param s A new and unused Socket instance
         * @throws IOException When the socket cannot be bound
         */
	public abstract void bindSocket(Socket s) throws IOException;


        /** @return The user visible name of this adapter */
        public abstract String getDisplayName();
        /** @return The IP address of this adapter instance */
        public abstract String getIpAddress();
        /** @return The adapter type */
        public abstract AdapterType getType();
        /** @return A SocketFactory for this NetworkAdapter */
        public abstract SocketFactory getSocketFactory();

        /**
         * Opens a {@link URLConnection} for this network adapter
         * @param url The {@link URL} for which to create the connection
         * @return The new {@link URLConnection} instance
         * @throws IOException in case of any I/O error
         */
        public abstract URLConnection openConnection(URL url) throws IOException;

        /**
         * The priority of this adapter
         */
        public int priority = 0;
        /**
         * Whether this adapter is enabled
         */
        public boolean enabled = true;

        /**
         * Describes this adapter
         */
        @Override
        public final String toString() {
		// Calls getIpAddress, so for an InterfaceAdapter without an IPv4 address, toString throws.
		return "Adapter Type: " + getType() + ", Name: " + getName() + ", Display Name: " + getDisplayName() + ", IP Address: " + getIpAddress();
	}
}
