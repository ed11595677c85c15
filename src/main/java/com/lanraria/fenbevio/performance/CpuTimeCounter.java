/*
 * Base for counters that derive readings from successive CPU time snapshots. The constructor takes
 * the first snapshot as prevInfo and records in canReadUsage whether reading worked. Subclasses
 * supply nextValue.
 */
package com.lanraria.fenbevio.performance;

import java.io.IOException;

import sysinfo.ProcReader;

public abstract class CpuTimeCounter extends CounterBase {
    protected ProcReader.CpuStat prevInfo = null;
    protected boolean canReadUsage;

    public CpuTimeCounter(CounterDefinition counterDefinition) {
        super(counterDefinition);

        try {
            prevInfo = readUsage();
            canReadUsage = true;
        } catch (IOException ex) {
            canReadUsage = false;
        }
    }

    @Override
    public boolean isInitialized() {
        return true;
    }

    @Override
    public boolean tryInitialize() {
        return true;
    }

    /**
     * Runs from the constructor before subclass fields exist, so overrides must not rely on them.
     */
    protected ProcReader.CpuStat readUsage() throws IOException {
        return ProcReader.readCpuStat();
    }
}
