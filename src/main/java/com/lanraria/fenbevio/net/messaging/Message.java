/*
 * Base for bus messages: Id, Hint and CreationDate are serialized under their SerializedName keys,
 * while contents, address and target are set by the constructor or setters. CreationDate is
 * stamped at construction; Bus sets the received date on arrival.
 */
package com.lanraria.fenbevio.net.messaging;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;

public abstract class Message {

    @SerializedName("id") public final int Id;
    @SerializedName("hint") public final String Hint;
    @SerializedName("creationDate") public final DateTime CreationDate = DateTime.now();

    /**
     * Gson skips transient fields, so contents, address and target are left out of its JSON;
     * receivedDate is not transient.
     */
    protected transient List<MessageContent> contents;
    protected DateTime receivedDate;
    protected transient String address;
    protected transient String target;

    protected Message(int id, String hint, String address, String target, MessageContent... contents) {
        // Copies the varargs array, so later changes to the caller's array do not reach the
        // message.
        this.contents = new ArrayList<MessageContent>(1);
        this.contents.addAll(Arrays.asList(contents));
        this.Id = id;
        this.target = target;
        this.Hint = hint;
        this.address = address;
    }

    /**
     * Leaves contents empty and address, target and receivedDate null.
     */
    protected Message() {
        this.contents = new ArrayList<MessageContent>(1);
        this.Hint = null;
        this.Id = 0;
    }

    public void AddContent(String name, String body) {
        contents.add(new MessageContent(name, body));
    }

    public String GetAddress() {
        return this.address;
    }

    /**
     * Body of the first content only, or null when there is none.
     */
    public String GetContent() {
        return !contents.isEmpty() ? contents.get(0).GetBody() : null;
    }

    /**
     * Returns the live list; changes made through it change the message.
     */
    public List<MessageContent> GetContents() {
        return this.contents;
    }

    public DateTime GetReceivedDate() {
        return this.receivedDate;
    }

    public String GetTarget() {
        return this.target;
    }

    public void SetAddress(String address) {
        this.address = address;
    }

    public void SetReceivedDate(DateTime value) {
        this.receivedDate = value;
    }

    public void SetTarget(String target) {
        this.target = target;
    }
}
