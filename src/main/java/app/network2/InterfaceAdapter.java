package app.network2;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;

import javax.net.SocketFactory;

import net.HttpConnection;
import net.HttpsConnection;

/**
 * Binds to a {@link NetworkInterface}, allowing resources to be retrieved through that
 * interface
 */
public final class InterfaceAdapter extends NetworkAdapter {
	public final NetworkInterface networkInterface;

	public InterfaceAdapter(NetworkInterface ni) {
		networkInterface = ni;
	}

	@Override
	public void bindSocket(Socket s) throws IOException {
		InetAddress ad = null;
		// Keeps the last IPv4 address seen; if the interface has none, ad stays null and binding
		// uses the wildcard address.
		for (Enumeration<InetAddress> en = networkInterface.getInetAddresses(); en.hasMoreElements(); ) {
			final InetAddress a = en.nextElement();
			if (a instanceof Inet4Address) {
				ad = a;
			}
		}
		// Port 0 lets the system pick any free local port.
		final InetSocketAddress bindAdress = new InetSocketAddress(ad, 0);
		getName();
		bindAdress.toString();
		s.bind(bindAdress);
	}
	@Override
	public String getDisplayName() {
		return networkInterface.getDisplayName();
	}
	@Override
	public String getIpAddress() {
		// Same last-IPv4 scan as bindSocket; an interface with no IPv4 address yields
		// null.
		InetAddress ad = null;
		for (Enumeration<InetAddress> en = networkInterface.getInetAddresses(); en.hasMoreElements(); ) {
			final InetAddress a = en.nextElement();
			if (a instanceof Inet4Address) {
				ad = a;
			}
		}
		return ad == null ? null : ad.getHostAddress();
	}

	@Override
	public String getName() {
		return networkInterface.getName();
	}

	@Override
	public AdapterType getType() {
		// Classification is by name prefix only, so "en" also matches names like "enp3s0"; any
		// other name falls to Other.
		if (networkInterface.getName().startsWith("eth") || networkInterface.getName().startsWith("en")) {
			return AdapterType.Ethernet;
		}
		else if (networkInterface.getName().startsWith("wlan")) {
			return AdapterType.Wifi;
		}
		return AdapterType.Other;
	}
	@Override
	public SocketFactory getSocketFactory() { return SocketFactory.getDefault(); }

	// The app's own clients make their sockets through bindSocket, so the request leaves by this
	// interface; the system's client would take the default route.
	@Override
	public URLConnection openConnection(URL url) throws IOException {
		return url.getProtocol().equals("http") ? new HttpConnection(url, this) : new HttpsConnection(url, this);
	}

}
