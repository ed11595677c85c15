package sysinfo;

import android.app.ActivityManager;
import android.content.Context;

import com.lanraria.fenbevio.ArgumentNullException;
import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.diagnostic.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Objects;

public final class SysInfoManager {

	// list of interface names to look for
	private final static String[] mobileInterfaces = new String[] { "rmnet0", "pdp0", "ppp0" };
	private final static String[] lanInterfaces = new String[] { "eth0", "tiwlan0", "wlan0", "athwlan0", "eth1" };
	private final static String[] bluetoothInterfaces = new String[] { "bnep0" };
	private final static ILogger logger = LoggerFactory.RemoteClient.Create("RemoteClient.SysInfoManager");
	// cached values
	private static String cachedSerialNumber = null;
	private static String cachedBogoMips = null;
	private static String cachedProcessorName = null;

	/**
	 * Converts a "Key: number unit" line to bytes, e.g. "MemTotal: 2048 kB" gives 2048 * 1024 =
	 * 2097152. Returns -1 for null input, a missing colon or space, or an unparsable number.
	 */
	private static long parseMemValue(String value) {
		// get value
		if (value == null) {
			return -1;
		} // endif
			// find colon
		int pos = value.indexOf(':');
		if (pos == -1) {
			logger.Error(String.format("%s: Unexpected mem value format: %s'", SysInfoManager.class.getName(), value));
			return -1;
		} // endif
		value = value.substring(pos + 1).trim();
		// find separator between number and unit
		pos = value.lastIndexOf(' ');
		// Without a space there is no unit to read, so the line is rejected rather than taken as
		// bytes.
		if (pos == -1) {
			logger.Error(String.format("%s: Unexpected mem value format: %s'", SysInfoManager.class.getName(), value));
			return -1;
		} // ennd if
			// read value
		try {
			String unit = value.substring(pos + 1);
			long result = Long.parseLong(value.substring(0, pos).trim());
			if ("kb".equalsIgnoreCase(unit)) {
				return result * 1024;
			} else if ("mb".equalsIgnoreCase(unit)) {
				return result * 1048576;
			} else if ("gb".equalsIgnoreCase(unit)) {
				// 1024 * 1048576 = 1073741824 bytes per gigabyte, computed in long arithmetic.
				return result * 1024 * 1048576;
			} else {
				logger.Warn(String.format("%s: Unexpected mem unit format: '%s'", SysInfoManager.class.getName(), value));
			} // endif
			// An unknown unit returns the number unchanged, only logged as a warning.
			return result;
		} catch (Exception e) {
			logger.Error(e, String.format("%s: Failed to parse line. Exception: %s'", SysInfoManager.class.getName(), e.getMessage()));
		} // end try
		return -1;
	}

	/**
	 * Extracts value from format like key: value
	 */
	private static String extractValue(String value) {
		// valiodate
		if (value == null) {
			return null;
		} // endif
			// find colon
		int pos = value.indexOf(':');
		// Null for both absent and colon-less lines, so callers cannot tell the two apart.
		if (pos == -1) {
			return null;
		} // endif
		return value.substring(pos + 1).trim();
	}

	/**
	 * Retrieves CPU frequency information
	 * 
	 * @return Pair of long. First - current CPU frequency; second - maximum CPU
	 *         frequency
	 */
	public static long[] getCpuFrequency() {
		// try to get current frequency
		long curFreq;
		// Each file is read in its own try so one failing leaves the other value intact; -1 marks
		// an unknown value. Values pass through unscaled.
		try {
			curFreq = SysInfoManager.readLongFromFile(new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq"));
		} catch (Exception e) {
			// log error
			logger.Error(e, String.format("%s: Failed to read frequency info from '%s'. Exception: %s'", SysInfoManager.class.getName(),
					"/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq", e.getMessage()));
			// mark value as unknown
			curFreq = -1;
		} // end try
			// try to get max frequency
		long maxFreq = -1;
		try {
			maxFreq = SysInfoManager.readLongFromFile(new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"));
		} catch (Exception e) {
			// log error
			logger.Error(e, String.format("%s: Failed to read frequency info from '%s'. Exception: %s'", SysInfoManager.class.getName(),
					"/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", e.getMessage()));
			// keep value as it is
		} // end try

		// return result
		return new long[] { curFreq, maxFreq };
	}

	/**
	 * Retrieves CPU information
	 * 
	 * @return Array of String that represents processor name, bogo mips and
	 *         serial number
	 */
	public static String[] getCpuInfo() {
		// open file
		BufferedReader reader = null;
		try {
			// open streams
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File("/proc/cpuinfo"))), 1024);
			// initial values
			String serial = null;
			String processor = null;
			String model = null;
			String bogoMips = null;
			// read information
			String line;
			// Reading stops at end of file, at the first "model name" line, or once Processor,
			// BogoMIPS and Serial are all found. Only the first line of each key is kept, and keys
			// that appear after the first "model name" line stay null.
			do {
				line = reader.readLine();
				if (line != null) {
					// read line
					if (processor == null && line.startsWith("Processor")) {
						processor = line;
					} else if (bogoMips == null && line.startsWith("BogoMIPS")) {
						bogoMips = line;
					} else if (serial == null && line.startsWith("Serial")) {
						serial = line;
					} // end if
					if (line.startsWith("model name")) {
						model = line;
					}
					// check if we finish
					if (model == null && (processor == null || bogoMips == null || serial == null)) {
						continue;
					} // endif
				} // endif
					// exit cycle
				break;
			} while (true);
			// parse values
			processor = SysInfoManager.extractValue(processor);
			bogoMips = SysInfoManager.extractValue(bogoMips);
			serial = SysInfoManager.extractValue(serial);
			// return result
			return new String[] { processor == null ? SysInfoManager.extractValue(model) : processor, bogoMips, serial };
		} catch (Exception e) {
			// log error
			logger.Error(e, String.format("%s: Failed to read CPU info from '%s'. Exception: %s'", SysInfoManager.class.getName(),
					"/proc/cpuinfo", e.getMessage()));
			// return null
			return null;
		} finally {
			// close reader
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// just log this exception
					logger.Error(e, String.format("%s: Failed to close reader. Exception: %s'", SysInfoManager.class.getName(), e.getMessage()));
				} // end if
			} // end if
		} // end try
	}

	/**
	 * Returns memory information (in bytes)
	 * 
	 * @param context
	 *            Context
	 * @return array of information where index 0 represents total memory,
	 *         index 1 represents free memory
	 */
	public static long[] getMemoryInfo(Context context) {
		// try to open file
		BufferedReader reader = null;
		// Returns three entries: total and free from /proc/meminfo, and at index 2 available
		// memory from ActivityManager, all in bytes. A missing meminfo line yields -1; any
		// exception yields null.
		try {
			// open streams
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File("/proc/meminfo"))), 1024);
			// initial variables
			String memTotal = null;
			String memFree = null;
			// read represents to amount of total and free memory
			while (true) {
				// read line
				String line = reader.readLine();
				// The loop ends once both lines are found or at end of file.
				if (line != null) {
					if (line.startsWith("MemTotal")) {
						memTotal = line;
					} else if (line.startsWith("MemFree")) {
						memFree = line;
					} // end if
					if (memTotal == null || memFree == null) {
						continue;
					} // endif
				} // endif
					// finish
				break;
			} // end while
				// parse information
			long lngMemTotal = SysInfoManager.parseMemValue(memTotal);
			long lngMemFree = SysInfoManager.parseMemValue(memFree);
			// get available memory from activity manager
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			// A missing ActivityManager throws here and, via the catch, makes the method return
			// null.
			Objects.requireNonNull(activityManager).getMemoryInfo(memoryInfo);
			// return longs
			return new long[] { lngMemTotal, lngMemFree, memoryInfo.availMem };
		} catch (Exception e) {
			// log error
			logger.Error(e, String.format("%s: Failed to read memory information from '%s. Exception: %s'", SysInfoManager.class.getName(),
					"/proc/meminfo", e.getMessage()));
			// return null
			return null;
		} finally {
			// close reader
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// just log this exception
					logger.Error(e, String.format("%s: Failed to close reader. Exception: %s'", SysInfoManager.class.getName(), e.getMessage()));
				} // end if
			} // end if
		} // end try
	}

	/**
	 * Returns memory information related to the specified process (in bytes)
	 * 
	 * @param pid
	 *            process id
	 * @return array of information where index 0 represents resident set size
	 *         memory, index 1 represents virtual memory size
	 */
	public static long[] getProcessMemoryInfo(int pid) {
		// try to open file
		BufferedReader reader = null;
		// Only the first VmRSS and VmSize lines are used. One that is absent becomes -1. A status
		// file that cannot be opened makes the method return null.
		try {
			// open streams
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File("/proc/" + Integer.toString(pid) + "/status"))),
					1024);
			// initial variables
			String vmRss = null;
			String vmSize = null;
			// read represents to amount of total and free memory
			while (true) {
				// read line
				String line = reader.readLine();
				if (line != null) {
					// check values
					if (vmRss == null && line.startsWith("VmRSS")) {
						vmRss = line;
					} // endif
					if (vmSize == null && line.startsWith("VmSize")) {
						vmSize = line;
					} // endif
					if (vmRss != null && vmSize != null) {
						break;
					} // endif
				} else {
					// finish
					break;
				} // end if
			} // end while
				// parse information
			long lngVmRss = SysInfoManager.parseMemValue(vmRss);
			long lngVmSize = SysInfoManager.parseMemValue(vmSize);
			return new long[] { lngVmRss, lngVmSize };
		} catch (Exception e) {
			// log error
			logger.Error(e, String.format(Locale.US, "%s: Failed to read process (%d) memory info. Exception: %s'", SysInfoManager.class.getName(),
					pid, e.getMessage()));
			// return null
			return null;
		} finally {
			// close reader
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// just log this exception
					logger.Error(e, String.format("%s: Failed to close reader. Exception: %s'", SysInfoManager.class.getName(), e.getMessage()));
				} // end if
			} // end if
		} // end try
	}

	private static long readLongFromFile(File file) throws IOException {
		// validate
		if (file == null) {
			throw new ArgumentNullException("file");
		} // endif
		// Checked up front so a missing file reports its path.
		if (!file.exists()) {
			throw new FileNotFoundException(file.getPath());
		} // end if
			// open reader and read line
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)), 32);
			String line = reader.readLine();
			// An empty file is an error, not zero.
			if (line == null) {
				throw new IOException("Cannot read information from the file");
			} // end if
				// parse line
			return Long.parseLong(line.trim());
		} finally {
			// close reader
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					logger.Error(String.format("%s: Failed to close reader. Exception: %s'", SysInfoManager.class.getName(), e.getMessage()),
							new Object[] { e });
				} // end if
			} // end if
		} // end try
	}

}
