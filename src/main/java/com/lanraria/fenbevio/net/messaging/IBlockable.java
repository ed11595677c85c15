/*
 * Declares one query, CanBeBlockedNow, answered by each implementer for the current moment.
 */
package com.lanraria.fenbevio.net.messaging;

public interface IBlockable {
    boolean CanBeBlockedNow();
}
