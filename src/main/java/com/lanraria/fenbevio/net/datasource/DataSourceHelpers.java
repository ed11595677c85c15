/*
 * Declares an empty final class that has no members and no behavior.
 */
package com.lanraria.fenbevio.net.datasource;

public final class DataSourceHelpers {
}
