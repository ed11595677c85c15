/*
 * Exposes the license status to RPC clients as "license" and pushes status changes to registered
 * callback ids. The constructor subscribes one listener to LicenseService, and that listener sends
 * the new status to each id in licenseListeners through ObjectModel. dispose removes that
 * listener, after which no more callbacks are sent.
 */
package com.lanraria.objectmodel;

import lifecycle.Disposable;

import com.google.inject.Inject;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.MethodAccessibleUnlicensed;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;

import license.LicenseService;

import java.util.HashSet;
import java.util.Set;

@RPCInterface("license")
public class License implements Disposable {
	private final ObjectModel objectModel;
	private final LicenseService licenseChecker;

	/**
	 * Callback ids are kept in a HashSet, so registering an id twice still yields one callback per
	 * change.
	 */
	final private Set<Integer> licenseListeners = new HashSet<Integer>();

	private final LicenseService.LicenseStatusListener licenseListener;

	@Inject
	public License(final ObjectModel objectModel,
			final LicenseService licenseChecker) {
		this.objectModel = objectModel;
		this.licenseChecker = licenseChecker;

		licenseListener = new LicenseService.LicenseStatusListener() {

			@Override
			public void onStatusChanged(final LicenseService.LicenseStatus newStatus) {
				for (final int licenseListener : licenseListeners) {
					objectModel.sendCallback(licenseListener, null, newStatus);
				}
			}
		};
		licenseChecker.addListener(licenseListener);
	}

	@Override
	public void dispose() {
		licenseChecker.removeListener(licenseListener);
	}

	@MethodAccessibleUnlicensed
	@RPCMethod("licenseStatus")
	public LicenseService.LicenseStatus getLicenseStatus() {
		// The status is read from the service on each call rather than cached here.
		return licenseChecker.getStatus();
	}

	@MethodAccessibleUnlicensed
	public void registerLicenseStatusChangeListener(final int callback) {
		licenseListeners.add(callback);
	}

	@MethodAccessibleUnlicensed
	public void unregisterLicenseStatusChangeListeners(final int callback) {
		licenseListeners.remove(callback);		
	}
}
