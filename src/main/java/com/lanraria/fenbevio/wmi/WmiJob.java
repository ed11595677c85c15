/*
 * Runs a query job. It reads the "query", "limit", "extension" and "wellknownname" arguments and
 * parses either a SELECT ... FROM statement or a semicolon-separated column list named by
 * wellknownname. It then configures the matching plugin, collects its instances and trims them to
 * the limit. With a "diffset" argument, it compares the result against the last list stored for
 * that class and sends null instead of the list when nothing changed. The store is updated only
 * after the asynchronous send succeeds.
 */
package com.lanraria.fenbevio.wmi;

import strings.StringUtils;

import bolts.Task;

import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.diagnostic.LoggerFactory;
import com.lanraria.fenbevio.jobs.ClientCommandBase;
import com.lanraria.fenbevio.jobs.ClientJobBase;
import com.lanraria.fenbevio.jobs.ISuspendNextJob;
import com.lanraria.fenbevio.jobs.JobException;
import com.lanraria.fenbevio.jobs.JobExecutionState;
import com.lanraria.fenbevio.jobs.JobResult;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class WmiJob extends ClientJobBase {
    protected static final String Name = "WMIQuery";

    private static final ILogger Log = LoggerFactory.RemoteClient.Create("RemoteClient.WMI");
    /**
     * The store is static and keyed by class name, so every WmiJob shares it. Hashtable
     * synchronizes each individual get, put and remove.
     */
    private static final Map<String, List<WmiInstance>> lk_ClassStore = new Hashtable<>();
    private final Map<String, WmiPlugin> plugins;

    protected WmiJob(Map<String, WmiPlugin> plugins) {
        super(Name);
        this.plugins = plugins;
    }

    /**
     * Returns false only when a stored list exists for the class and List.equals finds it equal
     * element by element, via WmiInstance.equals. It does not store anything itself.
     */
    private boolean CheckDiffset(String className, List<WmiInstance> result) {
        if (result == null) {
            throw new IllegalArgumentException("result");
        }

        List<WmiInstance> previous = lk_ClassStore.get(className);

        boolean hasChanged = true;

        if (previous != null) {
            if (previous.equals(result)) {
                Log.Debug(String.format("Nothing changed in results for '%s' query.", className));
                hasChanged = false;
            } else {
                Log.Debug(String.format("Found changes in results for '%s' query.", className));
            }
        } else {
            Log.Debug(String.format("Got initial results for '%s' query.", className));
        }

        return hasChanged;
    }

    /**
     * Creates WMI extension for data gathering.
     */
    private WmiPlugin CreateWMIExtension(Query query, short limit) {
        // The returned plugin is the shared instance from WmiComponent; setQuery overwrites the
        // columns and limit left by any earlier job.
        WmiPlugin plugin = plugins.get(query.className);
        if (plugin == null) {
            return null;
        }

        plugin.setQuery(query.columns, limit);

        return plugin;
    }

    /**
     * Parses query.
     */
    private Query parseQuery(String query) throws Exception {
        // Example: "SELECT Name, IPAddress FROM Win32_NetworkAdapterConfiguration WHERE x" yields
        // the columns ["Name", "IPAddress"] taken from after the six characters of "SELECT". The
        // class name is cut at the first space after " FROM ", so the WHERE clause is ignored.
        int index = StringUtils.indexOfIgnoreCase(query, " FROM ");

        if (index == -1) {
            throw new Exception("Invalid format");
        }

        if (StringUtils.startsWithIgnoreCase(query, "SELECT") == false) {
            throw new Exception("Invalid format");
        }

        String[] columns = StringUtils.split(query.substring(6, index), ',');
        for (int i = 0; i < columns.length; ++i) {
            columns[i] = StringUtils.trim(columns[i]);
        }

        String clsName = query.substring(index + 6).trim();
        int endIndex = clsName.indexOf(' ');
        if (endIndex != -1) {
            clsName = clsName.substring(0, endIndex);
        }

        if (StringUtils.isEmpty(clsName) || columns.length == 0) {
            throw new Exception("Invalid format");
        }

        Query q = new Query();
        q.className = clsName;
        q.columns = columns;

        return q;
    }

    /**
     * Parses query extension.
     */
    private Query parseQueryExtension(String name, String columns) throws Exception {
        // In extension mode the query argument holds only the columns, for example "Name;
        // IPAddress", and the class name comes from wellknownname.
        String[] splittedColumns = StringUtils.split(columns, ';');
        for (int i = 0; i < splittedColumns.length; ++i) {
            splittedColumns[i] = StringUtils.trim(splittedColumns[i]);
        }

        if (StringUtils.isEmpty(name) || splittedColumns.length == 0) {
            throw new Exception("Invalid format");
        }

        Query q = new Query();
        q.className = name;
        q.columns = splittedColumns;

        return q;
    }

    @Override
    protected Task<Boolean> RunMethod(ISuspendNextJob suspender) throws JobException {
        // Get the WMI Query
        String query = GetArguments().get("query");

        if (StringUtils.isBlank(query)) {
            throw new JobException("WMI", "Argument \"query\" missing.", 0, JobResult.IncompleteJobInfo);
        }

        // Get limit value
        String limitRaw = GetArguments().get("limit");

        // With no limit argument the limit is Short.MAX_VALUE (32767). A value that is not a valid
        // short, such as "abc" or "40000", makes parseShort throw NumberFormatException rather
        // than a JobException.
        short limit = !StringUtils.isEmpty(limitRaw) ? Short.parseShort(limitRaw) : Short.MAX_VALUE;

        // Get the WMI Query Extension flag. By default we assume it is false.
        final Query q;
        String extension = GetArguments().get("extension");
        // An empty "extension" argument, or one that StringUtils.lowerCase turns into "false", selects plain
        // SELECT parsing.
        if (StringUtils.isEmpty(extension) == false && !Objects.equals(StringUtils.lowerCase(extension), "false")) {
            // Get appropriated names
            String cmdlet = GetArguments().get("wellknownname");
            if (StringUtils.isEmpty(cmdlet)) {
                throw new JobException(GetName(), "Argument \"wellknownname\" missing.", 0, JobResult.IncompleteJobInfo);
            }

            try {
                Log.Trace(String.format("Executing WMI Extension %s.", cmdlet));
                q = parseQueryExtension(cmdlet, query);
            } catch (Exception ex) {
                String msg = "Exception during WMI query " + cmdlet + " '" + query + "':" + ex.getMessage();
                throw new JobException(GetName(), msg, 0, JobResult.InvalidQuery);
            }
        } else {
            // Parse query
            try {
                Log.Trace(String.format("Executing WMI Query: %s.", query));
                q = parseQuery(query);
            } catch (Exception ex) {
                String msg = "Exception during WMI query '" + query + "':" + ex.getMessage();
                throw new JobException(GetName(), msg, 0, JobResult.InvalidQuery);
            }
        }

        WmiPlugin wmi = CreateWMIExtension(q, limit);
        if (wmi == null) {
            throw new JobException(GetName(), "Unsupported WMI query.", 0, JobResult.InvalidQuery);
        }

        // Call data retrieval
        List<WmiInstance> list = wmi.getData();
        // Example: with a limit of 2 and 5 instances, subList(2, 5).clear() removes the last three
        // and leaves 2 in place.
        if (list.size() > limit) {
            list.subList(limit, list.size()).clear();
        }
        wmi.close();

        boolean hasChanged = true;

        // Only the presence of the "diffset" key matters; its value is never read.
        if (GetArguments().containsKey("diffset")) {
            hasChanged = CheckDiffset(q.className, list);
        }

        ClientCommandBase command =
                Connection.CommandFactory.WmiDataClientCommand(GetJobIdx(), hasChanged ? list : null);

        final boolean changed = hasChanged;
        // If the send is cancelled or faults, the stored list for the class is removed. The next
        // diffset run then treats its result as initial and sends it again.
        return Connection.SendCommandAsync(command, GetSenderAddress()).continueWithTask(task -> {
            if (task.isCancelled() || task.isFaulted()) {
                if (lk_ClassStore != null && changed) {
                    lk_ClassStore.remove(q.className);
                }

                return task.cast();
            }

            // Storing happens only after a successful send, so a result that was never delivered
            // is not remembered as the baseline.
            if (changed && GetArguments().containsKey("diffset")) {
                lk_ClassStore.put(q.className, list);
            }

            SetProgress(65535);
            SetState(JobExecutionState.Completed);

            return Task.forResult(true);
        });
    }

    /**
     * Plain holder for the parsed class name and column names, passed from the parsers to
     * CreateWMIExtension.
     */
    private class Query {
        public String className;
        public String[] columns;
    }
}
