/*
 * A request message; a non-null content string becomes one attachment with an empty name, while
 * null gives none.
 */
package com.lanraria.fenbevio.net.messaging;

import java.text.MessageFormat;

public class MessageRequest extends Message {
    public MessageRequest(int id, String hint, String address, String target, String content) {
        super(id, hint, address, target, content == null ? new MessageContent[0] : new MessageContent[]{new MessageContent("", content)});
    }

    public MessageRequest() {
    }

    @Override
    public String toString() {
        // Placeholders are positional: {3} is Hint and {4} the address.
        return MessageFormat.format("Request: Id={0}, Hint=\"{3}\", target={1}:{4}, creation time={2}", Id, target, CreationDate, Hint, address);
    }
}
