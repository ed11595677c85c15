package com.lanraria.fenbevio.net.messaging;

import com.google.gson.annotations.SerializedName;

public enum MessageResponseStatus {

    /**
     * Operation successful.
     */
    @SerializedName("ok")
    Ok(1),

    /**
     * Requested entity not found.
     */
    @SerializedName("notFound")
    NotFound(2),

    /**
     * Operation failed.
     */
    @SerializedName("error")
    Error(3),

    /**
     * The requested address is currently busy.
     */
    @SerializedName("busy")
    Busy(4),

    /**
     * A disconnect is required.
     */
    @SerializedName("disconnectRequired")
    DisconnectRequired(5);

    private int value;

    MessageResponseStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
