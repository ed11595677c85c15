/*
 * Shared base for remote client jobs. It holds a job's name, arguments, connection, sender
 * address, state, result, error code and message, and turns the Run, Pause and Abort commands into
 * bolts tasks. Command is the entry point: for Run it marks the job Running, checks that arguments
 * and a connection are set, then hands over to the subclass's RunMethod; Pause and Abort call
 * overridable hooks that default to a FALSE result. One continuation then maps any fault onto
 * state, result, error code and message, so callers read outcomes through the getters rather than
 * from the task. Arguments are stored with case-insensitive keys and read through typed lookups
 * that fall back to defaults.
 */
package com.lanraria.fenbevio.jobs;

import app.files.PathUtils;

import bolts.Continuation;
import bolts.Task;

import com.lanraria.fenbevio.client.CommandException;
import com.lanraria.fenbevio.client.IClientCommandSender;
import com.lanraria.fenbevio.client.commands.ClientCommandException;
import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.diagnostic.LoggerFactory;
import com.lanraria.fenbevio.net.ServerErrorCodes;

import functional.Notifier1;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import validation.ArgumentChecks;

public abstract class ClientJobBase implements IClientJob {

    private final static ILogger Log = LoggerFactory.RemoteClient.Create("RemoteClient.Jobs");
    private final String name;
    private JobExecutionState state;
    private JobResult result;
    /**
     * Created lazily by GetStateChangedEvent; while it is null, SignalStateChange has no listeners
     * to notify and does nothing.
     */
    private Notifier1<IClientJob> stateChangedEvent;
    private Map<String, String> arguments;
    private int errorCode;
    private String errorMessage;
    private int progress = 0;
    /**
     * Protected so subclasses reach the command factory and sender directly; CheckForParameters
     * rejects a run while it is null.
     */
    protected IClientCommandSender Connection;
    private String senderAddress;
    private String jobIdx;

    protected ClientJobBase(String jobName) {

        this.name = jobName;
        // Starts as Success, so a run that ends without a fault and without a subclass calling
        // SetResult reports Success.
        result = JobResult.Success;
        state = JobExecutionState.NotRunning;
    }

    /**
     * The pattern has no zone, so Joda parses in its default time zone; text that does not match
     * the pattern makes Joda throw IllegalArgumentException.
     */
    protected static DateTime DateTimeFromString(String dt) {

        return DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(dt);
    }

    /**
     * The assign* helpers write fields directly and, unlike SetState, fire no state-changed event;
     * Command's continuations use them to record outcomes.
     */
    static void assignErrorCode(ClientJobBase obj, int code) {

        obj.errorCode = code;
    }

    static void assignErrorMessage(ClientJobBase obj, String message) {

        obj.errorMessage = message;
    }

    static void assignResult(ClientJobBase obj, JobResult result) {

        obj.result = result;
    }

    static void assignState(ClientJobBase obj, JobExecutionState state) {

        obj.state = state;
    }

    static ILogger getLog() {

        return Log;
    }

    /**
     * The default abort does nothing and yields FALSE; DirectoryInfoJob overrides it to cancel its
     * command.
     */
    protected Task<Boolean> AbortMethod() {

        return Task.forResult(Boolean.FALSE);
    }

    /**
     * The checks run in this order, so a job missing both reports the missing arguments. Either
     * failure is a JobException with IncompleteJobInfo, which Command's fault handler records
     * along with a Completed state.
     */
    protected void CheckForParameters() throws JobException {
        if(arguments == null) {
            throw new JobException(name, "Incomplete job information, Arguments missing.", 0, JobResult.IncompleteJobInfo);
        }
        if (GetConnection() == null) {
            throw new JobException(name, "Incomplete job information, Connection missing.", JobResult.IncompleteJobInfo);
        }
    }

    @Override
    public Task<Boolean> Command(final ISuspendNextJob suspender, final JobCommands ae_Command) {
        // Only the suspender is checked; a null command would throw NullPointerException at the
        // switch before any task is created.
        ArgumentChecks.checkNotNull(suspender, "suspender");

        Log.Debug("Execute command {0} for {1}", ae_Command, GetName());

        // An already-completed task starts the Run chain, so anything thrown by the state change,
        // the parameter check or RunMethod becomes a faulted task instead of escaping Command.
        Task<Boolean> choice = Task.forResult(Boolean.TRUE);
        Task<Boolean> toDoBase;
        switch (ae_Command) {
            case Run:
                toDoBase = choice.continueWithTask(new Continuation<Boolean, Task<Boolean>>()
                {
                    @Override
                    public Task<Boolean> then(Task<Boolean> voidTask) throws Exception
                    {
                        // The state is set without firing the event and before the parameter
                        // check, so a job rejected by CheckForParameters goes from Running
                        // straight to Completed.
                        assignState(ClientJobBase.this, JobExecutionState.Running);
                        CheckForParameters();
                        return RunMethod(suspender);
                    }
                });
                break;

            // Pause and Abort skip the parameter check and go straight to their hooks.
            case Pause:
                toDoBase = PauseMethod();
                break;

            case Abort:
                toDoBase = AbortMethod();
                break;
            // Any other command returns FALSE without touching the job's fields or passing through
            // the fault handler.
            default:
                return Task.forResult(Boolean.FALSE);
        }

        // The handler always yields TRUE for Run, Pause and Abort, fault or not. A successful or
        // cancelled task leaves the fields as RunMethod or the hooks set them, so success must be
        // read from GetResult, GetErrorCode and GetErrorMessage.
        return toDoBase.continueWith(new Continuation<Boolean, Boolean>()
        {
            @Override
            public Boolean then(Task<Boolean> task) throws Exception {
                if (task.isFaulted()) {
                    Throwable exception = task.getError();
                    if (exception instanceof JobException) {

                        JobException jobException = (JobException) task.getError();
                        // InvalidQuery failures are logged by message only; other JobExceptions
                        // are logged with their cause, or with themselves when there is none, as
                        // the throwable.
                        if (jobException.getResult() == JobResult.InvalidQuery) {
                            getLog().Debug("ClientJobException executing command \"{0}\" for job \"{1}\": {2}",
                                    ae_Command, GetName(), jobException.getMessage());
                        } else {
                            getLog().Debug(jobException.getCause() != null ? jobException.getCause() : jobException,
                                    "ClientJobException executing command \"{0}\" for job \"{1}\": {2}",
                                    ae_Command, GetName(), jobException.toString());
                        }

                        assignState(ClientJobBase.this, JobExecutionState.Completed);
                        // A JobException that carries no result is recorded as JobException; its
                        // own error code and message are copied as they are.
                        assignResult(ClientJobBase.this, jobException.getResult() != null ? jobException.getResult() : JobResult.JobException);
                        assignErrorCode(ClientJobBase.this, jobException.getErrorCode());
                        assignErrorMessage(ClientJobBase.this, jobException.getMessage());
                    } else {
                        getLog().Debug(
                                exception,
                                "Exception executing command '" + ae_Command.toString() + "' for job '"
                                        + GetName() + "': " + exception.getMessage()
                        );

                        assignState(ClientJobBase.this, JobExecutionState.Completed);

                        // Command failures are recorded as CommandFailed. A ClientCommandException
                        // supplies its own error code, any other CommandException gets the
                        // server's CommandExecutionException code, and the message comes from the
                        // cause when there is one.
                        if (exception instanceof CommandException) {
                            if (exception instanceof ClientCommandException) {

                                assignErrorCode(ClientJobBase.this, ((ClientCommandException) exception).ErrorCode);
                            } else {

                                assignErrorCode(ClientJobBase.this, ServerErrorCodes.CommandExecutionException.getValue());
                            }
                            assignResult(ClientJobBase.this, JobResult.CommandFailed);

                            assignErrorMessage(ClientJobBase.this, (exception.getCause() != null ? exception.getCause() : exception).getMessage());
                        } else {
                            assignResult(ClientJobBase.this, JobResult.JobException);
                            assignErrorMessage(ClientJobBase.this, "Job threw an exception: " + exception.getMessage());
                        }
                    }
                }
                return Boolean.TRUE;
            }
        });
    }

    /**
     * Trims the stored value and passes it through PathUtils.normalizePath. The default is
     * returned unchanged, and a missing map or an absent key both yield it.
     */
    protected String GetArgumentAsPathByName(String name, String defaultValue) {

        if (GetArguments() == null || !GetArguments().containsKey(name)) {

            return defaultValue;
        }
        return PathUtils.normalizePath(GetArguments().get(name).trim());
    }

    /**
     * Key lookup is case-insensitive because SetArguments stores a case-insensitive map. A null
     * map or an absent key gives the default; a present key returns its stored value as is.
     */
    public String GetArgumentByName(String name, String defaultValue) {

        if (GetArguments() == null || !GetArguments().containsKey(name)) {

            return defaultValue;
        }
        return GetArguments().get(name);
    }

    @Override
    public Map<String, String> GetArguments() {

        return this.arguments;
    }

    @Override
    public IClientCommandSender GetConnection() {

        return this.Connection;
    }

    @Override
    public int GetErrorCode() {

        return this.errorCode;
    }

    @Override
    public String GetErrorMessage() {

        return this.errorMessage;
    }

    @Override
    public String GetJobIdx() {

        return this.jobIdx;
    }

    @Override
    public String GetName() {

        return this.name;
    }

    @Override
    public int GetProgress() {

        return this.progress;
    }

    @Override
    public JobResult GetResult() {

        return this.result;
    }

    @Override
    public String GetSenderAddress() {

        return this.senderAddress;
    }

    @Override
    public JobExecutionState GetState() {

        return this.state;
    }

    /**
     * The notifier is created on first request, so listeners must subscribe through this getter
     * before SetState can reach them.
     */
    @Override
    public Notifier1<IClientJob> GetStateChangedEvent() {
        if (this.stateChangedEvent == null) {
            this.stateChangedEvent = new Notifier1<IClientJob>();
        }

        return this.stateChangedEvent;
    }

    /**
     * Same test as IsUserJob: the index is set and not empty.
     */
    public Boolean HasJobIdx() {

        return this.jobIdx != null && !Objects.equals(this.jobIdx, "");
    }

    @Override
    public boolean IsMaintenanceScreenRequired() {

        // The key matches case-insensitively, but the value must be exactly lowercase "true".
        // "True" gives false here, whereas the boolean GetArgumentByName parses it as true.
        return arguments != null && arguments.containsKey("MaintenanceScreenRequired") && arguments.get("MaintenanceScreenRequired").equals("true");
    }

    @Override
    public boolean IsUserJob() {

        return jobIdx != null && !jobIdx.isEmpty();
    }

    protected Task<Boolean> PauseMethod() {

        return Task.forResult(Boolean.FALSE);
    }

    /**
     * Called by Command after the job is marked Running and its parameters are checked. A thrown
     * JobException or CommandException, or a faulted returned task, is mapped onto the job's
     * result fields by Command.
     */
    protected abstract Task<Boolean> RunMethod(ISuspendNextJob suspender) throws JobException, CommandException;

    @Override
    public void SetArguments(Map<String, String> arguments) {

        // case-insensitive lookup of argument names
        Map<String, String> caseInsensitiveArguments = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // Entries are copied into a new map, so later changes to the caller's map are not seen.
        // Source keys differing only in case, such as "Path" and "path", collapse into one entry
        // holding the value put last. The map passed in must not be null, because putAll would
        // throw.
        caseInsensitiveArguments.putAll(arguments);
        this.arguments = caseInsensitiveArguments;
    }

    @Override
    public void SetConnection(IClientCommandSender connection) {

        this.Connection = connection;
    }

    public void SetErrorCode(int code) {

        this.errorCode = code;
    }

    public void SetErrorMessage(String message) {

        this.errorMessage = message;
    }

    @Override
    public void SetJobIdx(String jobIdx) {

        this.jobIdx = jobIdx;
    }

    /**
     * Values above 0xffff are capped: 70000 and Integer.MAX_VALUE both become 65535. Zero and
     * negative values are stored unchanged.
     */
    public void SetProgress(int value) {

        this.progress = (value > 0xffff) ? 0xffff : value;
    }

    public void SetResult(JobResult result) {

        this.result = result;
    }

    @Override
    public void SetSenderAddress(String senderAddress) {

        this.senderAddress = senderAddress;
    }

    public void SetState(JobExecutionState state) {

        this.state = state;
        // Unlike the assign* helpers, this notifies state-changed listeners after storing the new
        // state.
        this.SignalStateChange();
    }

    protected void SignalStateChange() {
        if (this.stateChangedEvent != null) {
            this.stateChangedEvent.fire(this);
        }
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any case, so a present key with another
     * value such as "yes" yields false, not the default.
     */
    public boolean GetArgumentByName(String name, boolean defaultValue) {
        if (GetArguments() == null || !GetArguments().containsKey(name)) {

            return defaultValue;
        }
        return Boolean.parseBoolean(GetArguments().get(name));
    }

    /**
     * The trim applies to the default as well as to a stored value; a null result stays null.
     */
    public String GetArgumentByName(String name, String defaultValue, boolean trim) {

        String str = GetArgumentByName(name, defaultValue);
        return (trim && str != null) ? str.trim() : str;
    }

    /**
     * Values that Long.parseLong rejects, such as " 5" with a space or "abc", fall back to the
     * default instead of throwing.
     */
    protected long GetArgumentByName(String name, long defaultValue) {

        if (GetArguments() == null || !GetArguments().containsKey(name)) {

            return defaultValue;
        }
        try {

            return Long.parseLong(GetArguments().get(name));
        } catch (NumberFormatException ex) {

            return defaultValue;
        }
    }
}
