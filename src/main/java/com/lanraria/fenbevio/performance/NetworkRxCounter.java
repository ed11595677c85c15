/*
 * Reports received bytes per second from column 0, the receive byte count in /proc/net/dev.
 */
package com.lanraria.fenbevio.performance;

public class NetworkRxCounter extends NetworkCounterBase {

    public NetworkRxCounter(CounterDefinition counterDefinition) {
        super(counterDefinition);
    }

    @Override
    protected long getValue() {
        return readSum(0);
    }
}
