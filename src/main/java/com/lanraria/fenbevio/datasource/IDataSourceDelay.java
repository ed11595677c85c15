package com.lanraria.fenbevio.datasource;

import org.joda.time.Duration;

public interface IDataSourceDelay {

    /**
     * In DelayStrategy, this makes the next packet due after the given delay.
     */
    void ForceSending(Duration duration);

    Duration MinTimeUntilNextPacket();

    void SetBaseDelaying(Duration duration);

    void SetDataState(boolean value);
}
