/*
 * Contract for a named source of data: it says whether data is ready and when more is due, takes
 * send and processing failures, and raises a change event.
 */
package com.lanraria.fenbevio.net.datasource;

import com.lanraria.fenbevio.net.IDisposable;

import java.lang.reflect.Type;

import org.joda.time.Duration;

import functional.Notifier1;

public interface IDataSource extends IDisposable
{
    String GetName();
    String GetTarget();
    String GetAddress();

    Type GetResultType();

    Duration NextDataTime();

    boolean HasData();

    void DataSendingFailed(SendingFailedException e);
    void DataProcessingFailed(TargetException localReportedException);

    public Notifier1<IDataSource> GetEventChanged();
}
