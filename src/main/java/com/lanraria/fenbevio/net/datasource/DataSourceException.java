/*
 * Checked exception for data source failures, with a message and an optional cause.
 */
package com.lanraria.fenbevio.net.datasource;

public class DataSourceException extends Exception
{
    public DataSourceException(String message)
    {
    	super(message);
    }

    public DataSourceException(String message, Exception innerException) 
    {
    	super(message, innerException);
    }
}
