/*
 * Reads a memory figure from SysInfoManager on every call and needs no setup, so it always reports
 * itself initialized.
 */
package com.lanraria.fenbevio.performance;

import android.content.Context;

import sysinfo.SysInfoManager;

public class AvailableMemoryCounter extends CounterBase {
    private final Context context;

    public AvailableMemoryCounter(Context context, CounterDefinition counterDefinition) {
        super(counterDefinition);
        this.context = context;
    }

    @Override
    public boolean isInitialized() {
        return true;
    }

    @Override
    public boolean tryInitialize() {
        return true;
    }

    @Override
    public float nextValue() {
        // The value is the third entry of the returned array; a null result reads as 0.
        long[] results = SysInfoManager.getMemoryInfo(context);
        if (results == null) {
            return 0f;
        }
        return results[2];
    }
}
