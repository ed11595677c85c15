/*
 * Callbacks through which KnoxLicenseController reports license status and named errors.
 */
package com.lanraria.quickstart;

public interface KnoxLicenseListener {
	void onLicenseActivated();
	void onLicenseDeactivated();
	void onLicenseError(int errorCode, String name);
}
