package com.lanraria.fenbevio.datasource;

import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.net.datasource.IDataSource;
import com.lanraria.fenbevio.net.datasource.IDataSourceT;
import com.lanraria.fenbevio.net.datasource.SendingFailedException;
import com.lanraria.fenbevio.net.datasource.TargetException;

import java.lang.reflect.Type;

import org.joda.time.Duration;

import validation.ArgumentChecks;

import functional.Notifier1;

/**
 * Holds the name, logger, Changed notifier and cached has-data flag shared by all data sources.
 */
public abstract class DataSourceBase<TData, TResult> implements IDataSourceT<TData, TResult> {
    private final Notifier1<IDataSource> changed = new Notifier1<IDataSource>();
    private final String name;
    protected final ILogger Log;
    protected boolean cachedHasData;

    protected DataSourceBase(ILogger log, String name) {
        ArgumentChecks.NotNull(log, "logger");
        ArgumentChecks.NotEmpty(name, "name");
        this.Log = log;
        this.name = name;
        log.Info("Data source \"{0}\" created.", name);
    }

    @Override
    public void Dispose() {
        // Dispose only forwards to Close. Subclasses detach their listeners there.
        Close();
    }

    protected void FireChanged() {
        changed.fire(this);
    }

    @Override
    public abstract void DataProcessed(TResult resultData);

    @Override
    public abstract void DataProcessingFailed(TargetException ex);

    @Override
    public abstract void DataSendingFailed(SendingFailedException ex);

    @Override
    public abstract String GetAddress();

    @Override
    public Notifier1<IDataSource> GetEventChanged() {
        return changed;
    }

    @Override
    public String GetName() {
        return this.name;
    }

    @Override
    public abstract Type GetResultType();

    @Override
    public abstract String GetTarget();

    @Override
    public abstract boolean HasData();

    @Override
    public Duration NextDataTime() {
        // With nothing pending, the next check defaults to one minute.
        if (HasData()) {
            return Duration.ZERO;
        } else {
            return Duration.standardMinutes(1);
        }
    }

    @Override
    public abstract TData TryGetData();

    protected void UpdateHasData(boolean value) {
        // Changed fires only on a false-to-true edge. For example, false, true, true fires once,
        // and any change to false is silent.
        final boolean update = value && !cachedHasData;
        cachedHasData = value;
        if (update) {
            FireChanged();
        }
    }

    @Override
    public String toString() {
        // Calls HasData and NextDataTime, which subclasses may compute from storage or the clock.
        return name + "-NextTime:" + this.NextDataTime() + "; HasData:" + this.HasData();
    }

    public void Close() {
    }
}
