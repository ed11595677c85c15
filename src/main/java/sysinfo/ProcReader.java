package sysinfo;

import java.io.IOException;
import java.io.RandomAccessFile;

public class ProcReader {

	public static class CpuStat
	{
		public long user;
		public long nice;
		public long system;
		public long idle;
		public long iowait;
		public long irq;
		public long softirq;
	}

	public static class ProcessStat
	{
		public long cpuTime;
	}

	public static CpuStat readCpuStat() throws IOException
	{
		// Index 2 holds the first value because the aggregate line's label is followed by two
		// spaces, so split yields an empty token at index 1.
		try (RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");) {
			String[] toks = reader.readLine().split(" ");
			CpuStat stat = new CpuStat();
			stat.user = Long.parseLong(toks[2]);
			stat.nice = Long.parseLong(toks[3]);
			stat.system = Long.parseLong(toks[4]);
			stat.idle = Long.parseLong(toks[5]);
			stat.iowait = Long.parseLong(toks[6]);
			stat.irq = Long.parseLong(toks[7]);
			stat.softirq = Long.parseLong(toks[8]);
			return stat;
		}
	}

	public static ProcessStat readProcessStat(long pid) throws IOException
	{
		try (RandomAccessFile reader = new RandomAccessFile("/proc/" + Long.toString(pid) + "/stat", "r");) {
			String line = reader.readLine();
			String[] toks = line.substring(line.lastIndexOf(')') + 2).split(" ");
			ProcessStat stat = new ProcessStat();
			// Fields 14 and 15 (user and kernel time, in clock ticks) sit at zero-based indexes 11
			// and 12 of the fields after the parenthesised command name; their sum is the process CPU time.
			stat.cpuTime = Long.parseLong(toks[11]) + Long.parseLong(toks[12]);
			return stat;
		}
	}

}
