/*
 * Models a JSON-RPC error as a code, a message and optional extra data. A static table maps codes
 * to default messages. Constructors without a message look the code up in that table, and
 * constructors given a message use it as is. The fields are set only by constructors and are read
 * through getters.
 */
package com.lanraria.fenbevio.net.jsonrpc;

import java.util.Dictionary;
import java.util.Hashtable;

public class Error {
	/**
	 * Holds the default message for each code. Codes with no entry, such as MachineNotServiced or
	 * InvalidAddress, get a null message from the constructors that take no message. A null code
	 * makes Hashtable.get throw NullPointerException.
	 */
	static Dictionary<ErrorType, String> DefaultMessages;

	static {
		DefaultMessages = new Hashtable<ErrorType, String>();

		DefaultMessages.put(ErrorType.ParseError, "Parse error");
		DefaultMessages.put(ErrorType.InvalidRequest, "Invalid request");
		DefaultMessages.put(ErrorType.MethodNotFound, "Method not found");
		DefaultMessages.put(ErrorType.InvalidParams, "Invalid parameters");
		DefaultMessages.put(ErrorType.InternalError, "Internal error");
		DefaultMessages.put(ErrorType.MachineNotAuthenticated,
				"Machine not authenticated");
		DefaultMessages.put(ErrorType.ExceededFileSize, "Exceeded file size");
		DefaultMessages.put(ErrorType.UserNotAuthenticated,
				"User not authenticated");
		DefaultMessages.put(ErrorType.NotAuthorized, "Not authorized");
		DefaultMessages.put(ErrorType.ItemNotFound, "Item not found");
		DefaultMessages.put(ErrorType.InsufficientRights,
				"User doesn't have enough rights");
		DefaultMessages.put(ErrorType.LicenseDoesNotCoverClientType,
				"This client type is not covered with a server license");
		DefaultMessages.put(ErrorType.TeamDoesNotHaveEnoughLicenses,
				"There is not any free license that can be assigned to the new client");
		DefaultMessages.put(ErrorType.ExistsAlreadyAndRequiresMachineReplacement,
				"Item with the same name found");
		DefaultMessages.put(ErrorType.MultipleDevicesWithNameExist,
				"Several items with the same name found");
		DefaultMessages.put(ErrorType.ExistsInRecycleBin,
				"Item with the same name found in the waste bin");
	}

	private ErrorType code;

	public ErrorType GetCode() {
		return code;
	}

	/**
	 * Optional extra payload. It stays null unless a constructor that takes data is used.
	 */
	private Object data;

	public Object GetData() {
		return data;
	}

	private String message;

	public String GetMessage() {
		return message;
	}

	/**
	 * Takes the message from the table. For example, ErrorType.NotAuthorized gives "Not
	 * authorized", and a code missing from the table leaves the message null.
	 */
	public Error(ErrorType code) {
		super();

			this.code = code;
			this.message = DefaultMessages.get(code);
	}

	/**
	 * Uses the given message even when it is null, with no fallback to the default.
	 */
	public Error(ErrorType code, String message) {
		super();

			this.code = code;
			this.message = message;
	}

	public Error(ErrorType code, Object data) {
		super();

			this.code = code;
			this.message = DefaultMessages.get(code);
			this.data = data;
	}

	public Error(ErrorType code, String message, Object data) {
		super();

			this.code = code;
			this.message = message;
			this.data = data;
	}

	/**
	 * Leaves code, message and data all null.
	 */
	public Error() {
		super();
	}

}
