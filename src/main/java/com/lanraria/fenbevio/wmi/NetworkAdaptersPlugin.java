/*
 * Reports network hardware as a list of instances: a Wi-Fi entry from WifiManager, a telephony
 * entry from TelephonyManager, then one entry for each remaining physical network interface.
 * getData collects each source in its own try, so a failure in one leaves the others in the
 * result. wlan0 is left out of the interface scan because the Wi-Fi entry already covers it.
 * ConfigManagerErrorCode is derived separately for each source from its up, connected or enabled
 * state.
 */
package com.lanraria.fenbevio.wmi;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

public class NetworkAdaptersPlugin extends WmiPlugin {
	
	private Context context;
	
	/**
	 * A null context is rejected because both system-service lookups depend on it.
	 */
	public NetworkAdaptersPlugin(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context");
		}
		
		this.context = context;
	}

	// Format hardware address as a string.
	private String formatHardwareAddress(byte[] address) {
		// Formats each byte as two lowercase hex digits joined by colons, so {0x00, 0x1A, 0xFF}
		// gives "00:1a:ff". %02x prints a negative byte in its unsigned form, and a six-byte
		// address fills 17 of the 18 reserved characters.
		StringBuilder sb = new StringBuilder(18);
		
		for (byte b : address) {
			if (sb.length() > 0) {
				sb.append(':');
			}
			
			sb.append(String.format("%02x", b));
		}
		
		return sb.toString();
	}
	
	private Collection<WmiInstance> getNetworkAdapters() throws SocketException {
		List<WmiInstance> instances = new ArrayList<WmiInstance>();
		
		Enumeration<NetworkInterface> networkEntries = NetworkInterface.getNetworkInterfaces();
		while (networkEntries.hasMoreElements()) {
			NetworkInterface ni = networkEntries.nextElement();
			
			// Skips virtual, point-to-point and loopback interfaces and any sub-interface that has
			// a parent, leaving only top-level adapters.
			if (ni.isVirtual() || ni.isPointToPoint() || ni.isLoopback() || ni.getParent() != null) {
				continue;
			}
			
			String networkName = ni.getName();
			
			// Filter out the Wi-Fi device, it is reported by getWifiInstance.
			if (networkName.equals("wlan0")) {
				continue;
			}
			
			WmiInstance instance = new WmiInstance(networkName);
		
			if(hasColumn("Manufacturer")) {
				instance.properties.add(new WmiProperty("Manufacturer", WmiPlugin.STRING, Build.MANUFACTURER));
			}
			
			if (hasColumn("ProductName")) {
				String displayName = ni.getDisplayName();
				if (displayName != null) {
					instance.properties.add(new WmiProperty("ProductName", WmiPlugin.STRING, displayName));
				}
				else {
					// Falls back to the interface name when no display name is available.
					instance.properties.add(new WmiProperty("ProductName", WmiPlugin.STRING, networkName));
				}
			}
			
			if (hasColumn("MACAddress")) {
				byte[] hardwareAddress = ni.getHardwareAddress();
				if (hardwareAddress == null) {
					// When MACAddress is requested and the interface has no hardware address, the
					// whole adapter is dropped, not just that property.
					continue;
				}
				
				instance.properties.add(new WmiProperty("MACAddress", WmiPlugin.STRING, formatHardwareAddress(hardwareAddress)));
			}
			
			if (hasColumn("ConfigManagerErrorCode")) {
				// Code 0 indicates device works properly, 64 that it is down.
				String errorCode = ni.isUp() ? "0" : "64";
					
				instance.properties.add(new WmiProperty("ConfigManagerErrorCode", WmiPlugin.INT32, errorCode));
			}
			instances.add(instance);
		}
		
		return instances;
	}
	
	private WmiInstance getTelephonyInstance() {
		WmiInstance instance = new WmiInstance("Telephony");

		TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		if (hasColumn("Manufacturer")) {
			instance.properties.add(new WmiProperty("Manufacturer", WmiPlugin.STRING, Build.MANUFACTURER));
		}
		
		if (hasColumn("ProductName")) {
			instance.properties.add(new WmiProperty("ProductName", WmiPlugin.STRING, "Phone"));
		}
		
		if (hasColumn("ConfigManagerErrorCode")) {
			// Code 0 indicates device works properly. 22 means device is in disabled state.
			String errorCode = tManager.getDataState() == TelephonyManager.DATA_CONNECTED ? "0" : tManager.getSimState() == TelephonyManager.SIM_STATE_READY ? "64" : "22";
			
			instance.properties.add(new WmiProperty("ConfigManagerErrorCode", WmiPlugin.INT32, errorCode));
		}
		
		return instance;
	}
	
	private WmiInstance getWifiInstance() {
		WmiInstance instance = new WmiInstance("Wi-Fi");

		WifiManager wManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		if (hasColumn("Manufacturer")) {
			instance.properties.add(new WmiProperty("Manufacturer", WmiPlugin.STRING, Build.MANUFACTURER));
		}
		
		if (hasColumn("ProductName")) {
			instance.properties.add(new WmiProperty("ProductName", WmiPlugin.STRING, "Wi-Fi"));
		}

		WifiInfo wifiInfo = wManager.getConnectionInfo();

		// Code 0 indicates device works properly. 22 means device is in disabled state.
		String errorCode = !wManager.isWifiEnabled() ? "22" : wifiInfo.getSSID() != null ? "0": "64";
		
		// errorCode is computed even when the column is not requested: disabled Wi-Fi gives 22, a
		// non-null SSID gives 0, and anything else gives 64.
		if (hasColumn("ConfigManagerErrorCode")) {
			instance.properties.add(new WmiProperty("ConfigManagerErrorCode", WmiPlugin.INT32, errorCode));
		}
		
		// The MAC address is reported only while Wi-Fi is enabled, and the connection info is
		// fetched again here instead of reusing wifiInfo.
		if (hasColumn("MACAddress") && wManager.isWifiEnabled()) {
			String macAddress = wManager.getConnectionInfo().getMacAddress();
			instance.properties.add(new WmiProperty("MACAddress", WmiPlugin.STRING, macAddress));
		}
		
		return instance;
	}
	
	@Override
	public void close() {}

	@Override
	public List<WmiInstance> getData() {
		List<WmiInstance> instances = new ArrayList<WmiInstance>();
		
		try {
			// The Wi-Fi and telephony entries are added before the adapter entries, so they come
			// first in the returned list when they succeed.
			instances.add(getWifiInstance());
		} catch (Throwable t) {
			System.out.print("Failed getting Wi-Fi wmi information: " + t.getMessage());
		}
		
		try {
			instances.add(getTelephonyInstance());
		} catch (Throwable t) {
			System.out.print("Failed getting telephony wmi information: " + t.getMessage());
		}
		
		try {
			instances.addAll(getNetworkAdapters());
		} catch (Throwable t) {
			System.out.print("Failed getting network adapter wmi information: " + t.getMessage());
		}
		
		return instances;
	}

}
