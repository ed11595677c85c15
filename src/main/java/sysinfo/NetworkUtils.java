package sysinfo;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkUtils {
	/**
	 * The addresses of all interfaces that are up, loopback left out.
	 */
	public static List<String> getIpAddresses() throws SocketException {
		List<String> addresses = new ArrayList<>();
		for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (!networkInterface.isUp() || networkInterface.isLoopback()) {
				continue;
			}
			for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
				addresses.add(address.getHostAddress());
			}
		}
		return addresses;
	}
}
