/*
 * Immutable event payload naming the source and either a DataSourceException or response data.
 * Each constructor sets the other field to null, so GetFailed is true only when the exception
 * constructor was given a non-null exception.
 */
package com.lanraria.fenbevio.net.datasource;

public class DataSourceProcessedEventArgs
{
    private final IDataSource source;
    private final DataSourceException exception;
    private final Object responseData;

    public DataSourceProcessedEventArgs(IDataSource source, DataSourceException exception)
    {
        this.source = source;
        this.exception = exception;
        this.responseData = null;
    }

    public DataSourceProcessedEventArgs(IDataSource source, Object responseData)
    {
        this.source = source;
        this.responseData = responseData;
        this.exception = null;
    }

    public DataSourceException GetException() { return exception; }

    public boolean GetFailed() { return exception != null; }

    public Object GetResponseData() { return responseData; }

    public IDataSource GetSource() { return source; }
}
