/*
 * Polls every ten seconds for an autoregistration JSON file in the app's files directory and, when
 * one is found, registers this device with the server described in it. The constructor starts a
 * background thread that calls autoRegister, which uses the running flag so that only one attempt
 * is in flight at a time and hands the work to check. check reads the file, stops the FenbeVio
 * service and the launched services, waits, builds RegistrationData, optionally unregisters first,
 * and then calls register. register reports the outcome through the callback, which restarts the
 * services when connection info exists and clears running.
 */
package com.lanraria.fenbevio.autoregistration;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.inject.Inject;
import com.lanraria.core.ContextProvider2;
import com.lanraria.fenbevio.ClientProductFeatures;
import com.lanraria.fenbevio.Registration;
import com.lanraria.fenbevio.RegistrationError;
import com.lanraria.fenbevio.FenbeVioService;
import com.lanraria.fenbevio.client.RegistrationData;
import com.lanraria.fenbevio.client.ServerInfo;
import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.diagnostic.LoggerFactory;
import com.lanraria.fenbevio.serialization.ITextSerializer;
import com.lanraria.fenbevio.serialization.JsonTextSerializer;
import com.lanraria.fenbevio.serialization.SerializationException;
import com.lanraria.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import app.fenbevio.util.StorageLocations;
import app.fenbevio.util.RemoteServiceLauncher;

import validation.ArgumentChecks;

import strings.StringUtils;

public class AutoRegistration {
	private final static ILogger InnerLog = LoggerFactory.RemoteClient.Create("RemoteClient.AutoRegistration");
	private final Log srLogger;
	final Registration registration;
	final ContextProvider2 contextProviderInterface;
	final SharedPreferences sharedPreferences;

	/**
	 * Receives the submitted data after a successful registration, or null after a failed one.
	 */
	public interface AutoRegistrationCallback {
		void completed(RegistrationData data);
	}

	final Thread autoRegisterThread;

	@Inject
	public AutoRegistration(ContextProvider2 contextProviderInterface, Registration registration, Log srLogger, SharedPreferences sharedPreferences) {
		ArgumentChecks.checkNotNull(srLogger, "srLogger");
		this.srLogger = srLogger;
		this.contextProviderInterface = contextProviderInterface;
		this.registration = registration;
		this.sharedPreferences = sharedPreferences;
		// The loop never ends, and an interrupt only cuts the ten-second pause short, so polling
		// continues for the life of the process once the constructor has run.
		autoRegisterThread = new Thread(() -> {
			while(true) {
				autoRegister();
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
				}
			}
		}, "FenbeVioAutoRegisterThread");
		autoRegisterThread.start();
	}

	/**
	 * Sizes the buffer from available() and decodes only the bytes that the single read returned
	 * as UTF-8 before deserializing the camel-case JSON.
	 */
	private MachineRegistrationData ReadAutoConfig(File file) throws IOException, SerializationException {
		ITextSerializer serializer = JsonTextSerializer.CreateCamelCase();
		try (InputStream in = new FileInputStream(file)) {
			byte[] buffer = new byte[in.available()];
			int read_count = in.read(buffer);
			in.close();
			String json = new String(buffer, 0, read_count, StandardCharsets.UTF_8);

			return serializer.Deserialize(json, MachineRegistrationData.class);
		}
	}

	/**
	 * True from the moment check starts a registration until the callback reports completion, so
	 * later polls skip instead of starting a second registration.
	 */
	boolean running = false;
	private void autoRegister() {
		if (running) {
			srLogger.debug("RemoteClient", 6000, "Autoregistration autoRegister skipping, still running");
			return;
		}
		// check returns true only when a registration was actually started, so running stays false
		// when there is no file or the file is unusable.
		running = check((RegistrationData data) -> {
			// Runs after both success and failure, so services stopped by check come back whenever
			// a registration exists afterward, whether new or kept from before.
			if (registration.getConnectionInfo() != null) {
				srLogger.debug("RemoteClient", 6000, "Autoregistration autoRegister connectionInfo present");
				final Context context = contextProviderInterface.getContext();
				context.startService(new Intent(context, FenbeVioService.class));
				RemoteServiceLauncher.startAllServices(context);
				srLogger.debug("RemoteClient", 6000, "Autoregistration autoRegister starting fenbevio service");
			}
			running = false;
			srLogger.debug("RemoteClient", 6000, "Autoregistration autoRegister stopped");
		});
		if (running) {
			srLogger.debug("RemoteClient", 6000, "Autoregistration autoRegister started");
		}
	}

	/**
	 * Returns the text of the first element with this local name in the configuration namespace,
	 * or null when there is none.
	 */
	private String get(Document doc, String name) {
		NodeList list = doc.getElementsByTagNameNS("urn:schemas-lanraria-com:configuration", name);
		if (list.getLength() > 0)
			return list.item(0).getTextContent();
		return null;
	}

	private void register(RegistrationData data, File file, AutoRegistrationCallback callback) {
		srLogger.debug("RemoteClient", 6000, "Autoregistration register");
		// make sure there is no current registration
		registration.deleteRegistrationInfo();
		// register
		registration.register(data, (RegistrationError error, ServerInfo info) -> {
			if (error == null) {
				srLogger.debug("RemoteClient", 6000, "Autoregistration successful");

				// Deleting the file on success keeps the next poll from registering again, while
				// after a failure the file stays and the next poll retries it.
				if (!file.delete()) srLogger.warn("RemoteClient", 6000, "Autoregistration file could not be deleted");
				SharedPreferences.Editor edit = sharedPreferences.edit();
				edit.putBoolean("hasPerfomedEscGesture", true);
				if (!edit.commit()) {
					srLogger.warn("RemoteClient", 6000, "Autoregistration could not set ESC gesture performed");
				}
				callback.completed(data);
			} else {
				srLogger.warn("RemoteClient", 6000, String.format("Autoregistration failed, keeping file: code: %s message: %s", error.code, error.message));
				callback.completed(null);
			}
		});
	}

	/**
	 * Returns false without stopping anything when there is no context, or when the file is
	 * missing, unreadable or yields no data.
	 */
	public boolean check(AutoRegistrationCallback callback) {
		final Context context = contextProviderInterface.getContext();
		if (context == null) return false;
		File file = new File(StorageLocations.getFilesDir(context, null), "autoregistration.config");
		if (!(file.exists() && file.isFile() && file.canRead()))
			return false;
		// Read before the services are stopped, so a file that cannot be used leaves them running.
		MachineRegistrationData registrationData;
		try {
			registrationData = ReadAutoConfig(file);
			if (registrationData == null) throw new IOException("Autoregistration file has no data");
		} catch  (IllegalArgumentException | IOException | SerializationException e) {
			srLogger.errorThrowable("RemoteClient", 6000, "Autoregistration check error", e);
			return false;
		}
		srLogger.debug("RemoteClient", 6000, "Autoregistration check starting");
		context.stopService(new Intent(context, FenbeVioService.class));
		RemoteServiceLauncher.stopAllServices(context);
		srLogger.debug("RemoteClient", 6000, "Autoregistration check stopping fenbevio service");

		// Gives the stopped services five seconds before the registration state is inspected and
		// changed.
		try {
			//noinspection BusyWait
			Thread.sleep(5000);
		} catch (InterruptedException e) {
		}

		// Recorded before any change, because register deletes the registration info, and this
		// value decides both whether to unregister and whether to restart services after an error.
		boolean hasExistingRegistration = registration.getConnectionInfo() != null;

		RegistrationData data = new RegistrationData();
		try {
			data.HostOrIpAddress = registrationData.ServerName;
			data.Port = registrationData.Port;
			data.ValidateServerCertificate = registrationData.ValidateServerCertificate;
			// A null or empty display name falls back to the device model.
			data.DisplayName = StringUtils.isNullOrEmpty(registrationData.DisplayName) ? Build.MODEL : registrationData.DisplayName;
			data.FolderPath = registrationData.FolderPath;
			data.RegistrationNotes = registrationData.Notes;
			data.PostalAddress = registrationData.Location;
			// The standard tablet feature bit is always set, so a null list yields that bit alone,
			// and "A,B" yields A's bit, B's bit and the standard bit.
			data.LicensedFeatures = registrationData.LicensedFeatures == null ? ClientProductFeatures.TabletClientStandard.toInteger() : registrationData.GetLicensedFeaturesAsInt() | ClientProductFeatures.TabletClientStandard.toInteger();
			data.ExistingNameBehaviour = Registration.AddMachineBehaviour.AddMachine;
			data.UserForRegistration = registrationData.UserForRegistration;
			data.UserForUnregistration = registrationData.UserForUnregistration;
			data.Mobile = registrationData.Phone;

			// with an existing registration and an unregistration user, unregister first
			if (hasExistingRegistration && data.UserForUnregistration != null) {
				// The unregister error is ignored, and registration proceeds in every case.
				registration.unregister(data.UserForUnregistration, (RegistrationError error2) ->
						register(data, file, callback));
			} else {
				register(data, file, callback);
			}

			// True means a registration was started, and its result arrives later through the
			// callback.
			return true;
		} catch  (IllegalArgumentException e) {
			srLogger.errorThrowable("RemoteClient", 6000, "Autoregistration check error", e);
		}

		// Nothing was registered, so services stopped above are started again when a registration exists.
		if (hasExistingRegistration) {
			context.startService(new Intent(context, FenbeVioService.class));
			RemoteServiceLauncher.startAllServices(context);
		}

		return false;
	}
}
