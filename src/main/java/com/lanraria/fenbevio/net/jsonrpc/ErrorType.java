package com.lanraria.fenbevio.net.jsonrpc;

import serialization.FieldAlias;

/**
 * Negative values are the reserved JSON-RPC 2.0 codes, for example -32601 for an unknown method.
 * Positive values are application codes. getValue() is passed on as TargetException's numeric
 * code.
 */
public enum ErrorType {
	@FieldAlias("parseError")
	ParseError(-32700),

	@FieldAlias("invalidRequest")
	InvalidRequest(-32600),

	@FieldAlias("methodNotFound")
	MethodNotFound(-32601),

	@FieldAlias("invalidParams")
	InvalidParams(-32602),

	@FieldAlias("internalError")
	InternalError(-32603),

	@FieldAlias("exceededFileSize")
	ExceededFileSize(1),

	@FieldAlias("machineNotAuthenticated")
	MachineNotAuthenticated(2),

	@FieldAlias("notAuthorized")
	NotAuthorized(3),

	@FieldAlias("machineNotServiced")
	MachineNotServiced(7),

	@FieldAlias("userNotAuthenticated")
	UserNotAuthenticated(104),

	@FieldAlias("invalidAddress")
	InvalidAddress(106),

	@FieldAlias("itemNotFound")
	ItemNotFound(115),

	@FieldAlias("insufficientRights")
	InsufficientRights(117),

	@FieldAlias("licenseDoesNotCoverClientType")
	LicenseDoesNotCoverClientType(119),

	@FieldAlias("teamDoesNotHaveEnoughLicenses")
	TeamDoesNotHaveEnoughLicenses(120),

	@FieldAlias("existsAlreadyAndRequiresMachineReplacement")
	ExistsAlreadyAndRequiresMachineReplacement(201),

	@FieldAlias("multipleDevicesWithNameExist")
	MultipleDevicesWithNameExist(202),

	@FieldAlias("existsInRecycleBin")
	ExistsInRecycleBin(203);

	private int value;

	public int getValue() {
		return value;
	}

	private ErrorType(int value) {
		this.value = value;
	}

}
