/*
 * Singleton that starts Samsung Knox license activation and passes license status broadcasts to a
 * single listener. registerListener stores the listener and registers a receiver for four status
 * actions. The receiver's callbacks forward to the listener and do nothing while none is set, and
 * error codes are turned into names by errorCodeToName. activateLicense2 returns nothing, so a
 * caller that needs the outcome should register a listener first.
 */
package com.lanraria.quickstart;

import android.content.Context;
import android.content.IntentFilter;

import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

import compat.ReceiverRegistrar;

public class KnoxLicenseController
{
	/**
	 * Holds one listener at a time; calling registerListener again replaces the previous one.
	 */
	private KnoxLicenseListener listener;

	private final KnoxLicenseReceiver receiver = new KnoxLicenseReceiver() {
        @Override
        public void onLicenseValid(Context context) {
            if(listener != null) {
                listener.onLicenseActivated();
            }
        }

        @Override
        public void onKnoxLicenseValid(Context context) {
            if(listener != null) {
                listener.onLicenseDeactivated();
            }
        }

        @Override
        public void onLicenseError(Context context, int errorCode) {
            if(listener != null) {
                listener.onLicenseError(errorCode, errorCodeToName(errorCode));
            }
        }
    };

    private static KnoxLicenseController instance;

    /**
     * Example: 502 gives ERROR_NETWORK_GENERAL. Any code not listed gives ERROR_UNKNOWN.
     */
    private String errorCodeToName(int errorCode)
    {
        switch (errorCode) {
            case 101:
                return "ERROR_NULL_PARAMS";
            case 301:
                return "ERROR_INTERNAL";
            case 401:
                return "ERROR_INTERNAL_SERVER";
            case 601:
                return "ERROR_USER_DISAGREES_LICENSE_AGREEMENT";
            case 502:
                return "ERROR_NETWORK_GENERAL";
            case 501:
                return "ERROR_NETWORK_DISCONNECTED";
            case 201:
                return "ERROR_INVALID_LICENSE";
            case 203:
                return "ERROR_LICENSE_TERMINATED";
            case 204:
                return "ERROR_INVALID_PACKAGE_NAME";
            case 205:
                return "ERROR_NOT_CURRENT_DATE";
            case 206:
                return "ERROR_SIGNATURE_MISMATCH";
            case 207:
                return "ERROR_VERSION_CODE_MISMATCH";
            default:
                return "ERROR_UNKNOWN";
        }
    }

    /**
     * Created lazily on the first call and reused afterwards.
     */
    public static KnoxLicenseController getInstance()
	{
	    if(instance == null) {
	        instance = new KnoxLicenseController();
        }
	    return instance;
	}

    public void activateLicense2(Context context, String licenseKey) {
        KnoxEnterpriseLicenseManager knoxManager = KnoxEnterpriseLicenseManager.getInstance(context);
        knoxManager.activateLicense(licenseKey);
    }

    public void registerListener(Context context, KnoxLicenseListener listener) {
        this.listener = listener;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS");
        filter.addAction("com.samsung.android.knox.intent.action.LICENSE_STATUS");
        filter.addAction("edm.intent.action.license.status");
        filter.addAction("edm.intent.action.knox_license.status");
        ReceiverRegistrar.registerReceiver(context, receiver, filter, 4);
    }

    public void unregisterListener(Context context) {
        // The listener is cleared first, so any callback that still arrives is dropped by the null
        // checks. unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this must follow registerListener.
        listener = null;
        context.unregisterReceiver(receiver);
    }
}
