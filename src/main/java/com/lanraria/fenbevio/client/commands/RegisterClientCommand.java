package com.lanraria.fenbevio.client.commands;

import com.google.gson.annotations.SerializedName;

import android.content.Context;
import android.util.Base64;

import com.google.gson.reflect.TypeToken;
import com.lanraria.fenbevio.PostalAddress;
import com.lanraria.fenbevio.Registration;
import com.lanraria.fenbevio.client.ClientRegistration;
import com.lanraria.fenbevio.jobs.ClientCommandBase;

import license.DeviceIdentity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.TimeZone;

public class RegisterClientCommand extends ClientCommandBase {
  private static final String MethodName = "registerMachine";

  private Context context;
  private final ClientRegistration clientRegistration;

  private final RegisterData data;
  private final RegisterClientCommandResponse result;

  private class RegisterData {
    public RegisterData(String displayName, String folderPath, String clientVersion, TimeZone timeZone,
        PostalAddress location, String phone, int licensedFeatures, String registrationNotes,
        Registration.AddMachineBehaviour behaviour) {
      DisplayName = displayName;
      FolderPath = folderPath;
      ClientVersion = clientVersion;
      TimeZoneId = timeZone.getID();
      Location = location;
      Phone = phone;
      LicensedFeatures = licensedFeatures;
      RegistrationNotes = registrationNotes;
      ExistingNameBehaviour = behaviour;
    }

    public String DisplayName;
    public String FolderPath;
    public String ClientVersion;
    public String TimeZoneId;
    public PostalAddress Location;
    public String Phone;
    public int LicensedFeatures;
    public String RegistrationNotes;

    @SerializedName("data")
    public String Data;
    public Registration.AddMachineBehaviour ExistingNameBehaviour;
  }

  public class RegisterResult extends ClientCommandResult {
    @SerializedName("ms")
    public byte[] ms;
    @SerializedName("domainName")
    public String DomainName;
    @SerializedName("dta")
    public byte[] Dta;
    @SerializedName("dtb")
    public byte[] Dtb;
    @SerializedName("dtc")
    public byte[] Dtc;
    @SerializedName("guid")
    public String Guid;
    @SerializedName("token")
    public String Token;
    @SerializedName("machineId")
    public int MachineId;
    @SerializedName("machineName")
    public String MachineName;
    @SerializedName("teamName")
    public String TeamName;
    @SerializedName("teamAppRoot")
    public String teamAppRoot;
    @SerializedName("webServicesPort")
    public int webServicesPort;
    @SerializedName("webServicesHost")
    public String webServicesHost;

    void CopyTo(RegisterClientCommandResponse registerClientCommandResponse) {
      registerClientCommandResponse.DomainName = DomainName;
      registerClientCommandResponse.Guid = Guid;
      registerClientCommandResponse.RegistrationToken = Base64.decode(Token, Base64.DEFAULT);
      registerClientCommandResponse.MachineId = MachineId;
      registerClientCommandResponse.MachineName = MachineName;
      registerClientCommandResponse.TeamName = TeamName;
      if (ms != null)
        registerClientCommandResponse.MasterPassword = new String(ms, Charset.forName("UTF-8"));
      registerClientCommandResponse.TeamWebDavAppRoot = teamAppRoot;
      registerClientCommandResponse.WebServicesPort = webServicesPort;
      registerClientCommandResponse.WebServicesHost = webServicesHost;
    }
  }

  public RegisterClientCommand(Context context, ClientRegistration clientRegistration, String displayName, String folderPath,
      String clientVersion, TimeZone timeZone, PostalAddress location, String phone, int licensedFeatures,
      String registrationNotes, Registration.AddMachineBehaviour behaviour, RegisterClientCommandResponse result) {
    super(MethodName, 1);
    this.data = new RegisterData(displayName, folderPath, clientVersion, timeZone, location, phone, licensedFeatures,
        registrationNotes, behaviour);
    this.result = result;
    this.clientRegistration = clientRegistration;
    this.context = context;
  }

  private void WriteLicenseFileWithoutVerification(RegisterResult result) {

    try (FileOutputStream writer = new FileOutputStream(new File(context.getFilesDir(), "license.xml"))) {

      writer.write(result.Dta);
    } catch (IOException e) {
    }

    clientRegistration.UpdatePublicKey(result.Dtb, result.Dtc);
  }

  @Override
  public ClientCommandData GetData() {
    data.Data = DeviceIdentity.getDeviceId(context);
    return new ClientCommandData(MethodName, data);
  }

  @Override
  public void ProcessResult(ClientCommandResult result) throws Exception {
    RegisterResult registerResult = (RegisterResult) result;

    registerResult.CopyTo(this.result);

    WriteLicenseFileWithoutVerification(registerResult);

    super.ProcessResult(result);
  }

  @Override
  public Type GetResultType() {
    return new TypeToken<RegisterResult>() {
    }.getType();
  }

}
