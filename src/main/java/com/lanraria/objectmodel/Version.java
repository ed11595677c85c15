/*
 * Reports fixed version data to scripts under RPC property names. The constructor takes the major
 * and minor numbers from the first "digits.digits" match in the version text, so "1.8 build 109"
 * gives major 1 and minor 8; without a match both would stay at -1.
 */
package com.lanraria.objectmodel;

import com.google.inject.Inject;
import com.lanraria.rpc.MethodAccessibleUnlicensed;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RPCInterface("version")
public class Version {
    private final int buildNumber;
    private final String versionString;
    private int majorVersion = -1;
    private int minorVersion = -1;

    @Inject
    public Version() {
        buildNumber = 17301613;
        versionString = "1.8 build 109";

        final Pattern regex = Pattern.compile("(\\d+)\\.(\\d+)");
        final Matcher matcher = regex.matcher("1.8 build 109");
        // requireNonNull cannot fail here, because both groups take part in every match of this
        // pattern.
        if (matcher.find()) {
            majorVersion = Integer.parseInt(Objects.requireNonNull(matcher.group(1)));
            minorVersion = Integer.parseInt(Objects.requireNonNull(matcher.group(2)));
        }
    }

    @RPCMethod("buildDateTime")
    public String getBuildDateTime() {
        return "";
    }

    @RPCMethod("buildNumber")
    public int getBuildNumber() {
        return buildNumber;
    }

    @RPCMethod("majorVersion")
    public int getMajorVersion() {
        return majorVersion;
    }

    @RPCMethod("minorVersion")
    public int getMinorVersion() {
        return minorVersion;
    }

    @MethodAccessibleUnlicensed
    @RPCMethod("versionString")
    public String getVersionString() {
        return versionString;
    }
}
