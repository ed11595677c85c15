/*
 * Binds the generic data source bus to message requests and message responses, so that this
 * pairing has a single named interface type.
 */
package com.lanraria.fenbevio.net.datasource;

import com.lanraria.fenbevio.net.messaging.IDataSourceBus;
import com.lanraria.fenbevio.net.messaging.MessageRequest;
import com.lanraria.fenbevio.net.messaging.MessageResponse;

public interface IDataSourceMessageBus
            extends IDataSourceBus<MessageRequest, MessageResponse> {
}
