package com.lanraria.quickstart;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.lanraria.R;
import com.lanraria.configuration.data.Settings;

import java.util.Objects;

import roboguice.activity.RoboActivity;

/**
 * Offers to open Wi-Fi settings when setup requires a network and none is active yet.
 */
public class CheckConnectivityActivity extends RoboActivity {
	Dialog dialog;

	private void onWifiSettingsClicked(DialogInterface dialog, final int which) {
	    startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));

		setResult(RESULT_OK);
		finish();
	}

	private void onCancelClicked(DialogInterface dialog, final int which) {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Determines whether to show the WiFi connectivity prompt.
	 *
	 * <p>The prompt is shown if:
	 * <ul>
	 * <li>The kiosk app is configured to set up WiFi ({@code setupWifi} setting);</li>
	 * <li>The check flag in {@link SharedPreferences} is still set (it defaults to {@code true});</li>
	 * <li>The {@link ConnectivityManager} currently does not find an active network that is
	 * connected or connecting.</li>
	 * </ul></p>
	 *
	 * <p>If a connected or connecting network is found, the check flag is cleared, so that the
	 * method returns {@code false} on subsequent calls.
	 * </p>
	 *
	 * @param context the application context for {@link SharedPreferences}
	 * @param settings the application settings to check WiFi setting.
	 *
	 * @return {@code true} if the prompt should be shown, {@code false} otherwise.
	 */
    public static boolean shouldShowWifiPrompt(
            final Context context, final Settings settings) {
        // Any failure while reading the settings suppresses the prompt instead of propagating.
        try {
            if (!settings.getSystem().getSetupWifi()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The flag defaults to true, so the check runs until a connection has been seen once.
        // Nothing shown here sets it back to true.
        if (!prefs.getBoolean("wifiCheckRequired", true)) {
            return false;
        }

        final ConnectivityManager connectivityManager = (ConnectivityManager)
            context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service throws a NullPointerException here rather than being
        // treated as offline.
        final NetworkInfo activeNetwork = Objects.requireNonNull(connectivityManager).getActiveNetworkInfo();
        final boolean isConnected =
            activeNetwork != null
                && activeNetwork.isConnectedOrConnecting();
        if (isConnected) {
            // Once a connection was found, the check is no longer required
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("wifiCheckRequired", false);
            // commit() writes synchronously, so an immediate second call already sees the cleared
            // flag.
            editor.commit();
        }
        return !isConnected;
    }

	@Override
	protected void onPause() {
		super.onPause();
		// dialog is set in onStart, which always precedes onResume and onPause.
		dialog.hide();
	}

	@Override
	protected void onResume() {
		super.onResume();
		dialog.show();
	}

	@Override
	protected void onStart() {
		super.onStart();

		final CheckConnectivityActivity activity = this;

		dialog = new AlertDialog.Builder(this)
	    	.setTitle(R.string.wifi_title)
	    	.setMessage(R.string.wifi_body)
	    	.setPositiveButton(android.R.string.yes, (dialog, which) -> activity.onWifiSettingsClicked(dialog, which))
	    	.setNegativeButton(android.R.string.no, (dialog, which) -> activity.onCancelClicked(dialog, which))
	    	.create();

		dialog.show();

	}

	@Override
	protected void onStop() {
		super.onStop();
		dialog.dismiss();
		dialog = null;
	}

}
