/*
 * Declares one builder per client command kind, each returning a ClientCommandBase made from its
 * arguments; IClientCommandSender holds an instance as CommandFactory.
 */
package com.lanraria.fenbevio.client;

import android.content.Context;

import bolts.CancellationToken;

import com.lanraria.objectmodel.system.Environment;
import com.lanraria.fenbevio.blackboard.BlackboardManagerInterface;
import com.lanraria.fenbevio.jobs.ClientCommandBase;
import com.lanraria.fenbevio.jobs.IClientJob;
import com.lanraria.fenbevio.jobs.JobExecutionState;
import com.lanraria.fenbevio.jobs.JobResult;
import com.lanraria.fenbevio.wmi.WmiInstance;
import com.lanraria.util.ScreenshotManager;

import java.io.File;
import java.util.List;

public interface IClientCommandFactory
{
    ClientCommandBase FileDownloadClientCommandV1(long fileSize, int chunkSize, String jobId, File tempFile);
    ClientCommandBase AppListClientCommand(Context context);
    ClientCommandBase MachineInfoClientCommand(Context context, ClientRegistration clientRegistration);
    ClientCommandBase DiskInfoClientCommand(boolean detailed, Environment environment);
    ClientCommandBase ScreenCaptureClientCommand(ScreenshotManager.ScreenshotInfo screenshotInfo);
    ClientCommandBase WmiDataClientCommand(String jobIdx, List<WmiInstance> instances);
    ClientCommandBase SynchronizeBlackboardClientCommand(BlackboardManagerInterface blackboardManager, String ctsPrefix, Long ctsMinVersion, String stcPrefix);
    /**
     * One overload takes a job object; the other takes name, count, result, log part, exit code
     * and execution state as separate values.
     */
    ClientCommandBase JobResultClientCommand(IClientJob job);
    ClientCommandBase JobResultClientCommand(String jobName, int jobCount, JobResult result, String logPart, int exitCode, JobExecutionState jobExecutionState);
    ClientCommandBase DirectoryInfoClientCommand(String path, DirectoryInfoDetails details, String filter, long skip, long take, CancellationToken cancellationToken);
}
