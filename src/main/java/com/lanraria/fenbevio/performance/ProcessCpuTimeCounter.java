/*
 * Computes this process's CPU share as a percentage between successive nextValue calls, using
 * ProcReader process stats plus the system-wide stats inherited from CpuTimeCounter (prevInfo,
 * readUsage, canReadUsage). When system stats cannot be read, wall-clock milliseconds serve as the
 * denominator instead. The first successful sample only records a baseline and returns 0, and any
 * read failure also returns 0.
 */
package com.lanraria.fenbevio.performance;

import java.io.IOException;

import sysinfo.ProcReader;

public class ProcessCpuTimeCounter extends CpuTimeCounter {

    private final long pid;

    /**
     * Wall-clock milliseconds of the last process sample; used as the denominator only when system
     * stats are unavailable.
     */
    private long time;
    private ProcReader.ProcessStat prevProcessInfo;

    public ProcessCpuTimeCounter(CounterDefinition counterDefinition){
        super(counterDefinition);
        this.pid = android.os.Process.myPid();
        this.time = System.currentTimeMillis();
        try {
            // A failed baseline read leaves prevProcessInfo null, so nextValue retries it and
            // treats that call as the first sample.
            this.prevProcessInfo = this.readProcessUsage();
        } catch (IOException ex){
        }
    }

    private ProcReader.ProcessStat readProcessUsage() throws IOException {
        return ProcReader.readProcessStat(this.pid);
    }

    @Override
    public float nextValue() {

        // the first successful sample only sets the baseline
        boolean firstSample = false;

        if (this.prevInfo == null && this.canReadUsage) {
            try {
                this.prevInfo = this.readUsage();
                firstSample = true;
            } catch (IOException ex) {
            }
        }

        if (this.prevProcessInfo == null) {
            time = System.currentTimeMillis();
            try {
                this.prevProcessInfo = this.readProcessUsage();
                firstSample = true;
            } catch (IOException ex2) {
                return 0.0f;
            }
        }

        if (firstSample) {
            return 0.0f;
        }

        long startCpuTime;
        if (this.prevInfo != null) {
            // Start total is the sum of every CPU state field, idle included.
            startCpuTime = this.prevInfo.iowait + this.prevInfo.irq + this.prevInfo.nice + this.prevInfo.softirq + this.prevInfo.system + this.prevInfo.user + this.prevInfo.idle;
        } else {
            startCpuTime = this.time;
        }

        long startProcessTime = this.prevProcessInfo.cpuTime;

        ProcReader.ProcessStat processInfo;

        try {

            // Both samples are replaced together so the next call's start values match this call's
            // end values.
            if (this.canReadUsage) {
                this.prevInfo = this.readUsage();
            }
            this.time = System.currentTimeMillis();
            processInfo = this.prevProcessInfo = this.readProcessUsage();

        } catch (IOException ex3) {
            return 0.0f;
        }

        ProcReader.CpuStat cpuInfo = this.prevInfo;

        long endCpuTime;
        if (cpuInfo != null) {
            endCpuTime = cpuInfo.iowait + cpuInfo.irq + cpuInfo.nice + cpuInfo.softirq + cpuInfo.system + cpuInfo.user + cpuInfo.idle;
        } else {
            endCpuTime = this.time;
        }

        long endProcessTime = processInfo.cpuTime;

        // Equal totals mean no measurable time passed; returning 0 avoids dividing by zero.
        if (startCpuTime == endCpuTime) {
            return 0.0f;
        }

        float cpuTimeDelta, processTimeDelta;

        if (cpuInfo != null) {
            // Both deltas share the same units here, so their ratio is used directly; e.g. process
            // delta 30 over total delta 400 gives 7.5.
            processTimeDelta = endProcessTime - startProcessTime;
            cpuTimeDelta = endCpuTime - startCpuTime;
        }
        else {
            // The process delta is treated as hundredths of a second and spread over all cores,
            // and the millisecond delta becomes seconds; e.g. 50 units over 1000 ms on 4 cores
            // gives 0.125 / 1.0 * 100 = 12.5.
            processTimeDelta = (endProcessTime - startProcessTime) / 100.0f / Runtime.getRuntime().availableProcessors();
            cpuTimeDelta = (endCpuTime - startCpuTime) / 1000.0f;
        }

        return (processTimeDelta / cpuTimeDelta) * 100.0f;
    }
}
