/*
 * Carries what the client knows about its server after registration: the server and web-service
 * endpoints, the machine identity, the team and domain names, and the registration token, which it
 * can also give as Base64 text.
 */
package com.lanraria.fenbevio.client;

import android.util.Base64;

public class ServerInfo {

	public String ServerHostOrIpAddress;
	public int ServerPort;
	public byte[] RegistrationToken;
	public String Guid;
	public String MachineName;
	public int MachineId;
	public String TeamName;
	public String DomainName;
	public String TeamAppRoot;
	public String WebServicesHostOrIpAddress;
	public int WebServicesPort;
	public boolean ValidateServerCertificate;
	
	public ServerInfo(String serverHost, int serverPort, boolean validateCert, int machineId, String machineName, 
			String guid, byte[] registrationToken, String domainName, String teamName, String teamAppRoot,
			String webServicesHost, int webServicesPort) {
		this.DomainName = domainName;
		this.TeamName = teamName;
		this.TeamAppRoot = teamAppRoot;
		this.MachineId = machineId;
		this.MachineName = machineName;
		ServerHostOrIpAddress = serverHost;
		ServerPort = serverPort;
		Guid = guid;
		RegistrationToken = registrationToken;
		WebServicesHostOrIpAddress = webServicesHost;
		WebServicesPort = webServicesPort;
		ValidateServerCertificate = validateCert;
	}
	
	public static ServerInfo CreateUnregistered()
	{
		// Unregistered marker: both ports are -1 and the id is 0, the guid and team name are empty
		// strings, and every other reference is null.
		return new ServerInfo(null, -1, false, 0, null, "", null, null, "", null, null, -1);
	}
	
	public String GetRegistrationTokenAsString()
	{
		// A missing token gives null, not an empty string.
		if (this.RegistrationToken == null) return null;
		// With Base64.DEFAULT the text is wrapped into lines and ends with a newline.
		return Base64.encodeToString(RegistrationToken, Base64.DEFAULT);
	}
	
	
}
