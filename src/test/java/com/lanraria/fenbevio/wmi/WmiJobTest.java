package com.lanraria.fenbevio.wmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.StatFs;

import bolts.Task;

import com.lanraria.fenbevio.client.ClientCommandFactory;
import com.lanraria.fenbevio.client.IClientCommandSender;
import com.lanraria.fenbevio.diagnostic.LoggerFactory;
import com.lanraria.fenbevio.jobs.ClientCommandBase;
import com.lanraria.fenbevio.jobs.ClientJobCreators;
import com.lanraria.fenbevio.jobs.JobException;
import com.lanraria.fenbevio.jobs.JobResult;
import com.lanraria.objectmodel.system.Environment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import sysinfo.EnvironmentConfig;

@RunWith(RobolectricTestRunner.class)
public class WmiJobTest {
	private final List<ClientCommandBase> sent = new ArrayList<>();

	private List<WmiInstance> query(String query) throws Exception {
		return query(Map.of("query", query));
	}

	private List<WmiInstance> query(Map<String, String> arguments) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ClientJobCreators creators = new ClientJobCreators();
		new WmiComponent(context, creators, new Environment(new EnvironmentConfig(), null, null, context, null));
		WmiJob job = (WmiJob) creators.Create("WMIQuery");
		job.SetArguments(arguments);
		job.SetConnection(new IClientCommandSender(new ClientCommandFactory(LoggerFactory.RemoteClient)) {
			public Task<Void> SendCommandAsync(ClientCommandBase command, String messageAddress) {
				sent.add(command);
				return Task.forResult(null);
			}

			public Task DisposeAsync() {
				return Task.forResult(null);
			}
		});
		job.RunMethod(null).waitForCompletion();
		return ((WmiResult) sent.get(0).GetData().GetData()[0]).instances;
	}

	private static String value(WmiInstance instance, String name) {
		return instance.properties.stream().filter(p -> p.name.equals(name)).findFirst().get().value[0];
	}

	@Test
	public void logicalDisksReportThisDevicesStorage() throws Exception {
		String data = android.os.Environment.getDataDirectory().getAbsolutePath();
		ShadowStatFs.registerStats(data, 1000, 300, 200);
		StatFs stat = new StatFs(data);

		List<WmiInstance> disks = query("SELECT VolumeName, Size, FreeSpace FROM Win32_LogicalDisk");

		WmiInstance internal = disks.get(1);
		assertEquals("Internal", internal.name);
		assertEquals("Data", value(internal, "VolumeName"));
		assertEquals(Long.toString(stat.getBlockCountLong() * stat.getBlockSizeLong()), value(internal, "Size"));
		assertEquals(Long.toString(stat.getAvailableBlocksLong() * stat.getBlockSizeLong()), value(internal, "FreeSpace"));
	}

	@Test
	public void limitCutsTheInstancesSent() throws Exception {
		assertEquals(1, query(Map.of("query", "SELECT Size FROM Win32_LogicalDisk", "limit", "1")).size());
	}

	@Test
	public void installedSoftwareListsThisDevicesPackages() throws Exception {
		PackageInfo viewer = new PackageInfo();
		viewer.packageName = "org.example.viewer";
		viewer.versionName = "2.1";
		viewer.applicationInfo = new ApplicationInfo();
		viewer.applicationInfo.packageName = viewer.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(viewer);

		List<WmiInstance> apps = query("SELECT Name, DisplayVersion FROM InstalledSoftware");

		WmiInstance app = apps.stream().filter(a -> value(a, "Name").equals("org.example.viewer")).findFirst().get();
		assertEquals("2.1", value(app, "DisplayVersion"));
	}

	@Test
	public void unknownClassIsAnInvalidQuery() throws Exception {
		try {
			query("SELECT Name FROM Win32_Printer");
			fail();
		} catch (JobException ex) {
			assertEquals(JobResult.InvalidQuery, ex.getResult());
		}
	}
}
