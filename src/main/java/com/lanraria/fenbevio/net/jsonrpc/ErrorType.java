/*
 * Lists the codes used in JSON-RPC errors, each with an integer value and a camel-case name. Gson
 * writes and reads the constant under that name. The negative values are the ones the JSON-RPC 2.0
 * standard reserves for parse, request, method, parameter and internal errors. The positive values
 * are application codes.
 */
package com.lanraria.fenbevio.net.jsonrpc;

import com.google.gson.annotations.SerializedName;

public enum ErrorType {
	/**
	 * Gson uses the annotated string rather than the constant name, so changing a SerializedName
	 * value changes the wire form.
	 */
	@SerializedName("parseError")
	ParseError(-32700),

	@SerializedName("invalidRequest")
	InvalidRequest(-32600),

	@SerializedName("methodNotFound")
	MethodNotFound(-32601),

	@SerializedName("invalidParams")
	InvalidParams(-32602),

	@SerializedName("internalError")
	InternalError(-32603),

	@SerializedName("exceededFileSize")
	ExceededFileSize(1),

	@SerializedName("machineNotAuthenticated")
	MachineNotAuthenticated(2),

	@SerializedName("notAuthorized")
	NotAuthorized(3),

	@SerializedName("machineNotServiced")
	MachineNotServiced(7),

	@SerializedName("userNotAuthenticated")
	UserNotAuthenticated(104),

	@SerializedName("invalidAddress")
	InvalidAddress(106),

	@SerializedName("itemNotFound")
	ItemNotFound(115),

	@SerializedName("insufficientRights")
	InsufficientRights(117),

	@SerializedName("licenseDoesNotCoverClientType")
	LicenseDoesNotCoverClientType(119),

	@SerializedName("teamDoesNotHaveEnoughLicenses")
	TeamDoesNotHaveEnoughLicenses(120),

	@SerializedName("existsAlreadyAndRequiresMachineReplacement")
	ExistsAlreadyAndRequiresMachineReplacement(201),

	@SerializedName("multipleDevicesWithNameExist")
	MultipleDevicesWithNameExist(202),

	@SerializedName("existsInRecycleBin")
	ExistsInRecycleBin(203);

	/**
	 * Numeric code returned by getValue. JsonRpcTargetException passes it to TargetException as
	 * the int code.
	 */
	private int value;

	public int getValue() {
		return value;
	}

	private ErrorType(int value) {
		this.value = value;
	}

}
