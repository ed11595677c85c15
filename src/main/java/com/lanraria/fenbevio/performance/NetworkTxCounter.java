/*
 * Reports transmitted bytes per second from column 8, the first transmit column, which holds
 * bytes.
 */
package com.lanraria.fenbevio.performance;

public class NetworkTxCounter extends NetworkCounterBase {

    public NetworkTxCounter(CounterDefinition counterDefinition) {
        super(counterDefinition);
    }

    @Override
    protected long getValue() {
        return readSum(8);
    }
}
