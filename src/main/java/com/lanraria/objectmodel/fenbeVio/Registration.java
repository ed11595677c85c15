/*
 * Publishes device registration over RPC under the name fenbeVio.registration. Synchronous calls
 * go straight to the injected com.lanraria.fenbevio.Registration, while asynchronous ones hand it
 * a lambda that forwards the result to the caller's callback id through ObjectModel.sendCallback,
 * with null as the second argument in each case. register and unregister also start or stop the
 * FenbeVioService and the remote services on success, using the activity held by ActivityHolder.
 * Master password reads and checks go to the PasswordVerifier instead.
 */
package com.lanraria.objectmodel.fenbeVio;

import android.content.Intent;
import android.util.Log;

import com.google.inject.Inject;
import com.lanraria.core.ActivityHolder;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.MethodAccessibleUnlicensed;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.fenbevio.ConnectionInfo;
import com.lanraria.fenbevio.PostalAddress;
import com.lanraria.fenbevio.RegistrationError;
import com.lanraria.fenbevio.FenbeVioService;
import com.lanraria.fenbevio.client.ServerInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.fenbevio.util.PasswordVerifier;
import app.fenbevio.util.RemoteServiceLauncher;

@RPCInterface("fenbeVio.registration")
public class Registration {
    private final com.lanraria.fenbevio.Registration registration;
    private final ObjectModel objectModel;
    private final ActivityHolder activityProvider;
    private final PasswordVerifier passwordChecker;

    @Inject
    public Registration(com.lanraria.fenbevio.Registration registration, ObjectModel objectModel, ActivityHolder activityProvider,
                        PasswordVerifier passwordChecker){
        this.activityProvider = activityProvider;
        this.registration = registration;
        this.objectModel = objectModel;
        this.passwordChecker = passwordChecker;
    }

    /**
     * Flattens an error into a JSON object with code and message fields; a null error gives null,
     * which callers read as success. If a put fails, the partly filled object is still returned.
     */
    private JSONObject convertToJson(RegistrationError error) {
        if(error == null) return null;
        JSONObject object = new JSONObject();
        try {
            object.put("code", error.code);
            object.put("message", error.message);
        } catch (JSONException ignored) {
            Log.wtf("Registration", "Error converting error object to JSON.");
        }
        return object;
    }

    @MethodAccessibleUnlicensed
    public void deleteRegistrationInfo(){
        registration.deleteRegistrationInfo();
    }

    @MethodAccessibleUnlicensed
    public ConnectionInfo getConnectionInfo(){
        return registration.getConnectionInfo();
    }

    /**
     * The result arrives asynchronously: the callback receives the error and the country array as
     * delivered, without passing through convertToJson.
     */
    public void getCountries(String callerClientSessionId, int option, int callback){
        registration.getCountries(callerClientSessionId, option, (JSONObject error, JSONArray countries) -> objectModel.sendCallback(callback, null, error, countries));
    }

    public void getCurrentMachineTeam(int callbackId){
        registration.getCurrentMachineTeam((error, team) -> objectModel.sendCallback(callbackId, null, error, team));
    }

    public PasswordInfo getMasterPassword() {
        return passwordChecker.getMasterPasswordInfo();
    }

    public void getUserRights(String ticket, String callerClientSessionId, int callback){
        registration.getUserRights(ticket, callerClientSessionId, (error, r) -> objectModel.sendCallback(callback, null, error, r));
    }

    /**
     * Forwards the JWT, machine id and trial flag unchanged; the callback gets the error and
     * result objects as the inner service reports them.
     */
    public void getUsersByJwtToken(String jwt, int machineId, boolean isTrialMachine, String callerClientSessionId, int callback){
        registration.getUsersByJwtToken(jwt, machineId, isTrialMachine, callerClientSessionId, (error, r) -> objectModel.sendCallback(callback, null, error, r));
    }

    @MethodAccessibleUnlicensed
    public Boolean isRegistered(){
        return registration.isRegistered();
    }

    @MethodAccessibleUnlicensed
    public void isServerCertificateValid(int callbackId){
        // The callback carries only the validity flag, with no error argument.
        registration.isServerCertificateValid(isValid -> objectModel.sendCallback(callbackId, null, isValid));
    }

    @MethodAccessibleUnlicensed
    public void register(ConnectionInfo connectionInfo, RegistrationInfo registrationInfo, boolean force, int callback){
        // force selects ReplaceMachine; otherwise ReturnError is passed, so a plain call does not
        // ask for replacement.
        com.lanraria.fenbevio.Registration.AddMachineBehaviour behaviour = force ? com.lanraria.fenbevio.Registration.AddMachineBehaviour.ReplaceMachine : com.lanraria.fenbevio.Registration.AddMachineBehaviour.ReturnError;

        // Only city, country, postal code, first street line and house number are copied; state
        // and street2 from RegistrationInfo are not used here.
        PostalAddress postalAddress = new PostalAddress();
        postalAddress.City = registrationInfo.city;
        postalAddress.Country = registrationInfo.country;

        postalAddress.PostalCode = registrationInfo.postalCode;
        postalAddress.Street = registrationInfo.street1;
        postalAddress.HouseNumber = registrationInfo.houseNumber;

        // An address for which IsEmpty is true is sent as null rather than as an empty object; the
        // argument after displayName is always null.
        registration.register(connectionInfo, postalAddress.IsEmpty() ? null : postalAddress, registrationInfo.displayName, null, registrationInfo.notes, registrationInfo.phone, behaviour, (RegistrationError error, ServerInfo registrationToken) -> {
            if (error == null) {
                // Services are started only when registration reported no error; on failure the
                // callback below still fires.
                var activity = activityProvider.getActivity();
                activity.startService(new Intent(activityProvider.getActivity(), FenbeVioService.class));
                RemoteServiceLauncher.startAllServices(activityProvider.getActivity());
            }
            // The callback gets the error as JSON, then the token string and guid; both of those
            // are null when no ServerInfo came back, e.g. an error with no token gives (errorJson,
            // null, null).
            objectModel.sendCallback(callback, null, convertToJson(error), registrationToken != null ? registrationToken.GetRegistrationTokenAsString() : null, registrationToken != null ? registrationToken.Guid : null);
        });
    }

    @MethodAccessibleUnlicensed
    public void setValidateServerCertificate(boolean validate){
        registration.setValidateServerCertificate(validate);
    }

    @MethodAccessibleUnlicensed
    public void unregister(ConnectionInfo connectionInfo, int callback){
        // Mirrors register: on success the FenbeVioService and all remote services are stopped,
        // then the callback receives only the converted error, null meaning success.
        registration.unregister(connectionInfo, error -> {
            if (error == null) {
                var activity = activityProvider.getActivity();
                activity.stopService(new Intent(activityProvider.getActivity(), FenbeVioService.class));
                RemoteServiceLauncher.stopAllServices(activityProvider.getActivity());
            }

            objectModel.sendCallback(callback, null, convertToJson(error));
        });
    }

    /**
     * The callback gets the error and server info for the given host, port and SSL choice as the
     * inner service reports them.
     */
    public void validateHostName(String hostName, int port, boolean useSsl, int callback){
        registration.validateHostName(hostName, port, useSsl, (error, serverInfo) -> objectModel.sendCallback(callback, null, error, serverInfo));
    }

    public boolean validateMasterPassword(String password) {
        return passwordChecker.checkMasterPassword(password);
    }
}
