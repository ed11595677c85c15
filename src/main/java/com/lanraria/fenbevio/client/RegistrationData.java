/*
 * Holds the settings and personal details used to register or unregister this client with a
 * server, and also acts as its connection data: the three interface getters return the public
 * host, port and certificate-validation fields. Callers set the public fields directly; only the
 * client version and time zone are fixed at construction.
 */
package com.lanraria.fenbevio.client;

import com.lanraria.fenbevio.PostalAddress;
import com.lanraria.fenbevio.Registration;
import com.lanraria.fenbevio.UserLoginData;

import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistrationData implements IServerConnectionData {

	public String HostOrIpAddress;
	public int Port;
	public final String ClientVersion;
	public String FolderPath;
	public boolean ValidateServerCertificate;
	public UserLoginData UserForRegistration;
	public UserLoginData UserForUnregistration;
	public final TimeZone ClientTimeZone = TimeZone.getDefault();
	public String DisplayName;
	public String Mobile;
	public PostalAddress PostalAddress;
	public String RegistrationNotes;
	public int LicensedFeatures;
	public Registration.AddMachineBehaviour ExistingNameBehaviour = Registration.AddMachineBehaviour.ReturnError;
	public boolean UnregistrationRequired = false;
	
	public RegistrationData()
	{
		// turns "<version> build <number>" into "<version>.<number>"
		Matcher matcher = Pattern.compile("(\\S+)\\s+build\\s+(\\S+).*").matcher("1.8 build 109");
		// The constant matches, so group 1 is "1.8" and group 2 is "109", giving "1.8.109"; the
		// raw text is kept only if the pattern fails.
		ClientVersion = matcher.matches() ? matcher.group(1) + "." + matcher.group(2) : "1.8 build 109";
	}
	
	@Override
	public String GetHostOrIpAddress() {
		return HostOrIpAddress;
	}

	@Override
	public int GetPort() {
		return Port;
	}

	@Override
	public boolean GetValidateServerCertificate() {
		return ValidateServerCertificate;
	}
	
}
