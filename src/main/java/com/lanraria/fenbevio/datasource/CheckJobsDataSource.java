package com.lanraria.fenbevio.datasource;

import com.google.gson.annotations.SerializedName;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.lanraria.core.ShellExecutor;
import com.lanraria.fenbevio.client.commands.ClientCommandData;
import com.lanraria.fenbevio.client.commands.ClientCommandResult;
import com.lanraria.fenbevio.diagnostic.ILoggerFactory;
import com.lanraria.fenbevio.net.datasource.SendingFailedException;
import com.lanraria.fenbevio.net.datasource.TargetException;

import java.lang.reflect.Type;
import java.util.Random;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;

import validation.ArgumentChecks;

/**
 * Polls the "requireJobs" target. Each reply resets the poll interval and tries to set the device
 * clock to the server's UTC time.
 */
public class CheckJobsDataSource extends DelayedDataSource<ClientCommandData, ClientCommandResult> {
	
    private static final String LogFacility = "RemoteClient.DataSource.CheckJobs";

    /**
     * Computed once when the class loads, so every instance shares it. It is a random 30 to 149
     * seconds.
     */
    private static final Duration StartupDelay = Duration.standardSeconds(new Random().nextInt(120) + 30);

    private Context context;
		
	public CheckJobsDataSource(Context context, ILoggerFactory loggerFactory) {
		// Arguments in order: StartupDelay as the minimum gap, 5 minutes as the after-data delay,
		// data pending. The gap is replaced by the server interval once a reply arrives.
		super(loggerFactory.Create(LogFacility), "CheckJob", new DelayStrategy(
                            StartupDelay, Duration.standardMinutes(5), true), true);
        this.context = context;
	}

    /**
     * Start and completion each get 15 seconds. A timeout, shell error or interrupt is rethrown as
     * a plain Exception with a message only.
     */
    private void execShell(String command) throws Exception {
        ShellExecutor executor = new ShellExecutor(context);
        ShellExecutor.ShellCommandResult shellCommandResult = executor.executeWithoutHandler(true, Duration.millis(15000), command);
        try {
            boolean started = shellCommandResult.waitForStart(15000);
            if(!started) {
                throw new Exception("Starting of SHELL timed out.");
            }
            boolean completed = shellCommandResult.waitForCompletion(15000);
            if (!completed) {
                throw new Exception("Starting of SHELL timed out.");
            }
            if (shellCommandResult.hasError()) {
                throw new Exception("Starting of SHELL failed.");
            }

        } catch (InterruptedException e) {
            throw new Exception("Job interrupted");
        }
    }
	
	@Override
	public void DataProcessingFailed(TargetException ex) {
		// Failures only re-arm has-data. The current delay paces the retry.
		UpdateHasData(true);
	}

	@Override
	public void DataSendingFailed(SendingFailedException ex) {
		UpdateHasData(true);
	}

	@Override
	public Type GetResultType() {
		return new TypeToken<CheckJobsResult>() {}.getType();
	}

	@Override
	public String GetTarget() {
		return "requireJobs";
	}

	@Override
    public void DataProcessed(ClientCommandResult resultData) {
        // Throws when the result is not a CheckJobsResult, so GetResultType must keep returning
        // that type.
        ArgumentChecks.Require(resultData instanceof CheckJobsResult, "resultData", "Unexpected type");
        CheckJobsResult result = (CheckJobsResult)resultData;
        // Interval floor of 30 seconds: 10 or 0 gives 30, and 300 stays 300.
        SetDelaying(Duration.standardSeconds(Math.max(30, result.IntervalInSeconds)));
        // apply the time
        DateTime serverTime = result.CurrentTimeUtc;
        if (serverTime != null) {
            Log.Debug("Server time found, preparing to set system time to  - {0}", serverTime.toString());
            try {
                // execute the set system time command in shell
                execShell("date -u " + DateTimeFormat.forPattern("MMddHHmmyyyy.ss").withZoneUTC().print(result.CurrentTimeUtc));
                Log.Debug("Set system time to  - {0}", serverTime.toString());
            } catch (Exception e) {
                // A failure to set the clock is only logged. The interval is already applied, and
                // the next poll is still armed.
                Log.Debug("Failed to set system time: {0}", e.getMessage());
            }
        }
        // Always re-armed, so polling continues at the new interval.
        UpdateHasData(true);
	}

	@Override
	public ClientCommandData TryGetData() {
		UpdateHasData(false);
		// The request carries only the target name and the local time.
		return new ClientCommandData(GetTarget(), DateTime.now());
	}

    @Override
    public String GetAddress() {
        return null;
    }

    /**
     * The fields are filled from the JSON names given in @SerializedName.
     */
    class CheckJobsResult extends ClientCommandResult {
		// Time of the server
        @SerializedName("currentTimeUtc")
		public DateTime CurrentTimeUtc;
		
		// Resend data interval in seconds
        @SerializedName("intervalInSeconds")
		public int IntervalInSeconds;
	}
}
