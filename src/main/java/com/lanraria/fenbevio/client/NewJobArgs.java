package com.lanraria.fenbevio.client;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * An event arguments for the <see cref="IClient.NewJobReceived"/> event.
 */
public class NewJobArgs
{
    /// <summary>
    /// Name of the job to be executed by the client.
    /// </summary>
    /// <value>
    /// Name of the job to be executed by the client.
    /// </value>
    public final String Name;

    /// <summary>
    /// Arguments for the job to be executed by the client.
    /// </summary>
    /// <value>
    /// Arguments for the job to be executed by the client.
    /// </value>
    public final Map<String, String> Arguments;

    public NewJobArgs(String name, Map<String, String> arguments)
    {
        this.Name = name;

        if (arguments != null)
        {
            // Keys are matched case-insensitively; keys differing only in case collapse to one
            // entry. A null key throws here.
            Map<String, String> argCopy = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            argCopy.putAll(arguments);

            Arguments = argCopy;
        }
        else
        {
            // A null argument map becomes an empty map.
            Arguments = new HashMap<String, String>(0);
        }
    }
}
