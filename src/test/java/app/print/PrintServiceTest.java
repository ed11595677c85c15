package app.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import android.webkit.WebView;

import com.lanraria.core.ActivityHolder;
import com.lanraria.core.PackageInfoProvider;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintServiceTest.PrintSpooler.class)
public class PrintServiceTest {
	/** Robolectric has no print spooler: this one queues each job and keeps its adapter. */
	@Implements(PrintManager.class)
	public static class PrintSpooler {
		static final List<PrintJob> jobs = new ArrayList<>();
		static final List<PrintDocumentAdapter> adapters = new ArrayList<>();
		static final List<PrintJobInfo> infos = new ArrayList<>();
		@RealObject PrintManager manager;

		@Implementation
		protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) throws Exception {
			PrintJobInfo info = new PrintJobInfo();
			info.setId(new PrintJobId());
			info.setLabel(name);
			info.setState(PrintJobInfo.STATE_QUEUED);
			info.setAttributes(attributes);
			Constructor<PrintJob> create = PrintJob.class.getDeclaredConstructor(PrintJobInfo.class, PrintManager.class);
			create.setAccessible(true);
			jobs.add(create.newInstance(info, manager));
			adapters.add(adapter);
			infos.add(info);
			return jobs.get(jobs.size() - 1);
		}

		@Implementation
		protected List<PrintJob> getPrintJobs() {
			return jobs;
		}

		@Implementation
		protected PrintJobInfo getPrintJobInfo(PrintJobId id) {
			return infos.stream().filter(info -> info.getId().equals(id)).findFirst().orElse(null);
		}
	}

	@Test
	public void printsFileAndWebViewAndReportsJobs() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		ActivityHolder host = new ActivityHolder() {
			public void setActivity(Activity a) {
			}

			public Activity getActivity() {
				return activity;
			}
		};
		PackageInfoProvider packages = new PackageInfoProvider() {
			public PackageManager get() {
				return activity.getPackageManager();
			}

			public String getPackageName() {
				return activity.getPackageName();
			}
		};
		File pdf = File.createTempFile("doc", ".pdf");
		Files.write(pdf.toPath(), "%PDF-1.4\n%%EOF\n".getBytes());

		PrintService service = new PrintServiceProvider(host, packages, activity).getPrintService();
		int fileJob = service.print(pdf.getPath(), "doc.pdf");
		int webJob = service.printWebView(new WebView(activity), "page");

		assertEquals(fileJob + 1, webJob);
		assertTrue(service.getJobIds().containsAll(List.of(fileJob, webJob)));
		assertEquals("doc.pdf", service.getJob(fileJob).getInfo().getLabel());
		assertEquals(PrintJobInfo.STATE_QUEUED, service.getJob(webJob).getInfo().getState());

		File out = File.createTempFile("spooled", ".pdf");
		ParcelFileDescriptor fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_WRITE_ONLY);
		PrintSpooler.adapters.get(0).onWrite(new PageRange[] {PageRange.ALL_PAGES}, fd, new CancellationSignal(),
				new PrintDocumentAdapter.WriteResultCallback() {
				});
		assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(out.toPath()));
	}
}
