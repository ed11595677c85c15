package com.lanraria.fenbevio.client.commands;

public class RegisterClientCommandResponse {
  public String DomainName;
  public int MachineId;
  public String Guid;
  public byte[] RegistrationToken;
  public String MasterPassword;
  public String TeamName;
  public String MachineName;
  public String TeamWebDavAppRoot;
  public int WebServicesPort;
  public String WebServicesHost;
}
