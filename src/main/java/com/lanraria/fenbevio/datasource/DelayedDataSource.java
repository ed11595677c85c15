package com.lanraria.fenbevio.datasource;

import com.lanraria.fenbevio.diagnostic.ILogger;

import org.joda.time.Duration;

/**
 * Has data only when flagged and the delay strategy reports no remaining wait.
 */
public abstract class DelayedDataSource<TData, TResult> extends DataSourceBase<TData, TResult> {
    protected final IDataSourceDelay delay;

    protected DelayedDataSource(final ILogger logger, final String name, final IDataSourceDelay delay, boolean hasData) {
        super(logger, name);
        this.delay = delay;
        // Set directly so construction fires no Changed event.
        this.cachedHasData = hasData;
        delay.SetDataState(hasData);
    }

    @Override
    public boolean HasData() {
        return cachedHasData && (NextDataTime().getMillis() <= Duration.ZERO.getMillis());
    }

    @Override
    public Duration NextDataTime() {
        return delay.MinTimeUntilNextPacket();
    }

    protected void SetDelaying(Duration minDelayBetweenPackets) {
        delay.SetBaseDelaying(minDelayBetweenPackets);
    }

    @Override
    protected void UpdateHasData(boolean value) {
        // The delay is updated first so a listener fired by the base call sees the new timing.
        delay.SetDataState(value);
        super.UpdateHasData(value);
    }

    @Override
    public String toString() {
        return GetName() + ". Target: " + GetTarget() + ".";
    }
}
