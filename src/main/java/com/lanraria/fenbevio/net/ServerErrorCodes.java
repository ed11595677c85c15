package com.lanraria.fenbevio.net;

public enum ServerErrorCodes {

    /**
     * No command handler found to handle the request or the command handler to handle the request is
     * not supported.
     */
    CommandNotSupported(100),

    /**
     * The client does not have the server's public key so it can't encrypt the request.
     */
    MissingKeyFile(101),

    /**
     * Request encryption or decryption failed.
     */
    KeyExchangeFailed(102),

    /**
     * Invalid command syntax. One of the required parameters is missing or invalid.
     */
    InvalidCommandSyntax(103),

    /**
     * The specified user does not exist.
     */
    UserNotFound(104),

    /**
     * The command cannot be executed without authentication.
     */
    AuthorizationRequired(105),

    /**
     * The request is invalid.
     */
    InvalidRequest(106),

    /**
     * An error occured on the server that cannot be reported in detail.
     */
    InternalServerError(107),

    /**
     * An error occured when the command was executed on the server.
     */
    CommandExecutionException(108),

    /**
     * The argument specified to the request is invalid.
     */
    InvalidArguments(109),

    /**
     * The machine ID has not yet been specified.
     */
    MachineNotIdentified(110),

    /**
     * The referenced object could not be found.
     */
    ObjectNotFound(111),

    NoMatchingLiveRequest(112),

    /**
     * The version of the remote protocol is not supported by the server.
     */
    UnsupportedVersion(113),

    /**
     * The machine you are trying to select is not serviced anymore.
     */
    MachineNotServiced(114),

    /**
     * The specified machine was not found.
     */
    MachineNotFound(115),

    /**
     * The machine for the session is already identified.
     */
    MachineAlreadyIdentified(116),

    /**
     * The user or the machine do not have sufficient rights to execute the operation.
     */
    InsufficientRights(117);

    private int value;

    ServerErrorCodes(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
