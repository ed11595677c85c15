package com.lanraria.fenbevio.datasource;

/**
 * The answer may change over time, so ask at the moment of use.
 */
public interface IBlockable {

    boolean CanBeBlockedNow();
}
