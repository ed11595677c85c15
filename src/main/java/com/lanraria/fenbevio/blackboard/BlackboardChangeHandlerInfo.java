package com.lanraria.fenbevio.blackboard;

import java.util.EnumSet;
import java.util.Objects;

public class BlackboardChangeHandlerInfo {

    public final EnumSet<BlackboardChangeType> Types;
    public final String Prefix;
    public final BlackboardManagerInterface.BlackboardChangeHandler Handler;

    public BlackboardChangeHandlerInfo(final String         prefix,
                                       final EnumSet<BlackboardChangeType> types,
                                       final BlackboardManagerInterface.BlackboardChangeHandler handler) {

        if (handler == null) throw new IllegalArgumentException("ak_Handler");

        Prefix = ((prefix != null) ? prefix : "");
        Types = types;
        Handler = handler;
    }

    /**
     * Checks whether two BlackboardChangeHandlerInfo objects are the same.
     *
     * @param   lhs     The first object to check.
     * @param   rhs     The other object to check.
     *
     * @return  True if both T:com.lanraria.fenbevio.blackboard.BlackboardChangeHandlerInfo objects match.
     */
    public static boolean Equals(final BlackboardChangeHandlerInfo lhs,
                                 final BlackboardChangeHandlerInfo rhs) {

        return (((lhs.Handler == rhs.Handler)) &&
                lhs.Types.equals(rhs.Types) &&
                Objects.equals(lhs.Prefix, rhs.Prefix));
    }

    /**
     * Checks whether a key and T:com.lanraria.fenbevio.blackboard.BlackboardChangeType combination is considered as a match for this instance.
     *
     * @param    type     The type of event that should be used.
     * @param    key      The key that should be used.
     *
     * @return  True if it is considered a match, false if not.
     */
    public boolean IsKeyMatched(final BlackboardChangeType type, final String key) {

        if (key == null) throw new IllegalArgumentException("key");
        return (this.Types.contains(type) && key.startsWith(this.Prefix));
    }

    /**
     * Checks whether a key prefix will always receive events with this instance.
     * <para />
     * Prefixes are matched in two ways, one is a reverse lookup to see if this subscription will receive all events with the supplied prefix,
     * the other is a forward lookup to see if this instance will receive all events with the supplied prefix in a subscription.
     *
     * @param    keyPrefix     The prefix that should be used as the basis of this lookup.
     *
     * @return  True if it is considered a match, false if not.
     */
    public boolean IsPrefixMatched(final String keyPrefix) {

        if (keyPrefix == null) throw new IllegalArgumentException("keyPrefix");
        return (keyPrefix.startsWith(this.Prefix) || this.Prefix.startsWith(keyPrefix));
    }

    @Override
    public boolean equals(final Object obj) {
        return ((obj instanceof BlackboardChangeHandlerInfo) && Equals(this, (BlackboardChangeHandlerInfo)obj));
    }

    @Override
    public int hashCode() {
        return (this.Handler.hashCode() ^
                (this.Types.hashCode() << 8) ^
                (this.Prefix.hashCode() << 16));
    }

    /**
     * Checks whether another BlackboardChangeHandlerInfo is actually the same as this object.
     *
     * @param   rhs     The other object to check.
     *
     * @return  True if the other T:com.lanraria.fenbevio.blackboard.BlackboardChangeHandlerInfo is a match for this object.
     */
    public boolean Equals(final BlackboardChangeHandlerInfo rhs) { return Equals(this, rhs); }
}
