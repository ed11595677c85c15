package sysinfo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SysInfoTest {
	@Test
	public void readsMemoryAndCpuFromProc() throws Exception {
		long[] memory = SysInfoManager.getMemoryInfo(RuntimeEnvironment.getApplication());
		assertTrue(memory[0] > 0 && memory[1] > 0 && memory[1] <= memory[0]);

		long pid = ProcessHandle.current().pid();
		long[] processMemory = SysInfoManager.getProcessMemoryInfo((int) pid);
		assertTrue(processMemory[0] > 0 && processMemory[0] <= processMemory[1]);

		ProcReader.CpuStat cpu = ProcReader.readCpuStat();
		assertTrue(cpu.user + cpu.system + cpu.idle > 0);
		assertTrue(ProcReader.readProcessStat(pid).cpuTime > 0);
		assertNotNull(SysInfoManager.getCpuInfo()[0]);
	}
}
