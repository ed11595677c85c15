package com.lanraria.fenbevio;

/**
 * Information used to connect to the server.
 */
public class ConnectionInfo {
	
	/**
	 * The name of the server to connect.
	 */
	public String server = "server.example";
	
	/**
	 * The port on wich to connect to the server. Default is 433.
	 */
	public int port = 433;
	
	/**
	 * If set to true, the server certificate for SSL/TLS connections will be validated.
	 */
	public boolean validateServerCertificate = false;
	
	/**
	 * The user name used for authentication.
	 */
	public String userName;
	
	/**
	 * The password used for authentication.
	 */
	public String password;
	
	/**
	 * The session token used for authentication.
	 */
	public String token;
	
	/**
	 * The JWT session token used for authentication.
	 */
	public String jwtToken;
	
	/**
	 * The unique Id of the device.
	 */
	public String guid;
}
