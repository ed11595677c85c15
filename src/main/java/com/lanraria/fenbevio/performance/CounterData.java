/*
 * Pairs a counter definition with its samples. toString prints the definition and the sample
 * count, counting null data as zero.
 */
package com.lanraria.fenbevio.performance;

public class CounterData {
    public final CounterDefinition CounterDefinition;
    public final CounterSample[] Data;

    public CounterData(CounterDefinition counterDefinition, CounterSample[] data) {
        CounterDefinition = counterDefinition;
        Data = data;
    }

    @Override
    public String toString()
    {
        StringBuilder _tmp = new StringBuilder();
        _tmp.append(CounterDefinition.toString());
        _tmp.append(" (");
        _tmp.append(Data != null ? Data.length : 0);
        _tmp.append(')');

        return _tmp.toString();
    }
}
