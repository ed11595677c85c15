/*
 * Manages this device's enrolment with a management server and queries that server's web services.
 * register and unregister run on the injected executor: each opens a WsClient connection, sends
 * one command, blocks on the bolts Task, disposes the connection and then reports through a
 * callback, updating or removing the stored registration that a new ClientRegistration reads.
 * CreateUserCredentials builds the login for those connections and also reads the static
 * JwtToken.Current, which the ConnectionInfo overloads set before delegating. The other methods
 * make one or two chained asynchronous OkHttp requests to the server's REST services. They hand a
 * parsed JSON result, or a JSON error object with name and message, to a listener on OkHttp's
 * callback thread. getUserRights combines the online rights check with an offline check by the
 * password verifier.
 */
package com.lanraria.fenbevio;

import android.util.Base64;

import bolts.Task;

import com.google.inject.Inject;
import com.lanraria.core.PackageInfoProvider;
import com.lanraria.core.ContextProvider2;
import com.lanraria.fenbevio.blackboard.BlackboardException;
import com.lanraria.fenbevio.blackboard.BlackboardInterface;
import com.lanraria.fenbevio.blackboard.BlackboardManagerInterface;
import com.lanraria.fenbevio.client.ClientCommandFactory;
import com.lanraria.fenbevio.client.ClientRegistration;
import com.lanraria.fenbevio.client.IClientCommandSender;
import com.lanraria.fenbevio.client.NotConnectedException;
import com.lanraria.fenbevio.client.RegistrationData;
import com.lanraria.fenbevio.client.ServerInfo;
import com.lanraria.fenbevio.client.WsClient;
import com.lanraria.fenbevio.client.commands.RegisterClientCommand;
import com.lanraria.fenbevio.client.commands.RegisterClientCommandResponse;
import com.lanraria.fenbevio.client.commands.ServerCommandException;
import com.lanraria.fenbevio.client.commands.UnregisterClientCommand;
import com.lanraria.fenbevio.diagnostic.LoggerFactory;
import com.lanraria.fenbevio.net.HttpClientHelper;
import com.lanraria.fenbevio.net.JwtToken;
import com.lanraria.fenbevio.net.jsonrpc.ErrorType;
import com.lanraria.fenbevio.net.security.ConnectingFailedReason;
import com.lanraria.fenbevio.net.security.CredentialsHelper;
import com.lanraria.fenbevio.net.security.ICredentials;
import com.lanraria.fenbevio.net.security.NetworkCredential;
import com.lanraria.util.Log;

import license.LicenseService;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.fenbevio.util.PasswordVerifier;

import strings.StringUtils;

import validation.ArgumentChecks;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Keeps no per-call state beyond the injected services; every method builds a new
 * ClientRegistration from the same three collaborators instead of caching one.
 */
public class Registration {

    /**
     * Runs the blocking connect, send and dispose steps of register and unregister, so callers
     * return at once and those callbacks arrive on an executor thread.
     */
    private final ExecutorService executorService;
    /**
     * Supplies the Android context for every ClientRegistration, WsClient and
     * RegisterClientCommand built here.
     */
    private final ContextProvider2 contextProvider;
    private final PackageInfoProvider packageManagerProvider;
    /**
     * Passed to each ClientRegistration and also used directly by deleteRegistrationInfo to clear
     * the blackboard; that clearing is skipped when this is null.
     */
    private final BlackboardManagerInterface blackboardManager;
    /**
     * Only handed on to ClientRegistration; no method here calls it itself.
     */
    private final LicenseService licenseChecker;
    /**
     * Offline fallback in getUserRights, consulted only when the online check yields no positive
     * rights.
     */
    private final PasswordVerifier passwordChecker;

    /**
     * Logger for register, unregister, deleteRegistrationInfo and setValidateServerCertificate;
     * the other network helpers do not use it.
     */
    private final Log srLogger;

    /**
     * Called by Guice; only stores the collaborators and does no I/O, so creating an instance
     * touches neither the server nor the stored registration.
     */
    @SuppressWarnings("UnusedDeclaration") // Used via dependency injection
    @Inject
    public Registration(ExecutorService executorService, ContextProvider2 contextProvider, PackageInfoProvider packageManagerProvider, BlackboardManagerInterface blackboardManager, Log logger, LicenseService pLicenseChecker, PasswordVerifier pPasswordChecker) {
        this.executorService = executorService;
        this.contextProvider = contextProvider;
        this.packageManagerProvider = packageManagerProvider;
        this.srLogger = logger;
        this.blackboardManager = blackboardManager;
        this.licenseChecker = pLicenseChecker;
        this.passwordChecker = pPasswordChecker;
    }

    /**
     * Picks one credential kind by precedence: a non-empty Token wins, then a non-empty static
     * JwtToken.Current paired with Name, then Name with Password, then Name with the password
     * hash. For example, with Token "" and Current null and Password null, the last branch builds
     * credentials from Name and the hash.
     */
    private static ICredentials CreateUserCredentials(UserLoginData userInformation) {
        String userName;
        String password;
        byte[] passwordHash;
        String token;

        userName = userInformation.Name;
        password = userInformation.Password;
        // The hash is fetched on every call, although only the final branch uses it.
        passwordHash = userInformation.GetPasswordHash();
        token = userInformation.Token;

        ICredentials userCredentials;
        // The token branch never looks at Name, so a token login works without a user name.
        if (!StringUtils.isNullOrEmpty(token)) {
            userCredentials = CredentialsHelper.CreateNetworkCredentials(token);
        } else {
            // Name is checked only on this path, before any name-based credential is built.
            ArgumentChecks.checkNotNull(userInformation.Name, "userName");
            // JwtToken.Current is static shared state set by the ConnectionInfo overloads of
            // register and unregister; whatever it holds when this runs on the executor thread is
            // what gets used.
            if (!StringUtils.isNullOrEmpty(com.lanraria.fenbevio.net.JwtToken.Current)) {
                userCredentials = CredentialsHelper.CreateNetworkCredentials(userName, new JwtToken(com.lanraria.fenbevio.net.JwtToken.Current));
            } else {
                // An empty password is still non-null and is sent as is; the hash is used only
                // when Password is null.
                if (password != null) {
                    userCredentials = CredentialsHelper.CreateNetworkCredentials(userName, password);
                } else {
                    userCredentials = CredentialsHelper.CreateNetworkCredentials(userName, passwordHash);
                }
            }
        }
        return userCredentials;
    }

    /**
     * Builds the error shape every listener here receives, an object with "name" and "message"
     * keys; put throws JSONException only for a null key, and the keys are literals.
     */
    private JSONObject createErrorObject(String name, String msg) {
        JSONObject res = new JSONObject();
        try {
            res.put("name", name);
            res.put("message", msg);
        } catch (JSONException e) {
            // ignore
        }
        return res;
    }

    /**
     * Turns a connect failure into a numeric code: any throwable other than NotConnectedException
     * gets 20000, otherwise its Reason picks the code. For example a TimeoutException gives 20000,
     * while a NotConnectedException with Reason NotFound gives 11001, which unregister treats as a
     * signal to drop local data.
     */
    private int getConnectionErrorCode(Throwable t) {
        int code = 20000;

        if (t instanceof NotConnectedException) {
            ConnectingFailedReason reason = ((NotConnectedException) t).Reason;
            // NotAuthorized and NotServiced share 104; any reason not listed gets 11002.
            switch (reason) {
                case TrustFailure:
                    code = 11005;
                    break;
                case SecureChannelFailure:
                    code = 11004;
                    break;
                case NameResolutionFailure:
                    code = 11003;
                    break;
                case ServiceUnavailable:
                    code = 11006;
                    break;
                case NotAuthorized:
                case NotServiced:
                    code = 104;
                    break;
                case NotFound:
                    code = 11001;
                    break;
                default:
                    code = 11002;
                    break;
            }
        }
        return code;
    }

    /**
     * Static bridge so the anonymous OkHttp callbacks can build error objects by passing
     * Registration.this.
     */
    static JSONObject createErrorObjectFor(Registration pSelf, String name, String msg) {
        return pSelf.createErrorObject(name, msg);
    }

    /**
     * Unregisters the client. Removes the existing registration data from the blackboard.
     */
    public void unregister(ConnectionInfo pConnectionInfo, final SendUnregistrationCallable pCallable) {
        // Copies only user name and password; the ConnectionInfo token is not copied, so the login
        // comes from the JWT, password or hash branch of CreateUserCredentials.
        UserLoginData connectUserInformation = new UserLoginData();
        connectUserInformation.Name = pConnectionInfo.userName;
        connectUserInformation.Password = pConnectionInfo.password;
        // Set before delegating because CreateUserCredentials reads it later on the executor
        // thread; a null value makes it fall through to the password branches.
        com.lanraria.fenbevio.net.JwtToken.Current = pConnectionInfo.jwtToken;

        unregister(connectUserInformation, pCallable);
    }

    /**
     * Unregisters the client. Removes the existing registration data from the blackboard.
     */
    public void unregister(final UserLoginData pLoginData, final SendUnregistrationCallable pCallable) {

        // Captured for use inside the executor lambda.
        final Registration _self = this;
        // The same registration object is used for the registered check, the connection and the
        // MachineGuid and RegistrationToken sent in the command.
        ClientRegistration registration = new ClientRegistration(contextProvider.getContext(), blackboardManager, licenseChecker);
        srLogger.debug("RemoteClient", 6000, "Registration unregister");

        getConnectionInfo();

        // Not registered: the callback runs synchronously on the caller's thread with 11001,
        // nothing is submitted and nothing is deleted.
        if(!registration.IsRegistered()) {
            pCallable.completed(new RegistrationError(11001, "Client is not registered"));
            return;
        }

        // Everything below runs on the executor thread; the method returns before connecting.
        executorService.submit(() -> {
            srLogger.debug("RemoteClient", 6000, "Registration unregister connect");

            IClientCommandSender connection = null;
            // A new WsClient per call; it and the connection are disposed in the finally block
            // further down once connected.
            WsClient wsClient = new WsClient(contextProvider.getContext(), LoggerFactory.RemoteClient, new ClientCommandFactory(LoggerFactory.RemoteClient));
            try {
                // Credentials are built inside the try, so an exception while building them is
                // caught below and, not being a NotConnectedException, is reported as 20000.
                Task<IClientCommandSender> connectTask = wsClient.GetClientConnectionForRegistrationAsync(registration, CreateUserCredentials(pLoginData));

                // Blocks the executor thread; an InterruptedException from this wait is caught by
                // the Throwable handler and also maps to 20000.
                connectTask.waitForCompletion();

                if (connectTask.isCancelled()) {
                    throw new CancellationException();
                }
                if (connectTask.isFaulted()) {
                    // Rethrows the task's own exception so getConnectionErrorCode can inspect its
                    // type and Reason.
                    throw connectTask.getError();
                }
                connection = connectTask.getResult();
            } catch (Throwable throwable) {
                srLogger.errorThrowable("LanraRia", 1000, "Could not connect to the server", throwable);
                int code = getConnectionErrorCode(throwable);

                srLogger.errorThrowable("RemoteClient", 6000, "Registration unregister connect failed", throwable);
                // Only a NotFound connect failure deletes local data; the callback still reports
                // the error code afterwards, e.g. 11001 with the exception message, which may be
                // null.
                if (code == 11001) {
                    // The machine was not found on the server: remove the local registration data.
                    _self.deleteRegistrationInfo();
                }

                pCallable.completed(new RegistrationError(code, throwable.getMessage()));
                return;
            }

            // The unregister command identifies this machine by the stored MachineGuid and
            // RegistrationToken.
            UnregisterClientCommand cmd = new UnregisterClientCommand(registration.MachineGuid, registration.RegistrationToken);
            final IClientCommandSender finalConnection = connection;
            final WsClient finalWsClient = wsClient;
            RegistrationError pError = null;

            Task<Void> t = finalConnection.SendCommandAsync(cmd, null);
            try {
                t.waitForCompletion();

                // Here a fault is checked before cancellation, the reverse of the connect step;
                // either way the outcome lands in one of the catch blocks.
                if (t.isFaulted()) {
                    throw t.getError();
                }
                if (t.isCancelled()) {
                    throw new CancellationException();
                }

                srLogger.debug("RemoteClient", 6000, "Registration unregister sendUnregistrationRequest callback");
            } catch (ServerCommandException e) {

                // A server-side rejection keeps the server's ErrorCode, which is what the
                // ItemNotFound comparison below inspects.
                pError = new RegistrationError();
                pError.code = e.ErrorCode;
                pError.message = e.getMessage();
            } catch (Throwable t1) {
                t1.printStackTrace();
                // Any other failure, including cancellation and interruption of the wait, is
                // reported with code -1 and the throwable's message.
                pError = new RegistrationError();
                pError.code = -1;
                pError.message = t1.getMessage();
                srLogger.debug("RemoteClient", 6000, String.format("Registration unregister sendUnregistrationRequest callback error code: %s message: %s", pError.code, pError.message));
            } finally {

                // Runs on every outcome after the error is captured; waits for the connection's
                // async dispose, then disposes the WsClient even if that wait was interrupted.
                try {
                    finalConnection.DisposeAsync().waitForCompletion();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                finalWsClient.Dispose();

            }

            // Local data is removed on success or when the server returned ItemNotFound; any other
            // error code leaves the registration in place so a retry is possible.
            if ((pError == null) || (pError.code == ErrorType.ItemNotFound.getValue())) {
                /* Even if the server no longer knows this machine, we remove the registration
                 * from the client.
                 */
                _self.deleteRegistrationInfo();
            }

            // Called after disposal and any deletion, so a listener sees the final stored state;
            // null means success.
            pCallable.completed(pError);
        });
    }


    /**
     * Returns the connection information of the registered client.
     *
     * @return Information about the registered client or null if the client is
     * not registered.
     */
    public ConnectionInfo getConnectionInfo() {

        // Returns null when not registered; only server-side fields are filled, so userName,
        // password and jwtToken keep ConnectionInfo's defaults.
        ClientRegistration registration = new ClientRegistration(contextProvider.getContext(), blackboardManager, licenseChecker);
        if (!registration.IsRegistered()) {
            return null;
        }
        ConnectionInfo cInfo = new ConnectionInfo();
        cInfo.guid = registration.MachineGuid;
        cInfo.server = registration.ServerName;
        cInfo.validateServerCertificate = registration.ValidateServerCertificate;
        // This token is what the ConnectionInfo overload of register copies into
        // UserLoginData.Token, where CreateUserCredentials gives it first precedence.
        cInfo.token = registration.GetRegistrationTokenBase64String();
        cInfo.port = registration.Port;

        return cInfo;
    }

    /**
     * Connects a management server and registers a new client. Replaces existing registration data on the blackboard.
     *
     * @param cInfo                      The registration connection information.
     * @param machineAddr                The postal address of the machine your wanna register
     * @param machineDisplayName         Custom display name of the machine
     * @param machineFolderPath          Folder the machine will be placed in
     * @param registrationNotes          Notes for the new machine
     * @param mobile                     Mobile phone number
     * @param pAddMachineBehaviour       Behaviour on server side when machine with same name already exists
     * @param onRegistrationHasCompleted Callback with an error attribute which is null if there is no error
     */
    @SuppressWarnings("UnusedDeclaration")
    public void register(ConnectionInfo cInfo, PostalAddress machineAddr, String machineDisplayName, String machineFolderPath, String registrationNotes, String mobile, AddMachineBehaviour pAddMachineBehaviour, final SendRegistrationCallable onRegistrationHasCompleted) {
        // Maps the flat ConnectionInfo and machine details into RegistrationData, then delegates;
        // ClientVersion and ClientTimeZone are not set here and keep whatever RegistrationData
        // starts with.
        RegistrationData registrationData = new RegistrationData();

        registrationData.ValidateServerCertificate = cInfo.validateServerCertificate;
        registrationData.Port = cInfo.port;
        registrationData.HostOrIpAddress = cInfo.server;

        UserLoginData utIdentifier = new UserLoginData();
        registrationData.UserForRegistration = utIdentifier;

        utIdentifier.Name = cInfo.userName;
        utIdentifier.Password = cInfo.password;
        // A non-empty token here makes CreateUserCredentials ignore name, password and JWT.
        utIdentifier.Token = cInfo.token;
        // Static state, read later on the executor thread when credentials are built.
        com.lanraria.fenbevio.net.JwtToken.Current = cInfo.jwtToken;

        registrationData.ExistingNameBehaviour = pAddMachineBehaviour;
        // The licensed feature set is fixed to the standard tablet client, whatever the caller
        // passes.
        registrationData.LicensedFeatures = ClientProductFeatures.TabletClientStandard.toInteger();

        registrationData.PostalAddress = machineAddr;
        registrationData.DisplayName = machineDisplayName;
        registrationData.FolderPath = machineFolderPath;
        registrationData.RegistrationNotes = registrationNotes;
        registrationData.Mobile = mobile;

        register(registrationData, onRegistrationHasCompleted);
    }

    /**
     * Connects a management server and registers a new client. Replaces existing registration data on the blackboard.
     *
     * @param rd                         The registration data to be used to connect and register on the server
     * @param onRegistrationHasCompleted Callback with an error attribute which is null if there is no error
     */
    public void register(final RegistrationData rd, final SendRegistrationCallable onRegistrationHasCompleted) {
        // Built on the caller's thread, then passed into the command and updated on the executor
        // thread once the server answers.
        ClientRegistration registration = new ClientRegistration(contextProvider.getContext(), blackboardManager, licenseChecker);

        srLogger.debug("RemoteClient", 6000, "Registration register");

        executorService.submit(() -> {

            srLogger.debug("RemoteClient", 6000, "Registration connecting");

            IClientCommandSender connection = null;
            WsClient wsClient = null;
            wsClient = new WsClient(contextProvider.getContext(), LoggerFactory.RemoteClient, new ClientCommandFactory(LoggerFactory.RemoteClient));
            // Trims in place, so the caller's RegistrationData and the ServerInfo built later both
            // carry the trimmed host; e.g. " host " becomes "host".
            rd.HostOrIpAddress = rd.HostOrIpAddress.trim();
            try {
                // Credentials come from the UserForRegistration on rd; see CreateUserCredentials
                // for which field wins.
                Task<IClientCommandSender> connectTask = wsClient.GetClientConnectionForRegistrationAsync(rd, CreateUserCredentials(rd.UserForRegistration));

                connectTask.waitForCompletion();

                if (connectTask.isCancelled()) {
                    throw new CancellationException();
                }
                if (connectTask.isFaulted()) {
                    throw connectTask.getError();
                }
                connection = connectTask.getResult();
            } catch (Throwable exEx) {
                srLogger.errorThrowable("RemoteClient", 6000, "Could not connect to the server", exEx);
                int code = getConnectionErrorCode(exEx);
                String msg = exEx.getMessage();

                // Connect failure reports the mapped code with no ServerInfo and returns before
                // any command is built, so nothing is disposed or stored.
                onRegistrationHasCompleted.completed(new RegistrationError(code, msg), null);
                srLogger.warnThrowable("RemoteClient", 6000, "Registration connect failed", exEx);
                return;
            }

            srLogger.debug("RemoteClient", 6000, "Registration connected");

            RegistrationError pError = null;
            ServerInfo pServerInfo = null;
            IClientCommandSender finalConnection = connection;
            final WsClient finalWsClient = wsClient;

            try {
                // The command receives this response object; its fields are read only after the
                // send task has finished without error.
                RegisterClientCommandResponse regResponses = new RegisterClientCommandResponse();
                RegisterClientCommand cmd = new RegisterClientCommand(contextProvider.getContext(), registration, rd.DisplayName, rd.FolderPath, rd.ClientVersion, rd.ClientTimeZone, rd.PostalAddress, rd.Mobile, rd.LicensedFeatures, rd.RegistrationNotes, rd.ExistingNameBehaviour, regResponses);

                srLogger.debug("RemoteClient", 6000, "Sending register command.");

                Task<Void> t = finalConnection.SendCommandAsync(cmd, null);

                t.waitForCompletion();

                if (t.isFaulted()) {
                    throw t.getError();
                }
                if (t.isCancelled()) {
                    throw new CancellationException();
                }
                // After waitForCompletion this only fires if the task is still not completed; the
                // TimeoutException then falls to the generic catch and is reported as -1.
                if (!t.isCompleted()) {
                    throw new TimeoutException();
                }

                srLogger.debug("RemoteClient", 6000, "Registration succeeded");
                // Fall back to the registration host if the server doesn't deliver the web services host
                String ServerNameOrAddress = (regResponses.WebServicesHost == null) ?
                        rd.HostOrIpAddress : regResponses.WebServicesHost;

                // Fall back to the registration port if the server doesn't deliver the web services port
                int ListeningPort = (regResponses.WebServicesPort == 0) ?
                        rd.Port : regResponses.WebServicesPort;

                // The first host and port are those used for registering; the last two are the web
                // services endpoint after fallback. For example, with WebServicesHost null and
                // WebServicesPort 0 on registration port 443, both pairs become the trimmed rd
                // host and 443.
                pServerInfo = new ServerInfo(rd.HostOrIpAddress, rd.Port, rd.ValidateServerCertificate, regResponses.MachineId, regResponses.MachineName, regResponses.Guid, regResponses.RegistrationToken, regResponses.DomainName, regResponses.TeamName, regResponses.TeamWebDavAppRoot, ServerNameOrAddress, ListeningPort);

                // Save the master password before updating the registration data.
                registration.SetMasterPassword(regResponses.MasterPassword);
                // If this or SetMasterPassword throws, pError is set while pServerInfo is already
                // non-null, so the callback then receives both.
                registration.UpdateRegistrationData(pServerInfo, true);

            } catch (ServerCommandException se) {
                srLogger.debug("RemoteClient", 6000, "Registration failed. " + se.getMessage());
                // Server-side rejection: the server's error code and message are passed through
                // unchanged.
                pError = new RegistrationError();
                pError.code = se.ErrorCode;
                pError.message = se.getMessage();

            } catch (Throwable t1) {
                t1.printStackTrace();
                // Any other failure, including fault, cancellation and the timeout above, uses
                // code -1.
                pError = new RegistrationError();
                pError.code = -1;
                pError.message = t1.getMessage();
                srLogger.debug("RemoteClient", 6000, String.format("Registration failed: %s message: %s", pError.code, pError.message));

            } finally {

                // Runs on every outcome; the connection's async dispose is awaited, then the
                // WsClient is disposed even if that wait was interrupted.
                srLogger.debug("RemoteClient", 6000, "Closing registration connection");
                try {
                    finalConnection.DisposeAsync().waitForCompletion();
                    srLogger.debug("RemoteClient", 6000, "Closed registration connection");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                finalWsClient.Dispose();
            }


            if (pError == null)
                srLogger.debug("RemoteClient", 6000, "Registration sendRegistrationRequest callback. Saved registration data.");
            else
                srLogger.debug("RemoteClient", 6000, String.format("Registration sendRegistrationRequest callback error code: %s message: %s", pError.code, pError.message));
            // Single completion call for every path past the connect step; pServerInfo is null on
            // most failures.
            onRegistrationHasCompleted.completed(pError, pServerInfo);
        });
    }

    /**
     * Returns whether the client has registration data on the blackboard.
     *
     * @return True if the client has existing registration data
     */
    @SuppressWarnings("UnusedDeclaration")
    public Boolean isRegistered() {
        // Never returns null; the answer is taken from getConnectionInfo, so it matches what that
        // method sees.
        return (getConnectionInfo() != null);
    }

    /**
     * Removes the existing registration data from the blackboard.
     */
    public void deleteRegistrationInfo() {

        // Clears the stored registration first and only then the blackboard entries.
        ClientRegistration registration = new ClientRegistration(contextProvider.getContext(), blackboardManager, licenseChecker);
        srLogger.debug("RemoteClient", 6000, "Registration deleteRegistrationInfo");

        boolean success = registration.RemoveRegistrationData();

        // When removal reports failure the blackboard is left untouched and no error reaches the
        // caller beyond the log.
        if (!success) {
            android.util.Log.wtf("FenbeVioRegistration", "Could not clear registration info");
            return;
        }


        if (null != blackboardManager) {
            // Opens the blackboard obtained with a null argument; the handle must be closed, which
            // the finally block below does.
            BlackboardInterface bi = blackboardManager.Get(null);
            try {
                // Removes entries matching the pattern "*"; a BlackboardException is only logged.
                bi.RemoveAll("*");
            } catch (BlackboardException e) {
                android.util.Log.wtf("FenbeVioRegistration", "BlackboardComponent: Failed to remove old blackboard entries. Exception: " + e.getMessage());
            } finally {
                // Closing in finally releases the handle even when RemoveAll failed.
                bi.Close();
            }
            // Flushed after the close, including after a failed RemoveAll.
            blackboardManager.Flush();
        }
    }

    /**
     * Enables or disables certificate validation for open connections.
     *
     * @param validateServerCertificate True enables the certificate validation.
     *                                  False disables the certificate validation.
     */
    public void setValidateServerCertificate(boolean validateServerCertificate) {

        // Read, change one flag, write back; any exception is only logged and the caller gets no
        // result.
        ClientRegistration registration = new ClientRegistration(contextProvider.getContext(), blackboardManager, licenseChecker);
        try {
            ServerInfo data = registration.GetRegistrationData();
            data.ValidateServerCertificate = validateServerCertificate;
            // Writes with false as the second argument, whereas register writes with true.
            registration.UpdateRegistrationData(data, false);
        } catch (Exception e) {
            srLogger.errorThrowable("RemoteClient", 6000, "setValidateServerCertificate threw an exception", e);
        }
    }

    /**
     * Checks the validity of the server certificate of the registered client.
     *
     * @param result Reports success if the certificate is valid.
     */
    public void isServerCertificateValid(final IsServerCertificateValidResult result) {
        // Probes the registered server over HTTPS and reports only whether a response arrived.
        ClientRegistration registration = new ClientRegistration(contextProvider.getContext(), blackboardManager, licenseChecker);
        // The server certificate is always validated here.
        OkHttpClient cli = HttpClientHelper.Create(true, null);

        // Host and port come from the stored registration; the request goes to the SrsService UTC
        // time path.
        HttpUrl uri = new HttpUrl.Builder().scheme("https").host(registration.ServerName).port(registration.Port).addPathSegments("SrsService/time/utcnow").build();
        Request request = new Request.Builder().url(uri).build();

        // The listener is called on OkHttp's callback thread, not the caller's.
        cli.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                result.completed(false);
            }

            @Override
            public void onResponse(Call call, Response resp) throws IOException {
                // Any HTTP response, whatever its status, counts as true; only onFailure reports
                // false. The body is closed because it is not read.
                resp.close();
                result.completed(true);
            }
        });
    }

    /**
     * Sent to the server inside RegisterClientCommand via RegistrationData.ExistingNameBehaviour;
     * getCode gives 0, 1 or 2 in declaration order.
     */
    public enum AddMachineBehaviour {
        AddMachine(0),
        ReplaceMachine(1),
        ReturnError(2);
        private final int code;

        AddMachineBehaviour(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Unauthenticated GET to the identity service's validate-host-name endpoint on the given
     * server, not the stored one; exactly one listener argument is non-null.
     */
    public void validateHostName(String server, int port, boolean validateServerCertificate, final ValidateHostNameResult onValidation) {
        OkHttpClient cli = HttpClientHelper.Create(validateServerCertificate, null);
        HttpUrl req = new HttpUrl.Builder().scheme("https").host(server).port(port).addPathSegments("SkoIdentityService/api/validate-host-name").build();
        Request request = new Request.Builder().url(req).build();
        cli.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                // Failures are classified by their cause: a CertificateException yields
                // "CertificateException", any other GeneralSecurityException "SecurityException",
                // and everything else "GenericWebException" with the outer message.
                if (e.getCause() instanceof GeneralSecurityException) {
                    if (e.getCause() instanceof CertificateException) {
                        onValidation.completed(createErrorObjectFor(Registration.this, "CertificateException", e.getCause().getLocalizedMessage()), null);
                        return;
                    }
                    onValidation.completed(createErrorObjectFor(Registration.this, "SecurityException", e.getCause().getLocalizedMessage()), null);
                } else {
                    onValidation.completed(createErrorObjectFor(Registration.this, "GenericWebException", e.getMessage()), null);
                }

            }

            @Override
            public void onResponse(Call call, Response resp) {
                try {
                    // The body is parsed whatever the HTTP status, so an error page that is valid
                    // JSON is reported as success; a non-JSON body becomes "ParseError". string()
                    // also closes the body.
                    String bodyString = resp.body().string();
                    JSONObject json = new JSONObject(bodyString);
                    onValidation.completed(null, json);

                } catch (IOException | JSONException e) {
                    onValidation.completed(createErrorObjectFor(Registration.this, "ParseError", e.getMessage()), null);
                }
            }
        });
    }

    /**
     * Online rights win when positive; otherwise the offline verifier is asked, then the online
     * error is passed on, else "NoRights". For example, online WrongCredentials with offline 0
     * reports WrongCredentials, while online rights 0 with no error and offline 0 reports
     * "NoRights".
     */
    public void getUserRights(final String userName, final String password, final UserRightsResult pResult) {

        getUserRightsOnline(userName, password, (error, rights) -> {
            if (rights != null && rights.intValue() > 0) {
                pResult.completed(null, rights);
                return;
            }
            // Runs on OkHttp's callback thread because it is called from inside the online result.
            int offlineRights = passwordChecker.getUserRights(userName, password);
            if (offlineRights > 0) {
                pResult.completed(null, offlineRights);
                return;
            }
            // The online error is only reported once the offline check has also failed to grant
            // rights.
            if (error != null) {
                pResult.completed(error, null);
                return;
            }
            pResult.completed(createErrorObject("NoRights", "machine not accessible"), null);

        });


    }

    /**
     * Two chained requests with the given user's credentials: the first reads the user's rights,
     * the second checks that this machine is visible to that user; rights are reported only if
     * both succeed.
     */
    public void getUserRightsOnline(final String userName, final String password, final UserRightsResult pResult) {

        final ClientRegistration registration = new ClientRegistration(contextProvider.getContext(), blackboardManager, licenseChecker);

        try {
            // This URL is only used to scope the credentials in HttpClientHelper; the requests
            // themselves are built from HttpUrl below.
            URL validationUrl = new URL("https", registration.ServerName, registration.Port, "/SrsService");

            final OkHttpClient httpClient = HttpClientHelper.Create(validationUrl.toURI(), registration.ValidateServerCertificate, new NetworkCredential(userName, password), null);
            // The random "rnd" parameter makes every request URL differ from earlier ones.
            HttpUrl req = new HttpUrl.Builder().scheme("https")
                    .host(registration.ServerName)
                    .port(registration.Port)
                    .addPathSegments("SrsService/Users/-1")
                    .addQueryParameter("rnd", Integer.toString((int) (Math.random() * Integer.MAX_VALUE)))
                    .build();
            // OData filter comparing the lower-cased machine guid with the stored MachineGuid, so
            // case differences in the guid do not matter.
            HttpUrl req2 = new HttpUrl.Builder().scheme("https")
                    .host(registration.ServerName)
                    .port(registration.Port)
                    .addPathSegments("SrsService/Machines")
                    .addQueryParameter("$filter", String.format("tolower(tostring(it/guid)) eq tolower('%s')", registration.MachineGuid))
                    .addQueryParameter("rnd", Integer.toString((int) (Math.random() * Integer.MAX_VALUE)))
                    .build();

            final Request request = new Request.Builder().url(req).build();
            final Request machinesRequest = new Request.Builder().url(req2).build();

            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Same cause-based classification as in validateHostName, with the same three
                    // error names.
                    if (e.getCause() instanceof GeneralSecurityException) {
                        if (e.getCause() instanceof CertificateException) {
                            pResult.completed(createErrorObjectFor(Registration.this, "CertificateException", e.getCause().getLocalizedMessage()), null);
                            return;
                        }
                        pResult.completed(createErrorObjectFor(Registration.this, "SecurityException", e.getCause().getLocalizedMessage()), null);
                        return;
                    }
                    pResult.completed(createErrorObjectFor(Registration.this, "GenericWebException", e.getMessage()), null);


                }

                @Override
                public void onResponse(Call call, Response resp) {
                    try {

                        // A 401 from code() maps to WrongCredentials, and anything other than 200
                        // maps to NoService. The second request uses the same mapping.
                        if (resp.code() == 401) {
                            resp.close();
                            pResult.completed(createErrorObjectFor(Registration.this, "WrongCredentials", "not authenticated"), null);
                            return;
                        }

                        if (resp.code() != 200) {
                            resp.close();
                            pResult.completed(createErrorObjectFor(Registration.this, "NoService", "Service not running"), null);
                            return;
                        }

                        String bodyString = resp.body().string();
                        JSONObject json = new JSONObject(bodyString);

                        // A body without an integer "rights" key throws JSONException, which is
                        // reported as "NoRights"; the final value is captured by the nested
                        // callback.
                        final int rights = json.getInt("rights");

                        // The user's rights only count if the user can access this machine
                        httpClient.newCall(machinesRequest).enqueue(new Callback() {
                            // Failures of the machines request are mapped like those of the first
                            // request, but use the localized message for the generic case.
                            @Override
                            public void onFailure(Call call, IOException e) {
                                if (e.getCause() instanceof GeneralSecurityException) {
                                    if (e.getCause() instanceof CertificateException) {
                                        pResult.completed(createErrorObjectFor(Registration.this, "CertificateException", e.getCause().getLocalizedMessage()), null);
                                        return;
                                    }
                                    pResult.completed(createErrorObjectFor(Registration.this, "SecurityException", e.getCause().getLocalizedMessage()), null);
                                    return;
                                }
                                pResult.completed(createErrorObjectFor(Registration.this, "GenericWebException", e.getLocalizedMessage()), null);
                            }

                            @Override
                            public void onResponse(Call call, Response resp) {
                                try {

                                    if (resp.code() == 401) {
                                        resp.close();
                                        pResult.completed(createErrorObjectFor(Registration.this, "WrongCredentials", "not authenticated"), null);
                                        return;
                                    }

                                    if (resp.code() != 200) {
                                        resp.close();
                                        pResult.completed(createErrorObjectFor(Registration.this, "NoService", "Service not running"), null);
                                        return;
                                    }

                                    String bodyString = resp.body().string();
                                    JSONObject json = new JSONObject(bodyString);

                                    // The matching machines are expected under "value"; a missing
                                    // key throws JSONException and becomes "NoRights".
                                    JSONArray machineList = json.getJSONArray("value");

                                    // For example, rights 3 with one matching machine reports 3;
                                    // with an empty "value" array the same user gets "NoRights".
                                    if (machineList.length() > 0) {
                                        pResult.completed(null, rights);
                                        return;
                                    }
                                    pResult.completed(createErrorObjectFor(Registration.this, "NoRights", "machine not accessible"), null);

                                } catch (JSONException e) {
                                    pResult.completed(createErrorObjectFor(Registration.this, "NoRights", e.getLocalizedMessage()), null);
                                } catch (IOException e) {
                                    pResult.completed(createErrorObjectFor(Registration.this, "GenericWebException", e.getLocalizedMessage()), null);
                                }
                            }
                        });

                    } catch (JSONException e) {
                        // JSON errors from the first response map to "NoRights" and read failures
                        // to "GenericWebException"; in both cases the machines request is never
                        // sent.
                        pResult.completed(createErrorObjectFor(Registration.this, "NoRights", e.getLocalizedMessage()), null);
                    } catch (IOException e) {
                        pResult.completed(createErrorObjectFor(Registration.this, "GenericWebException", e.getLocalizedMessage()), null);
                    }
                }
            });
        } catch (URISyntaxException | MalformedURLException e) {
            // Only URL construction errors reach here; they are reported synchronously on the
            // caller's thread.
            pResult.completed(createErrorObject("GenericWebException", e.getMessage()), null);
        }

    }

    /**
     * Asks the identity service which users belong to the given JWT, sending it as a Bearer
     * header; the server and port come from the caller, not the stored registration.
     */
    public void getUsersByJwtToken(String server, int port, boolean validateServerCertificate, String jwtToken, final UsersByJwtToken onValidation) {

        try {
            URL validationUrl = new URL("https", server, port, "/SkoIdentityService");
            // No user credentials are passed; the Authorization header below carries the JWT.
            OkHttpClient cli = HttpClientHelper.Create(validationUrl.toURI(), validateServerCertificate, null, null);
            HttpUrl req = new HttpUrl.Builder().scheme("https")
                    .host(server)
                    .port(port)
                    .addPathSegments("SkoIdentityService/api/Users/current-list-by-jwt-token")
                    .build();
            Request request = new Request.Builder().url(req).addHeader("Content-Type", "application/json").addHeader("Authorization", "Bearer " + jwtToken).build();

            android.util.Log.d("Registration", "getUsersByJwtToken");

            cli.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A transport failure reports an empty error object, without name or message,
                    // and null users.
                    JSONObject jsonObj = new JSONObject();
                    onValidation.completed(jsonObj, null);

                }

                @Override
                public void onResponse(Call call, Response resp) {
                    try {
                        // Any HTTP status is parsed as a JSON object; a body that is not one
                        // becomes "ConnectionError".
                        String bodyString = resp.body().string();
                        JSONObject json = new JSONObject(bodyString);
                        onValidation.completed(null, json);
                    } catch (JSONException | IOException e) {
                        onValidation.completed(createErrorObjectFor(Registration.this, "ConnectionError", e.getMessage()), null);
                    }
                }
            });
        } catch (URISyntaxException | MalformedURLException e) {
            // Reported synchronously on the caller's thread.
            onValidation.completed(createErrorObject("GenericWebException", e.getMessage()), null);

        }
    }

    /**
     * Fetches the team of the registered machine, authenticating as the machine rather than as a
     * user.
     */
    public void getCurrentMachineTeam(final CurrentMachineTeamResult onValidation) {

        ClientRegistration registration = new ClientRegistration(contextProvider.getContext(), blackboardManager, licenseChecker);
        String clientGuid = registration.MachineGuid;

        // A null or empty MachineGuid means not registered; the listener is called synchronously
        // and no request is made.
        if (clientGuid == null || clientGuid.isEmpty()) {
            onValidation.completed(createErrorObject("NotRegistered", "The machine is not registered"), null);
            return;
        }

        try {
            URL validationUrl = new URL("https", registration.ServerName, registration.Port, "/SkoIdentityService");
            // The machine logs in with its guid as user name and the Base64 form of its
            // registration token as password.
            OkHttpClient cli = HttpClientHelper.Create(validationUrl.toURI(), registration.ValidateServerCertificate, new NetworkCredential(registration.MachineGuid, Base64.encodeToString(registration.RegistrationToken, Base64.DEFAULT)), null);
            HttpUrl req = new HttpUrl.Builder().scheme("https")
                    .host(registration.ServerName)
                    .port(registration.Port)
                    .addPathSegments("SkoIdentityService/api/teams/current-machine-team")
                    .build();
            Request request = new Request.Builder().url(req).build();

            cli.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // As in getUsersByJwtToken, a transport failure yields an empty error object
                    // and a null result.
                    JSONObject jsonObj = new JSONObject();
                    onValidation.completed(jsonObj, null);

                }

                @Override
                public void onResponse(Call call, Response resp) {
                    try {
                        // The body is parsed whatever the HTTP status; a body that is not a JSON
                        // object is reported as "ParseError".
                        String bodyString = resp.body().string();
                        JSONObject json = new JSONObject(bodyString);
                        onValidation.completed(null, json);
                    } catch (JSONException | IOException e) {
                        onValidation.completed(createErrorObjectFor(Registration.this, "ParseError", e.getMessage()), null);
                    }
                }
            });
        } catch (URISyntaxException | MalformedURLException e) {
            onValidation.completed(createErrorObject("GenericWebException", e.getMessage()), null);
        }
    }

    /**
     * Lists countries from SrsService on the given server and port, so it works before
     * registration; certificate checking follows the stored registration's flag.
     */
    public void getCountries(String server, int port, final CountriesResult onValidation) {

        ClientRegistration registration = new ClientRegistration(contextProvider.getContext(), blackboardManager, licenseChecker);
        boolean validateSertificate = registration.ValidateServerCertificate;
        // Unlike getUserRightsOnline, no credentials are attached to this client.
        OkHttpClient cli = HttpClientHelper.Create(validateSertificate, null);

        HttpUrl req = new HttpUrl.Builder().scheme("https")
                .host(server)
                .port(port)
                .addPathSegments("SrsService/Countries")
                .build();
        Request request = new Request.Builder().url(req).build();

        cli.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                JSONObject jsonObj = new JSONObject();
                // A transport failure yields an empty error object and a null array.
                onValidation.completed(jsonObj, null);

            }

            @Override
            public void onResponse(Call call, Response resp) {
                try {
                    String bodyString = resp.body().string();
                    // The body must be a JSON array; an object or non-JSON body is reported as
                    // "ConnectionError".
                    JSONArray json = new JSONArray(bodyString);
                    onValidation.completed(null, json);
                } catch (JSONException | IOException e) {
                    onValidation.completed(createErrorObjectFor(Registration.this, "ConnectionError", e.getMessage()), null);
                }
            }
        });
    }

    /**
     * Called when the registration has completed or failed.
     *
     * @param pError      If null no error has occurred, otherwise the error
     * @param pServerInfo may be null. The registration data, if the user was successfully registered.
     */
    @FunctionalInterface
    public interface SendRegistrationCallable {
        void completed(RegistrationError pError, ServerInfo pServerInfo);
    }

    /**
     * Called after validation of a host name.
     *
     * @param pError       If something went wrong then this parameter contains an error json object. Else it is null.
     * @param pHostNameObj If validation was successful then this parameter contains the server's json response. Else it is null.
     */
    @FunctionalInterface
    public interface ValidateHostNameResult {
        void completed(JSONObject pError, JSONObject pHostNameObj);
    }

    @FunctionalInterface
    public interface CountriesResult {
        /**
         * On transport failure pError is an empty JSONObject rather than null; otherwise exactly
         * one argument is non-null.
         */
        void completed(JSONObject pError, JSONArray pHostNameObj);
    }

    @FunctionalInterface
    public interface UserRightsResult {
        /**
         * From getUserRightsOnline, a success may carry rights of 0 with a null error;
         * getUserRights treats that as not yet granted.
         */
        void completed(JSONObject pError, Integer pRights);
    }

    @FunctionalInterface
    public interface CurrentMachineTeamResult {
        void completed(JSONObject pError, JSONObject pHostNameObj);
    }

    @FunctionalInterface
    public interface IsServerCertificateValidResult {
        /**
         * Called on OkHttp's callback thread; true only means some HTTP response arrived.
         */
        void completed(boolean pIsServerCertificateValid);
    }

    @FunctionalInterface
    public interface UsersByJwtToken {
        /**
         * On transport failure pError is an empty JSONObject with no name or message.
         */
        void completed(JSONObject pError, JSONObject pUsers);
    }

    @FunctionalInterface
    public interface SendUnregistrationCallable {
        /**
         * A non-null error whose code is ItemNotFound still means the local registration was
         * removed.
         */
        void completed(RegistrationError pError);
    }
}
