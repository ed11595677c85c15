/*
 * Maps query class names to plugin instances and registers a job creator with the shared
 * ClientJobCreators. The creator hands each WmiJob this same map. Each plugin is created once here
 * and reused by every job, so the columns and limit that a job sets on a plugin persist until the
 * next job sets them. close() unregisters the creator, and the creator is registered as soon as
 * the component is constructed.
 */
package com.lanraria.fenbevio.wmi;

import android.content.Context;

import com.lanraria.objectmodel.system.Environment;
import com.lanraria.fenbevio.jobs.ClientJobCreators;
import com.lanraria.fenbevio.jobs.IClientJob;
import com.lanraria.fenbevio.jobs.IClientJobCreator;

import java.util.Hashtable;
import java.util.Map;

public class WmiComponent {

    private final IClientJobCreator jobCreator;
    private final ClientJobCreators jobCreators;

    private Environment environment;
    private Map<String, WmiPlugin> plugins;

    public WmiComponent(Context context, ClientJobCreators jobCreators, Environment environment) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        if (jobCreators == null) {
            throw new IllegalArgumentException("jobCreators is null");
        }

        this.jobCreators = jobCreators;
        // Environment is not null-checked. It is passed on to the two disk plugins.
        this.environment = environment;

        plugins = new Hashtable<String, WmiPlugin>();

        plugins.put("Win32_NetworkAdapter", new NetworkAdaptersPlugin(context));
        plugins.put("Win32_NetworkAdapterConfiguration", new NetworkConfigurationPlugin(context));
        plugins.put("Win32_DiskDrive", new DiskDrivePlugin(this.environment));
        plugins.put("Win32_LogicalDisk", new LocalDiskDrivePlugin(this.environment));
        plugins.put("Win32_ComputerSystem", new ComputerSystemPlugin(context));
        plugins.put("Win32_Processor", new CpuPlugin());
        plugins.put("Win32_BIOS", new BiosPlugin());

        // One DisplayPlugin serves two class names, so queries on either name share its query
        // state.
        DisplayPlugin display = new DisplayPlugin(context);
        plugins.put("DisplayConfiguration", display);
        plugins.put("Win32_VideoController", display);

        plugins.put("InstalledSoftware", new InstalledSoftwarePlugin(context));
        plugins.put("Win32_StartupCommand", new AutorunAppsPlugin(context));

        // Both "WMIQuery" (WmiJob.Name) and "WMIQueryExtension" produce the same WmiJob type. The
        // job picks its parsing mode from its "extension" argument, not from the job name.
        // Unsupported names yield null.
        jobCreator = new IClientJobCreator() {
            public IClientJob Create(String jobTypeName) {
                if (IsSupported(jobTypeName)) {
                    return new WmiJob(plugins);
                }

                return null;
            }

            public String[] GetSupportedJobs() {
                return new String[] { WmiJob.Name, "WMIQueryExtension" };
            }

            public Boolean IsSupported(String jobName) {
                return WmiJob.Name.equals(jobName) || "WMIQueryExtension".equals(jobName);
            }
        };
        // Without a matching close(), the creator stays registered and keeps a reference to these
        // plugins.
        jobCreators.add(jobCreator);
    }

    public void close() {
        jobCreators.remove(jobCreator);
    }
}
