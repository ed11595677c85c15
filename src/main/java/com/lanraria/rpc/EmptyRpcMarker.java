/*
 * Empty final class with no members, holding no state or behaviour.
 */
package com.lanraria.rpc;

public final class EmptyRpcMarker {
}
