/*
 * Identifies a performance counter by category, counter and instance name plus a query interval.
 * It also carries an index, Idx, that equality and hashing ignore. The class formats and parses
 * monitored-app instance names. Besides exact equality it offers a looser Matches, in which null
 * fields and a -1 interval act as "any".
 */
package com.lanraria.fenbevio.performance;

import strings.StringUtils;

import com.lanraria.fenbevio.blackboard.Ref;

import org.joda.time.Duration;

import java.util.Objects;

public class CounterDefinition {
    private static final String AppInstancePre = "$(MonitoredApp";
    private static final String AppInstanceTemplate = AppInstancePre+"%d)";
    /**
     * Instance numbers are zero-based but names are one-based, so 0 gives "$(MonitoredApp1)".
     */
    public static String GetMonitoredAppInstanceName(int instanceNumber)
    {
        return String.format(AppInstanceTemplate, instanceNumber+1);
    }

    /**
     * instanceNumber is set only when true is returned; otherwise it is left unchanged.
     */
    public static boolean IsMonitoredAppInstanceName(String instanceName, Ref<Integer> instanceNumber)
    {
        if (instanceName == null)
            return false;

        if (!instanceName.startsWith(AppInstancePre) || !instanceName.endsWith(")"))
            return false;

        // "$(MonitoredApp3)" yields 2. A non-numeric middle is not an instance name.
        int instanceNo;
        try {
            instanceNo = Integer.parseInt(instanceName.substring(AppInstancePre.length(), instanceName.length()-1)) - 1;
        } catch (NumberFormatException e) {
            return false;
        }
        instanceNumber.set(instanceNo);

        return true;
    }


    public final String CategoryName;
    public final String CounterName;
    public final String InstanceName;

    public final Duration QueryInterval;

    public final long Idx;

    public CounterDefinition(long idx, String categoryName, String counterName) {
        // An omitted instance becomes null and the interval becomes -1 ms, which Matches treats as
        // any interval.
        this(idx, categoryName, counterName, null, new Duration(-1));
    }

    public CounterDefinition(long idx, String categoryName, String counterName, String instanceName) {
        this(idx, categoryName, counterName, instanceName, new Duration(-1));
    }

    public CounterDefinition(long idx, String categoryName, String counterName, String instanceName, Duration queryInterval) {
        CategoryName = categoryName;
        CounterName = counterName;
        InstanceName = instanceName;
        QueryInterval = queryInterval;
        Idx = idx;
    }

    /**
     * Joda Duration is immutable, so the copy shares the same QueryInterval object.
     */
    public CounterDefinition(CounterDefinition counterDefinition) {
        this(counterDefinition.Idx, counterDefinition.CategoryName, counterDefinition.CounterName, counterDefinition.InstanceName, counterDefinition.QueryInterval);
    }

    /**
     * Copies every field except the instance name, which is replaced.
     */
    public static CounterDefinition CloneInstance(CounterDefinition counterDefinition, String instanceName) {
        return new CounterDefinition(counterDefinition.Idx, counterDefinition.CategoryName, counterDefinition.CounterName, instanceName, counterDefinition.QueryInterval);
    }

    /**
     * Names are compared with StringUtils.equals and intervals by millisecond count. Idx is not
     * compared, so definitions that differ only in index are equal.
     */
    public boolean equals(CounterDefinition o) {
        if (this == o)
            return true;

        return StringUtils.equals(CategoryName, o.CategoryName) &&
                StringUtils.equals(CounterName, o.CounterName) &&
                StringUtils.equals(InstanceName, o.InstanceName) &&
                  QueryInterval.getMillis() == o.QueryInterval.getMillis();
    }

    /**
     * Returns true when any name is null or the interval is below 1 ms, so definitions built with
     * the default -1 interval count as empty. Only null names are flagged, not empty ones.
     */
    public static boolean isNullOrEmpty(CounterDefinition counterDefinition) {
        if (counterDefinition.CategoryName == null ||
                counterDefinition.CounterName == null ||
                counterDefinition.InstanceName == null ||
                counterDefinition.QueryInterval.getMillis() < 1)
            return true;

        return false;
    }

    // A QueryInterval of -1 on either side matches any interval.
    public boolean Matches(CounterDefinition victim) {
        // Each name is compared only when both sides have one, so a null on either side lets that
        // field pass. The comparison is StringUtils.matches, with this object's value as the first
        // argument.
        if (CategoryName != null && victim.CategoryName != null) {
            if (!StringUtils.matches(CategoryName, victim.CategoryName))
                return false;
        }

        if (CounterName != null && victim.CounterName != null) {
            if (!StringUtils.matches(CounterName, victim.CounterName))
                return false;
        }

        if (InstanceName != null && victim.InstanceName != null) {
            if (!StringUtils.matches(InstanceName, victim.InstanceName))
                return false;
        }

        // Example: intervals of 5000 and -1 match, while 5000 and 10000 do not.
        return QueryInterval.getMillis() == -1 || victim.QueryInterval.getMillis() == -1 ||
                QueryInterval.getMillis() == victim.QueryInterval.getMillis();
    }

    @Override
    public boolean equals(Object o)
    {
        // Any argument that is not a CounterDefinition, null included, is unequal.
        if (o instanceof CounterDefinition)
            return this.equals((CounterDefinition)o);

        return false;
    }

    @Override
    public int hashCode()
    {
        // Names may be null; the interval must be non-null here. Idx is left out, matching
        // equals.
        return Objects.hashCode(CategoryName) ^ Objects.hashCode(CounterName) ^ Objects.hashCode(InstanceName) ^ QueryInterval.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder _out = new StringBuilder();

        // An instance of null, "" or "*" is left out: category Cpu, counter Total, idx 3 and 5 s
        // print as Cpu\Total - Idx[3](PT5S).
        if (!StringUtils.isNullOrEmpty(InstanceName) && !StringUtils.equals(InstanceName, "*")) {
            _out.append(CategoryName).append("\\").append(CounterName).append("['").append(InstanceName).append("']");
            // With an instance the output is Cpu\Total['app'] - Idx[3](PT5S).
            _out.append(" - Idx[").append(Long.toString(Idx)).append("](");
        } else {
            _out.append(CategoryName).append("\\").append(CounterName).append(" - Idx[").append(Long.toString(Idx)).append("](");
        }

        _out.append(QueryInterval.toString());
        _out.append(")");

        return _out.toString();
    }
}
