/*
 * Turns a growing network byte total into a per-second rate. Subclasses supply getValue, and the
 * shown ones call readSum with column 0 or 8 of /proc/net/dev. Each nextValue reads the total
 * again, divides the change by the elapsed seconds and stores the new time and total as the
 * baseline.
 */
package com.lanraria.fenbevio.performance;

import java.io.File;
import java.net.NetworkInterface;
import java.util.Scanner;

public abstract class NetworkCounterBase extends CounterBase {
    protected abstract long getValue();
    protected long prevTime;
    protected long prevValue;

    public NetworkCounterBase(CounterDefinition counterDefinition) {
        super(counterDefinition);

        prevTime = System.currentTimeMillis();
        // getValue runs here, before the subclass constructor body, so implementations must work
        // without subclass state.
        prevValue = getValue();
    }

    @Override
    public boolean isInitialized() {
        return true;
    }

    @Override
    public boolean tryInitialize() {
        return true;
    }

    @Override
    public float nextValue() {
        long nowTime = System.currentTimeMillis();
        long curValue = getValue();

        // Two reads in the same millisecond return 0 and keep the old baseline, which avoids
        // dividing by zero.
        if (nowTime == prevTime)
            return 0f;

        // Example: 5000 more bytes over 2000 ms gives 5000 / 2.0 = 2500 bytes per second.
        float value = ((float) (curValue - prevValue) / ((nowTime - prevTime) * 0.001f));
        prevTime = nowTime;
        prevValue = curValue;

        return value;
    }

    // Sums the given column of /proc/net/dev over all non-loopback interfaces.
    long readSum(int column) {
        try {
            long sum = 0;
            try (Scanner scanner = new Scanner(new File("/proc/net/dev"))) {
                // The first two lines of /proc/net/dev are column headers.
                scanner.nextLine();
                scanner.nextLine();
                while (scanner.hasNext()) {
                    // Each row starts with the interface name and a colon, followed by sixteen
                    // counters: eight for receive and eight for transmit.
                    String interfaceName = scanner.next();
                    if (interfaceName.endsWith(":")) {
                        interfaceName = interfaceName.substring(0, interfaceName.length() - 1);
                    }
                    NetworkInterface nwInterface = NetworkInterface.getByName(interfaceName);

                    // All sixteen numbers of every row are read so the scanner stays aligned. Only
                    // the requested column of a known, non-loopback interface is added.
                    for (int i = 0; i < 16; ++i) {
                        long t = scanner.nextLong();
                        if (i == column && nwInterface != null && !nwInterface.isLoopback()) {
                            sum += t;
                        }
                    }
                }
            }
            return sum;
        } catch (Exception ex) {
            return 0;
        }
    }
}
