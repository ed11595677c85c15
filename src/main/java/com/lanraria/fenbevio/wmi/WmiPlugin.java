/*
 * Base class for the data sources. WmiJob calls setQuery with the requested columns and row limit,
 * then getData, then close. Subclasses call hasColumn to add only the requested properties. The
 * string type codes tag each WmiProperty.
 */
package com.lanraria.fenbevio.wmi;

import strings.StringUtils;

import com.lanraria.fenbevio.ArgumentNullException;
import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.diagnostic.LoggerFactory;

import java.util.List;

public abstract class WmiPlugin {
    public static final String NONE = "0";
    public static final String INT16 = "2";
    public static final String INT32 = "3";
    public static final String STRING = "8";
    public static final String BOOL = "11";
    public static final String LONG = "20";

    protected static final ILogger Log = LoggerFactory.RemoteClient.Create("RemoteClient.WMI");

    /**
     * Stored for subclasses to read; WmiJob also trims the returned list to the same limit.
     */
    protected short limit;
    private String[] columns;

    /**
     * Matching ignores case, so "ipaddress" matches "IPAddress". Before setQuery is called, every
     * column reports false.
     */
    protected boolean hasColumn(String column) {
        if (columns == null || column == null) return false;

        for (String c : columns) {
            if (StringUtils.equalsIgnoreCase(c, column)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A null columns array is rejected. An empty array is accepted and makes every hasColumn call
     * return false.
     */
    public void setQuery(String[] columns, short limit) {
        if (columns == null) {
            throw new ArgumentNullException("columns");
        }

        this.columns = columns;
        this.limit = limit;
    }

    public abstract List<WmiInstance> getData();

    public void close() {
    }
}
