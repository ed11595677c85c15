package com.lanraria.fenbevio.client.commands;

import com.google.gson.annotations.SerializedName;

/**
 * The server's "data" field is mapped to Data.
 */
public class LicenseResult extends ClientCommandResult {

	/// <summary>
	/// Gets or sets the license data.
	/// </summary>
	@SerializedName("data")
	public byte[] Data;

}
