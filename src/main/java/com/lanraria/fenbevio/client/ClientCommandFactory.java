/*
 * Builds the outgoing client command objects, with each method wrapping its arguments in one
 * concrete ClientCommandBase subclass. The logger factory kept from the constructor goes only to
 * the blackboard synchronization command. A directory listing is gathered through
 * SerializableFileInfo.GetFileInfo inside the factory method, so that work and its cancellation
 * token apply when the command is created, not when it is later sent.
 */
package com.lanraria.fenbevio.client;

import android.content.Context;

import bolts.CancellationToken;

import com.lanraria.objectmodel.system.Environment;
import com.lanraria.fenbevio.blackboard.BlackboardManagerInterface;
import com.lanraria.fenbevio.client.commands.DirectoryInfoCommand;
import com.lanraria.fenbevio.client.commands.DiskInfoCommand;
import com.lanraria.fenbevio.client.commands.SerializableFileInfo;
import com.lanraria.fenbevio.client.commands.WmiDataClientCommand;
import com.lanraria.fenbevio.diagnostic.ILoggerFactory;
import com.lanraria.fenbevio.jobs.ApplicationListCommand;
import com.lanraria.fenbevio.jobs.ClientCommandBase;
import com.lanraria.fenbevio.jobs.FileDownloadCommand;
import com.lanraria.fenbevio.jobs.IClientJob;
import com.lanraria.fenbevio.jobs.JobExecutionState;
import com.lanraria.fenbevio.jobs.JobResult;
import com.lanraria.fenbevio.jobs.JobResultCommand;
import com.lanraria.fenbevio.jobs.MachineInfoCommand;
import com.lanraria.fenbevio.jobs.ScreenshotCommand;
import com.lanraria.fenbevio.jobs.SynchronizeBlackboardCommand;
import com.lanraria.fenbevio.wmi.WmiInstance;
import com.lanraria.util.ScreenshotManager;

import java.io.File;
import java.util.List;

import validation.ArgumentChecks;

@SuppressWarnings({"Annotator"})
public class ClientCommandFactory implements IClientCommandFactory {

    // Used only when building SynchronizeBlackboardCommand; no other command made here receives
    // it.
    private final ILoggerFactory loggerFactory;

    public ClientCommandFactory(ILoggerFactory loggerFactory)
    {
        // A null factory is rejected here, so a blackboard command built later never gets a null
        // logger factory.
        ArgumentChecks.CheckNotNull(loggerFactory, "loggerFactory");

        this.loggerFactory = loggerFactory;
    }

    @Override public ClientCommandBase AppListClientCommand(Context appContext) { return new ApplicationListCommand(appContext); }

    @Override
    public ClientCommandBase DirectoryInfoClientCommand(
            final String path,
            DirectoryInfoDetails details,
            final String filter,
            final long skip,
            final long take,
            final CancellationToken cancellationToken) {


        // For a Single listing the filter is replaced by null, so a caller's filter only takes
        // effect at the other detail levels.
        final SerializableFileInfo info = SerializableFileInfo.GetFileInfo(
                path,
                details,
                details == DirectoryInfoDetails.Single ? null : filter,
                skip,
                take,
                cancellationToken);

        // The command carries only the gathered info object; path, filter and paging values are
        // consumed above and not kept on the command.
        return new DirectoryInfoCommand(info);
    }

    @Override
    public ClientCommandBase DiskInfoClientCommand(boolean includeAll, Environment environment)
    {
        return new DiskInfoCommand(environment, includeAll);
    }

    @Override
    public ClientCommandBase FileDownloadClientCommandV1(long fileSize, int totalFiles, String jobId, File temporaryFile) {
        return new FileDownloadCommand(fileSize, jobId, temporaryFile);
    }

    @Override
    public ClientCommandBase JobResultClientCommand(String jobname, int retryCount, JobResult result, String comment, int exitCode, JobExecutionState state) {
        return null;
    }

    @Override
    public ClientCommandBase JobResultClientCommand(IClientJob job) {
        // This overload takes everything it needs from the job itself, unlike the overload above
        // that receives each field separately.
        return new JobResultCommand(job);
    }

    @Override
    public ClientCommandBase MachineInfoClientCommand(Context appContext,  ClientRegistration registration)
    {
        return new MachineInfoCommand(appContext, registration);
    }

    @Override
    public ClientCommandBase ScreenCaptureClientCommand(ScreenshotManager.ScreenshotInfo screenshotLocation) { return new ScreenshotCommand(screenshotLocation); }

    @Override
    public ClientCommandBase SynchronizeBlackboardClientCommand(BlackboardManagerInterface blackboardManager,
                                                                String ctsPrefix,
                                                                Long ctsMinVersion,
                                                                String stcPrefix) {

        // The stored loggerFactory is passed on together with the prefixes and minimum version
        // exactly as given, including a null ctsMinVersion.
        return new SynchronizeBlackboardCommand(loggerFactory, blackboardManager, ctsPrefix, ctsMinVersion, stcPrefix);
    }

    @Override
    public ClientCommandBase WmiDataClientCommand(String jobIdx, List<WmiInstance> instances) {
        return new WmiDataClientCommand(jobIdx, instances);
    }
}
