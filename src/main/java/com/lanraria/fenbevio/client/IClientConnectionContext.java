/*
 * Marker type with no members, held as IClientCommandSender.Context.
 */
package com.lanraria.fenbevio.client;

public interface IClientConnectionContext {
}
