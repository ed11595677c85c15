package com.lanraria.fenbevio.datasource;

import com.lanraria.fenbevio.net.DateTimeConsts;

import org.joda.time.DateTime;
import org.joda.time.Duration;

import validation.ArgumentChecks;

/**
 * Computes how long to wait before the next packet. Inputs are the minimum gap since data last ran
 * out, an optional startup block, and an optional delay after data reappears.
 */
public class DelayStrategy implements IDataSourceDelay {

    private Duration minDelayBetweenPackets;

    private DateTime denySendingTillTime;

    private final Duration delayAfterHasDataChangedBeforeSendPacket;

    private DateTime noDataSinceUtc;

    private boolean hasData;

    public DelayStrategy(final Duration minDelayBetweenPackets, boolean hasData) {
        this(minDelayBetweenPackets, Duration.ZERO, hasData);
    }

    public DelayStrategy(final Duration minDelayBetweenPackets, final Duration delayAfterHasDataChangedBeforeSendPacket, boolean hasData) {
        SetBaseDelaying(minDelayBetweenPackets);
        // With data, the gap is counted from MinValue so it never holds the first packet. Without
        // data, it is counted from now. The hasData field itself is set only by SetDataState.
        noDataSinceUtc = hasData ? DateTimeConsts.MinValue : DateTime.now();
        this.delayAfterHasDataChangedBeforeSendPacket = delayAfterHasDataChangedBeforeSendPacket;
        this.denySendingTillTime = DateTimeConsts.MinValue;
    }

    public DelayStrategy(final Duration denySendingTime, final Duration minDelayBetweenPackets,
                         final Duration delayAfterHasDataChangedBeforeSendPacket) {
        this(denySendingTime, minDelayBetweenPackets, delayAfterHasDataChangedBeforeSendPacket, false);
    }

    public DelayStrategy(final Duration denySendingTime, final Duration minDelayBetweenPackets,
                         final Duration delayAfterHasDataChangedBeforeSendPacket, boolean hasData) {
        this(minDelayBetweenPackets, delayAfterHasDataChangedBeforeSendPacket, hasData);
        // Startup block: nothing is sent until now plus denySendingTime.
        this.denySendingTillTime = DateTime.now().plus(denySendingTime);
    }

    private Duration GetStartUpDuration() {
        final Duration startupDelay = new Duration(DateTime.now(), denySendingTillTime);
        // A remainder of 50 ms or less counts as elapsed.
        if (startupDelay.isLongerThan(Duration.millis(50))) {
              return startupDelay;
        }
        return Duration.ZERO;
    }

    @Override
    public void ForceSending(final Duration previousDelay) {
        // adjust noDataSinceUtc to force sending at previous known time
        this.hasData = true;
        // Backdates the gap start so exactly previousDelay remains. Gap 60 s with previous 20 s
        // puts the start 40 s back, leaving a 20 s wait. A previousDelay longer than the gap
        // yields zero.
        final Duration packetDelay = (minDelayBetweenPackets.minus(previousDelay));
        this.noDataSinceUtc = new DateTime(DateTime.now().getMillis() - packetDelay.getMillis());
    }

    public boolean HasData() {
        return this.hasData;
    }

    @Override
    public Duration MinTimeUntilNextPacket() {
        if (!hasData) {
            return minDelayBetweenPackets;
        }
        Duration startupDuration = this.GetStartUpDuration();
        // The startup block takes precedence over the gap.
        if (startupDuration.isLongerThan(Duration.ZERO)) {
            return startupDuration;
        }
        Duration noDataSinceMs = new Duration(DateTime.now().getMillis() - noDataSinceUtc.getMillis());
        // Waits only while elapsed plus 50 ms fits in the gap. With a 60 s gap, 59.96 s elapsed
        // gives zero. Negative elapsed time also gives zero.
        if ((noDataSinceMs.plus(50).getMillis() <= (minDelayBetweenPackets).getMillis()) && (noDataSinceMs.getMillis() >= 0)) {
                return minDelayBetweenPackets.minus(noDataSinceMs);
        }
        return Duration.ZERO;
    }

    @Override
    public void SetBaseDelaying(final Duration newDelay) {
        // Must be strictly positive.
        ArgumentChecks.IsTrue(newDelay.getMillis() > Duration.ZERO.getMillis(), "delaying");
        minDelayBetweenPackets = newDelay;
    }

    @Override
    public void SetDataState(boolean hasData) {
        final boolean prev = this.hasData;
        if (prev && !hasData) {
            // Data running out starts the gap clock.
            noDataSinceUtc = DateTime.now();
        } else if (!prev && hasData) {
            if (  (this.delayAfterHasDataChangedBeforeSendPacket != Duration.ZERO)
               && (DateTime.now().getMillis() - noDataSinceUtc.getMillis()) > minDelayBetweenPackets.getMillis()) {
                // After a long idle period, the packet goes out after the after-data delay instead
                // of at once. Gap 60 s with 10 s delay sets the start 50 s back, leaving 10 s.
                noDataSinceUtc = new DateTime(DateTime.now().getMillis() - minDelayBetweenPackets.getMillis() + this.delayAfterHasDataChangedBeforeSendPacket.getMillis());
            }
        }
        this.hasData = hasData;
    }
}
