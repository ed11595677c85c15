package com.lanraria.fenbevio.net.messaging;

import annotations.FieldAlias;

public enum MessageResponseStatus {

    /**
     * Operation successful.
     */
    @FieldAlias("ok")
    Ok(1),

    /**
     * Requested entity not found.
     */
    @FieldAlias("notFound")
    NotFound(2),

    /**
     * Operation failed.
     */
    @FieldAlias("error")
    Error(3),

    /**
     * The requested address is currently busy.
     */
    @FieldAlias("busy")
    Busy(4),

    /**
     * A disconnect is required.
     */
    @FieldAlias("disconnectRequired")
    DisconnectRequired(5);

    private int value;

    MessageResponseStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
