/*
 * Holds the fields read from the autoregistration JSON file, which AutoRegistration copies into
 * RegistrationData, and turns the comma-separated feature names into a single bit mask.
 */
package com.lanraria.fenbevio.autoregistration;

import strings.StringUtils;

import com.lanraria.fenbevio.ClientProductFeatures;
import com.lanraria.fenbevio.PostalAddress;
import com.lanraria.fenbevio.UserLoginData;

public class MachineRegistrationData {
	public String ServerName;
	public int Port;
	public boolean ValidateServerCertificate;
	public String DisplayName;
	public String FolderPath;
	public String Notes;
	public String LicensedFeatures;
	public UserLoginData UserForRegistration;
	public UserLoginData UserForUnregistration;
	public PostalAddress Location;
	public String Phone;

	/**
	 * ORs the bits of each comma-separated name, matched case-insensitively, so "a,b" gives the
	 * bits of a and b, a repeated name changes nothing, and a null or empty string gives 0.
	 */
	public int GetLicensedFeaturesAsInt() {
		if (StringUtils.isNullOrEmpty(LicensedFeatures)) return 0;
		String[] parts = StringUtils.split(LicensedFeatures, ',');
		int result = 0;
		for (String part : parts) {
			result |= ClientProductFeatures.valueOfCI(part).toInteger();
		}
		return result;
	}
}
