/*
 * Applies the wifi section by adding each listed network to the device's saved Wi-Fi networks.
 * apply reads the networks array and fetches the existing configurations once. addNetwork then
 * builds a WifiConfiguration for each entry, skipping SSIDs already saved and entries whose
 * password is missing or too short. decodePassword turns the Base64 password field into UTF-8 text
 * for the WPA and WEP cases. Each accepted network is added and enabled only after
 * setWifiEnabled(true) reports success.
 */
package autoconfig;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Base64;
import android.util.Log;

import com.google.inject.Inject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WifiConfigImporter implements ConfigImporter {
    private WifiManager wifiManager;

    @Inject
    public WifiConfigImporter(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }

    private void addNetwork(Iterable<WifiConfiguration> configuredNetworks, JSONObject network) {
        String ssid = network.optString("ssid");
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration takes a plain SSID wrapped in double quotes, so MyNet becomes "MyNet";
        // the duplicate check below compares these quoted forms, and a missing ssid becomes a pair
        // of empty quotes.
        config.SSID = String.format("\"%s\"", ssid);

        // the list of configured networks is null while wifi is turned off
        if (configuredNetworks != null) {
            for (var config2 : configuredNetworks) {
                if (config2.SSID.equals(config.SSID)) {
                    return;
                }
            }
        }

        // Matching ignores case, so WPA and wpa are the same; unknown or missing values fall to
        // the open-network case.
        String security = network.optString("security", "none").toLowerCase();
        switch (security) {
            case "none":
            default:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            case "wpa": {
                String password = decodePassword(network);
                // WPA-PSK passphrases must be at least 8 characters, so a decoded password of 7
                // characters drops the entry.
                if (password == null || password.length() < 8) {
                    return;
                }
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                config.preSharedKey = String.format("\"%s\"", password);
                break;
            }
            case "wep": {
                String password = decodePassword(network);
                // A WEP key that is empty or fails to decode drops the entry.
                if (password == null || password.length() < 1) {
                    return;
                }
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                // The quoted WEP key goes into slot 0, which is also made the transmit key.
                config.wepKeys[0] = String.format("\"%s\"", password);
                config.wepTxKeyIndex = 0;
                break;
            }
        }

        config.hiddenSSID = network.optBoolean("hidden");
        // Every security type gets all four group ciphers, both pairwise ciphers and both the WPA
        // and RSN protocols.
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

        // If Wi-Fi cannot be switched on, the network is not added; addNetwork returns -1 when it
        // fails, and that id is passed straight to enableNetwork.
        if (wifiManager.setWifiEnabled(true)) {
            int id = wifiManager.addNetwork(config);
            wifiManager.enableNetwork(id, true);
        }
    }

    private String decodePassword(JSONObject network) {
        byte[] password;
        // Malformed Base64 throws IllegalArgumentException, which becomes null so the caller drops
        // the entry.
        try {
            password = Base64.decode(network.optString("password"), android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (password == null) {
            return null;
        }
        return new String(password, StandardCharsets.UTF_8);
    }

    @Override
    public void apply(File basePath, Object object) {
        if (object instanceof JSONObject) {
            Log.d("Autoconfig", "Going to import wifi");
            JSONObject wifiConfig = (JSONObject) object;
            JSONArray networkList = wifiConfig.optJSONArray("networks");
            if (networkList == null || networkList.length() == 0) {
                return;
            }
            // Fetched once before the loop, so the duplicate checks compare only against networks
            // saved before this import.
            List<WifiConfiguration> existingNetworks = wifiManager.getConfiguredNetworks();
            for (int i = 0; i < networkList.length(); i++) {
                // Array elements that are not JSON objects give null here and are skipped.
                JSONObject networkDefinition = networkList.optJSONObject(i);
                if (networkDefinition != null) {
                    addNetwork(existingNetworks, networkDefinition);
                }
            }
        }
    }
}
