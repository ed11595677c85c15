/*
 * A named text attachment of a message; name and body are set only by the constructor and cannot
 * change afterwards.
 */
package com.lanraria.fenbevio.net.messaging;

public class MessageContent {

    private String name;
    private String body;

    public MessageContent(String name, String body) {
        this.name = name;
        this.body = body;
    }

    public String GetBody() {
        return body;
    }

    public String GetName() {
        return name;
    }
}
