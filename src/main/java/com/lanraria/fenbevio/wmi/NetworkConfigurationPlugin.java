/*
 * Reports the active network connection as one "Network" WmiInstance and adds only the properties
 * whose column names were requested through hasColumn. For Wi-Fi it adds the SSID to the
 * description and, when DhcpInfo is available, the subnet mask, gateway, DHCP server and a
 * DHCPEnabled flag. Other connection types get only the type name as the description. IP addresses
 * are added for any connection type. Any failure is logged, and the result is then an empty list
 * rather than a thrown error.
 */
package com.lanraria.fenbevio.wmi;

import strings.StringUtils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.diagnostic.LoggerFactory;

import sysinfo.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class NetworkConfigurationPlugin extends WmiPlugin {
    private static final ILogger Log = LoggerFactory.RemoteClient.Create("RemoteClient.WMI");

    private Context context;

    public NetworkConfigurationPlugin(Context context) {
        // The context is needed later to look up the connectivity and Wi-Fi system services, so a
        // null context is rejected at construction.
        if (context == null) {
            throw new IllegalArgumentException("context");
        }

        this.context = context;
    }

    @Override
    public List<WmiInstance> getData() {
        List<WmiInstance> result = new ArrayList<WmiInstance>();

        try {
            final ConnectivityManager manager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when no network is active. The dereference below
            // then throws, and the outer catch returns an empty list.
            final NetworkInfo active = manager.getActiveNetworkInfo();

            WmiInstance nic = new WmiInstance("Network");

            if (active.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifi = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifi.getConnectionInfo();
                DhcpInfo dhcp = wifi.getDhcpInfo();

                if (hasColumn("Description"))
                    nic.properties.add(new WmiProperty("Description", WmiPlugin.STRING, active.getTypeName() + "(" + wifiInfo.getSSID() +  ")"));

                // Without DhcpInfo, a Wi-Fi instance carries at most Description and IPAddress.
                if (dhcp != null) {
                    if (hasColumn("IPSubnet")) {
                        // DhcpInfo holds IPv4 addresses as ints, and Formatter.formatIpAddress
                        // turns each into dotted-quad text.
                        String mask = Formatter.formatIpAddress(dhcp.netmask);
                        nic.properties.add(new WmiProperty("IPSubnet", WmiPlugin.STRING, mask));
                    }

                    if (hasColumn("DefaultIPGateway")) {
                        String gateway = Formatter.formatIpAddress(dhcp.gateway);
                        nic.properties.add(new WmiProperty("DefaultIPGateway", WmiPlugin.STRING, gateway));
                    }

                    if (hasColumn("DHCPServer")) {
                        String serverAddress = Formatter.formatIpAddress(dhcp.serverAddress);
                        nic.properties.add(new WmiProperty("DHCPServer", WmiPlugin.STRING, serverAddress));
                    }

                    // DHCPEnabled is reported as true whenever DhcpInfo is non-null; nothing else
                    // is checked.
                    if (hasColumn("DHCPEnabled"))
                        nic.properties.add(new WmiProperty("DHCPEnabled", WmiPlugin.BOOL, "true"));
                }
            } else {
                if (hasColumn("Description"))
                    nic.properties.add(new WmiProperty("Description", WmiPlugin.STRING, active.getTypeName()));
            }

            if (hasColumn("IPAddress")) {
                // This inner try means a failure to read addresses drops only the IPAddress
                // property, and the instance is still returned. Two addresses are joined as "a;b".
                try {
                    String v = StringUtils.join(NetworkUtils.getIpAddresses(), ';');
                    nic.properties.add(new WmiProperty("IPAddress", WmiPlugin.STRING, v));
                }
                catch (Throwable ex) {
                }
            }

            // The instance is added even when no requested column matched, so the list then holds
            // one instance with no properties.
            result.add(nic);
        }
        catch (Throwable ex) {
            // Cannot use this resource.
            Log.Warn(ex, "Failed getting Wi-Fi wmi information: " + ex.getMessage());
        }

        return result;
    }

    @Override
    public void close() {
    }
}
