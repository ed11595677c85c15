package app.fenbevio.util;

public class VersionNumber implements Comparable
{
    private final int major;
    private final int minor;

    public VersionNumber(int major, int minor)
    {
        this.major = major;
        this.minor = minor;
    }

    public static VersionNumber parse(String version)
    {
        String[] parts = version.split("\\.");
        int major = 0;
        int minor = 0;

        if (parts.length > 0) major = Integer.parseInt(parts[0]);
        if (parts.length > 1) minor = Integer.parseInt(parts[1]);
        return new VersionNumber(major, minor);
    }

    @Override
    public int compareTo(Object object)
    {
        VersionNumber other = (VersionNumber) object;
        if (major != other.major)
        {
            return major - other.major;
        }
        return minor - other.minor;
    }

    @Override
    public boolean equals(Object object)
    {
        if (object instanceof VersionNumber)
        {
            VersionNumber other = (VersionNumber) object;
            return major == other.major && minor == other.minor;
        }
        else
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        return 31 * major + minor;
    }
}
