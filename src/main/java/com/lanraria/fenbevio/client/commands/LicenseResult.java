package com.lanraria.fenbevio.client.commands;

import serialization.FieldAlias;

/**
 * The server's "data" field is mapped to Data.
 */
public class LicenseResult extends ClientCommandResult {

	/// <summary>
	/// Gets or sets the license data.
	/// </summary>
	@FieldAlias("data")
	public byte[] Data;

}
