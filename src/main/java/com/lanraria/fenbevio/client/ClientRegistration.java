/*
 * Holds the client's server registration. The constructor loads host, ports, certificate flag,
 * domain, machine GUID and Base64 token from private shared preferences, and the public fields
 * then serve as connection data. UpdateRegistrationData rewrites preferences and fields when
 * anything differs from a received ServerInfo, and always pushes machine id, machine name, team
 * name and app root into the blackboard. GetRegistrationData reads those back to build a
 * ServerInfo. A client counts as registered only while both GUID and token are set, and
 * RemoveRegistrationData clears them.
 */
package com.lanraria.fenbevio.client;

import strings.StringUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.lanraria.fenbevio.blackboard.BlackboardException;
import com.lanraria.fenbevio.blackboard.BlackboardInterface;
import com.lanraria.fenbevio.blackboard.BlackboardManagerInterface;
import com.lanraria.fenbevio.blackboard.Ref;
import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.diagnostic.LoggerFactory;

import license.LicenseService;

import validation.ArgumentChecks;

import functional.Notifier2;

/**
 * Keeps the server registration in the private "FenbeVio" shared preferences and mirrors machine
 * and team details into the blackboard.
 */
public class ClientRegistration implements IServerConnectionData {

	private static final ILogger logger = LoggerFactory.RemoteClient
			.Create("RemoteClient.Registration");

	public static enum RegistrationChange {
		Registered, RegistrationChanged, RegistrationTimedOut, RegistrationFailed, RegistrationRemoved, DialupInfoChanged
	}

	private BlackboardManagerInterface blackboardManager;
	private final LicenseService licenseChecker;
	private final Context context;

	public Notifier2<ClientRegistration, RegistrationChange> RegistrationChanged = new Notifier2<ClientRegistration, RegistrationChange>();

	public String ServerName;
	public int Port;
	public boolean ValidateServerCertificate;
	public String WebServicesHostOrAddress;
	public int WebServicesPort;
	public String MachineGuid;
	public byte[] RegistrationToken;

	public String DomainName;

	/**
	 * ReadPreferences runs here, so the fields hold stored or default values as soon as the object
	 * exists. The context is not null-checked and is used immediately.
	 */
	public ClientRegistration(Context context, BlackboardManagerInterface blackboardManager, LicenseService licenseChecker) {
		ArgumentChecks.ThrowIfNull(blackboardManager, "blackboardManager");
		ArgumentChecks.ThrowIfNull(licenseChecker, "licenseChecker");
		this.blackboardManager = blackboardManager;
		this.context = context;
		this.licenseChecker = licenseChecker;
		ReadPreferences();
	}

	/**
	 * The StC key is read only when the local lookup fails or yields 0, because of
	 * short-circuiting. Example: Local 0 and StC 42 gives 42; Local 7 gives 7; neither present
	 * gives 0. The blackboard handle is closed on every path.
	 */
	private int GetMachineId() {
		Ref<Integer> machineId = new Ref<Integer>();
		BlackboardInterface blackboard = blackboardManager.Get(null);
		try {
			// fall back to StC.MachineInfo.Id when the local id is missing or 0
			if ((!blackboard.TryGetValue("Local.MachineInfo.Id", machineId) || machineId.get() == 0)
					&& !blackboard.TryGetValue("StC.MachineInfo.Id", machineId)) {
				return 0;
			}
			return machineId.get();

		} finally {
			blackboard.Close();
		}
	}

	private String GetMachineName() {
		return (String) blackboardManager.GetNValue("StC.MachineInfo.Name");
	}

	private String GetTeamName() {
		return (String) blackboardManager.GetNValue("StC.TeamInfo.Name");
	}

	private String GetWebDavAppRoot() {
		return (String) blackboardManager.GetNValue("Local.TeamAppRoot");
	}

	/**
	 * Host and port are read before the web-services values because those use them as defaults, so
	 * an unset webServicesHost or webServicesPort mirrors the server's. The token is decoded only
	 * when a non-empty string is stored; otherwise RegistrationToken stays null and IsRegistered
	 * reports false.
	 */
	private void ReadPreferences() {
		SharedPreferences preferences = context.getSharedPreferences(
				"FenbeVio", Context.MODE_PRIVATE);

		DomainName = preferences.getString("domainName", null);
		// Defaults apply when nothing is stored: host fenbevio.net, port 443, certificate
		// validation on.
		ServerName = preferences.getString("host", "fenbevio.net");
		Port = preferences.getInt("port", 443);
		ValidateServerCertificate = preferences.getBoolean(
				"validateServerCertificate", true);
		WebServicesHostOrAddress = preferences.getString("webServicesHost",
				ServerName);
		WebServicesPort = preferences.getInt("webServicesPort", Port);

		MachineGuid = preferences.getString("guid", null);
		String tokenStr = preferences.getString("token", null);
		if (!StringUtils.isEmpty(tokenStr)) {
			RegistrationToken = Base64.decode(tokenStr, Base64.DEFAULT);
		}
	}

	/**
	 * This and the other Set helpers print a BlackboardException and carry on, so a failed
	 * blackboard write never reaches the caller.
	 */
	private void SetMachineId(int machineId) {
		try {
			blackboardManager.Set("Local.MachineInfo.Id", machineId);
		} catch (BlackboardException e) {
			e.printStackTrace();
		}
	}

	private void SetMachineName(String machineName) {
		try {
			blackboardManager.Set("StC.MachineInfo.Name", machineName);
		} catch (BlackboardException e) {
			e.printStackTrace();
		}
	}

	private void SetTeamName(String teamName) {
		try {
			blackboardManager.Set("StC.TeamInfo.Name", teamName);
		} catch (BlackboardException e) {
			e.printStackTrace();
		}
	}

	private void SetWebDavAppRoot(String appRoot) {
		try {
			blackboardManager.Set("Local.TeamAppRoot", appRoot);
		} catch (BlackboardException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String GetHostOrIpAddress() {
		return ServerName;
	}

	@Override
	public int GetPort() {
		return Port;
	}

	/**
	 * Unregistered clients get the placeholder from ServerInfo.CreateUnregistered. Otherwise the
	 * stored fields are combined with values read live from the blackboard, so machine id, name,
	 * team and app root reflect the last blackboard writes.
	 */
	public ServerInfo GetRegistrationData() {
		if (!IsRegistered()) {
			return ServerInfo.CreateUnregistered();
		}

		return new ServerInfo(this.ServerName, this.Port,
				this.ValidateServerCertificate, GetMachineId(),
				GetMachineName(),
				MachineGuid != null ? MachineGuid : "",
				this.RegistrationToken, this.DomainName, GetTeamName(),
				GetWebDavAppRoot(), this.WebServicesHostOrAddress,
				this.WebServicesPort);
	}

	/**
	 * NO_WRAP yields one unbroken line, the same form UpdateRegistrationData stores under the
	 * token key.
	 */
	public String GetRegistrationTokenBase64String() {
		if (RegistrationToken == null) {
			return null;
		} else {
			return Base64.encodeToString(RegistrationToken, Base64.NO_WRAP);
		}
	}

	@Override
	public boolean GetValidateServerCertificate() {
		return ValidateServerCertificate;
	}

	public boolean IsRegistered() {
		return (MachineGuid != null && RegistrationToken != null);
	}

	/**
	 * Returns false without touching anything when not registered. clear() empties the whole
	 * preferences file, not only guid and token, so host, ports, domain and certificate flag fall
	 * back to defaults on the next read. In memory, only the GUID and token are reset. A failed
	 * commit is logged, but the method still returns true.
	 */
	public boolean RemoveRegistrationData() {
		if (!IsRegistered()) {
			return false;
		}

		MachineGuid = null;
		RegistrationToken = null;

		Log.wtf("FenbeVioRegistration",
				"Client unregistered. Removing registration info");

		SharedPreferences preferences = context.getSharedPreferences(
				"FenbeVio", Context.MODE_PRIVATE);
		boolean success = preferences.edit().clear().commit();
		if (!success) {
			Log.wtf("FenbeVioRegistration", "Could not clear registration info");
		}

		return true;
	}

	/**
	 * Writes the given hash to the blackboard; a failure is printed, not thrown.
	 */
	public void SetMasterPassword(String masterPasswordHash) {
		try {
			blackboardManager.Set("CtS.Security.MasterPassword", masterPasswordHash);
		} catch (BlackboardException e) {
			e.printStackTrace();
		}
	}

	public void UpdatePublicKey(byte[] publicModulus, byte[] exponent) {
		licenseChecker.storeLicense(publicModulus, exponent);
	}

	/**
	 * Tokens are compared by their Base64 text, so a new array with the same bytes counts as
	 * unchanged. When something differs or forceUpdate is set, preferences are committed first and
	 * the fields are updated afterwards, even if the commit fails. The four blackboard writes
	 * after the condition run on every call.
	 */
	public void UpdateRegistrationData(ServerInfo serverInfo,
			boolean forceUpdate) {
		IsRegistered();

		// Store the registration when forced or when any part of it changed
		if (forceUpdate
				|| !StringUtils.equals(MachineGuid, serverInfo.Guid)
				|| !StringUtils.equals(Base64.encodeToString(RegistrationToken, Base64.DEFAULT),
						Base64.encodeToString(serverInfo.RegistrationToken, Base64.DEFAULT))
				|| !StringUtils.equals(ServerName, serverInfo.ServerHostOrIpAddress)
				|| !StringUtils.equals(DomainName, serverInfo.DomainName)
				|| Port != serverInfo.ServerPort
				|| ValidateServerCertificate != serverInfo.ValidateServerCertificate
				|| !StringUtils.equals(WebServicesHostOrAddress, serverInfo.WebServicesHostOrIpAddress)
				|| WebServicesPort != serverInfo.WebServicesPort) {
			SharedPreferences preferences = context.getSharedPreferences(
					"FenbeVio", Context.MODE_PRIVATE);
			boolean success = preferences.edit()
					.putString("domainName", serverInfo.DomainName)
					.putString("guid", serverInfo.Guid)
					.putString("token", Base64.encodeToString(serverInfo.RegistrationToken, Base64.NO_WRAP))
					.putString("host", serverInfo.ServerHostOrIpAddress)
					.putInt("port", serverInfo.ServerPort)
					.putBoolean("validateServerCertificate", serverInfo.ValidateServerCertificate)
					.putString("webServicesHost", serverInfo.WebServicesHostOrIpAddress)
					.putInt("webServicesPort", serverInfo.WebServicesPort)
					.commit();

			if (!success) {
				Log.wtf("FenbeVioRegistration", "Could not save registration info");
			}

			MachineGuid = serverInfo.Guid;
			RegistrationToken = serverInfo.RegistrationToken;

			DomainName = serverInfo.DomainName;
			ServerName = serverInfo.ServerHostOrIpAddress;
			Port = serverInfo.ServerPort;
			WebServicesHostOrAddress = serverInfo.WebServicesHostOrIpAddress;
			WebServicesPort = serverInfo.WebServicesPort;
			ValidateServerCertificate = serverInfo.ValidateServerCertificate;

			// The handle is bound to the certificate-validation key and closed by
			// try-with-resources. Any failure here is printed and does not undo the stored
			// preferences or fields.
			try (BlackboardInterface blackboard = blackboardManager.Get("CtS.Communication.ValidateServerCertificate")) {
				blackboard.CmpNSetValue(null, serverInfo.ValidateServerCertificate);
				logger.Info("Changed certificate validation to {0}", serverInfo.ValidateServerCertificate);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		SetMachineId(serverInfo.MachineId);
		SetMachineName(serverInfo.MachineName);
		SetWebDavAppRoot(serverInfo.TeamAppRoot);
		SetTeamName(serverInfo.TeamName);
	}
}
