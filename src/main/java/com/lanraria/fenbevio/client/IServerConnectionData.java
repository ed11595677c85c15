package com.lanraria.fenbevio.client;

/// <summary>
/// Provides details about the server the client has been registered with.
/// </summary>
public interface IServerConnectionData {

	/// <summary>
	/// Gets a host name or IP address of the server the client is connected to.
	/// </summary>
	/// <value>
	/// Host name or IP address of the server the client is connected to.
	/// </value>
	public String GetHostOrIpAddress();

	/// <summary>
	/// Gets the port number client uses to connect to the server.
	/// </summary>
	/// <value>
	/// Port number client uses to connect to the server.
	/// </value>
	public int GetPort();

	/// <summary>
	/// Gets a value indicating whether the server certificate is validated.
	/// </summary>
	/// <value>
	/// <c>true</c> if the server certificate is validated; otherwise, <c>false</c>.
	/// </value>
	public boolean GetValidateServerCertificate();
}
