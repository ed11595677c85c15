/*
 * Keeps a set of periodic device counters, stores each sample they produce in a local SQLite
 * database and serves the stored samples back. Counter definitions live in one table and samples
 * in another, linked by the definition's Idx. The constructor reloads saved definitions and starts
 * a counter for each. A counter is created on the supplied Handler, or inline at startup. A
 * two-thread scheduler then triggers it at its QueryInterval, and the read itself runs on the
 * application's executor, which stores the sample and fires SampleAdded. Most reads, writes and
 * list changes synchronize on mk_Counters, which is the shared lock for the counter list and the
 * database handles.
 */
package com.lanraria.fenbevio.performance;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Handler;

import threading.ManualResetEvent;

import com.lanraria.core.ExecutorProvider;
import com.lanraria.fenbevio.blackboard.Ref;
import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.diagnostic.ILoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Duration;

import functional.Notifier2;

public class PerformanceMonitor {

    /**
     * Opens the database file at version 1. onCreate builds both tables the first time the file is
     * opened, and onUpgrade leaves existing tables as they are.
     */
    public class DbOpenHelper extends SQLiteOpenHelper {
        public DbOpenHelper(Context context ) {
            super(context, "performence.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Create tables
            db.execSQL("CREATE TABLE " + ms_DefinitionTableName + " (Idx INTEGER PRIMARY KEY AUTOINCREMENT, CategoryName TEXT NOT NULL, CounterName TEXT NOT NULL, InstanceName TEXT, QueryInterval INTEGER NOT NULL)");
            // Idx is not a key in this table, so each counter owns many rows, one per stored
            // sample, linked to its definition by value.
            db.execSQL("CREATE TABLE " + ms_DataTableName + " (Idx INTEGER, TimeStamp bigint NOT NULL, Value FLOAT NOT NULL)");


        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
private final ILogger Log;

    private static final String ms_DefinitionTableName = "tblCounterDefinition";
    private static final String ms_DataTableName = "tblCounterData";

    // Counters that can be created; CreateCounter maps each entry to its implementation by index.
    private static final CounterDefinition[] supportedCounters = {
        new CounterDefinition(-1, "Battery", "Level"),
        new CounterDefinition(-1, "Power", "ChargeStatus"),
        new CounterDefinition(-1, "System", "Uptime"),
        new CounterDefinition(-1, "Network","RSSI", "WiFi"),
        new CounterDefinition(-1, "Network","Connected", "WiFi"),
        new CounterDefinition(-1, "Processor","% Processor Time", "_Total"),
        new CounterDefinition(-1, "Processor", "% Privileged Time", "_Total"),
        new CounterDefinition(-1, "Memory", "Available Bytes"),
        new CounterDefinition(-1, "Network Interface", "Bytes Sent/sec", "*"),
        new CounterDefinition(-1, "Network Interface", "Bytes Received/sec", "*"),
        new CounterDefinition(-1, "Network","RSSI", "Phone"),
        new CounterDefinition(-1, "Network","Connected", "Phone"),
        new CounterDefinition(-1, "Process", "% Processor Time", "LanraRia"),
        new CounterDefinition(-1, "Process", "Working Set", "LanraRia")
    };

    /**
     * Shared by every counter for its periodic trigger, and shut down in close.
     */
    private ScheduledThreadPoolExecutor scheduler;
    /**
     * Counters currently being sampled. The list also serves as the lock that most database calls
     * take, so list changes and those queries do not interleave across threads.
     */
    private final List<CounterBase> mk_Counters = new ArrayList<CounterBase>();
    /**
     * Only used after startup, to build counters on this handler's thread; see CreateCounter.
     */
    private Handler loopedHandler;

    /**
     * Both handles come from the same helper. All queries go through readableDb, and all inserts
     * and deletes go through writableDb.
     */
    private SQLiteDatabase writableDb;
    private SQLiteDatabase readableDb;

private Context context;
    /**
     * Opens or creates the database and starts the scheduler, then reloads stored definitions, so
     * saved counters begin sampling before the constructor returns. context must not be null.
     */
    public PerformanceMonitor(Context context, Handler handler, ILoggerFactory loggerFactory) {
        if(context == null) throw new IllegalArgumentException("context");

        Log = loggerFactory.Create("RemoteClient.PerformanceMonitor");

        DbOpenHelper dbOpenHelper = new DbOpenHelper(context);

        this.writableDb = dbOpenHelper.getWritableDatabase();
        this.readableDb = dbOpenHelper.getWritableDatabase();
        this.context = context;
        scheduler = new ScheduledThreadPoolExecutor(2);
        loopedHandler = handler;

        // Must come last, because loading needs the database, scheduler and context set above.
        LoadCounterDefinitions();
    }

    /**
     * Stores one sample row tagged with the counter's Idx, keeping the time as epoch milliseconds.
     */
    private void AddSample(long counterIdx, DateTime timeStamp, float value) {
        ContentValues dataValues = new ContentValues();
        dataValues.put("Idx", counterIdx);
        dataValues.put("TimeStamp", timeStamp.getMillis());
        dataValues.put("Value", value);

        // This runs on an executor thread, so it takes the list lock to avoid overlapping with
        // deletes, lookups or transactions made under the same lock.
        synchronized (mk_Counters) {
            writableDb.insert(ms_DataTableName, null, dataValues);
        }
    }

    /**
     * Builds a WHERE clause from the fields that differ from the all-default definition. Null text
     * fields and a QueryInterval of -1 are left out, so they match any value. Null or fully
     * default input gets no clause at all. Single quotes are doubled, and the text starts with a
     * space so it can follow a table name directly. Example: category Network, counter RSSI,
     * instance null and interval 5000 give " WHERE CategoryName = 'Network' AND CounterName =
     * 'RSSI' AND QueryInterval = 5000".
     */
    private String BuildWhereClause(CounterDefinition counterDefinition) {
        if(counterDefinition == null)
            return "";
        else if (counterDefinition.CategoryName == null && counterDefinition.CounterName == null &&
                counterDefinition.InstanceName == null && counterDefinition.QueryInterval.getMillis() == -1)
            return "";
        else {
            StringBuilder where = new StringBuilder();
            // Tracks whether a condition has been written yet, so AND goes only between
            // conditions.
            boolean first = true;
            where.append(" WHERE");
            if (counterDefinition.CategoryName != null) {
                first = false;
                where.append(" CategoryName = '");
                where.append(counterDefinition.CategoryName.replace("'", "''"));
                where.append('\'');
            }

            if (counterDefinition.CounterName != null) {
                if(!first)
                    where.append(" AND");
                else
                    first = false;

                where.append(" CounterName = '");
                where.append(counterDefinition.CounterName.replace("'", "''"));
                where.append('\'');
            }

            if (counterDefinition.InstanceName != null) {
                if(!first)
                    where.append(" AND");
                else
                    first = false;

                where.append(" InstanceName = '");
                where.append(counterDefinition.InstanceName.replace("'", "''"));
                where.append('\'');
            }

            // Only -1 means any interval; every other value, zero included, is filtered on.
            if (counterDefinition.QueryInterval.getMillis() != -1) {
                if(!first)
                    where.append(" AND");
                else
                    first = false;

                where.append(" QueryInterval = ");
                where.append(counterDefinition.QueryInterval.getMillis());
            }

            return where.toString();
        }

    }

    /**
     * Called from close before the scheduler shuts down. It takes no lock itself.
     */
    private void CloseCounters() {
        for (CounterBase counter : mk_Counters) {
            counter.close();
        }

        mk_Counters.clear();
    }

    /**
     * Creates the counter on the handler thread, or directly when called at startup.
     */
    private CounterBase CreateCounter(CounterDefinition counterDefinition, boolean isStartup) {

        // Holds the result so the anonymous Runnable, which can only capture effectively final
        // locals, can hand the new counter back to this method.
        class CounterWrapper {
            private CounterBase counter = null;

            public CounterBase getCounter() {
                return counter;
            }

            public void setCounter(CounterBase counter) {
                this.counter = counter;
            }
        }

        final CounterWrapper wrapper = new CounterWrapper();
        // Set in the runnable's finally block, so a waiting caller is released whether creation
        // succeeds, matches nothing or throws.
        final ManualResetEvent addCounterEvent = new ManualResetEvent(false);

        // Picks the implementation by testing the definition against supportedCounters in index
        // order, so the array entries and these branches must stay aligned. The first match wins.
        // When nothing matches, or the match is one of the two processor counters on Android O or
        // later, no counter is set and null comes back. A constructor exception is logged and also
        // leaves null.
        Runnable addCounterRunnable = new Runnable() {

               @Override
               public void run() {

                   try {
                       if(supportedCounters[0].Matches(counterDefinition)) wrapper.setCounter(new BatteryLevelCounter(context, counterDefinition));
                       else if(supportedCounters[1].Matches(counterDefinition)) wrapper.setCounter(new PowerStateCounter(context, counterDefinition));
                       else if(supportedCounters[2].Matches(counterDefinition)) wrapper.setCounter(new UptimeCounter(counterDefinition));
                       else if(supportedCounters[3].Matches(counterDefinition)) wrapper.setCounter(new WiFiRssiCounter(context, counterDefinition));
                       else if(supportedCounters[4].Matches(counterDefinition)) wrapper.setCounter(new WiFiConnectedCounter(context, counterDefinition));
                       else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O && supportedCounters[5].Matches(counterDefinition)) wrapper.setCounter(new TotalCpuTimeCounter(counterDefinition));
                       else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O && supportedCounters[6].Matches(counterDefinition)) wrapper.setCounter(new SystemCpuTimeCounter(counterDefinition));
                       else if(supportedCounters[7].Matches(counterDefinition)) wrapper.setCounter(new AvailableMemoryCounter(context, counterDefinition));
                       else if(supportedCounters[8].Matches(counterDefinition)) wrapper.setCounter(new NetworkTxCounter(counterDefinition));
                       else if(supportedCounters[9].Matches(counterDefinition)) wrapper.setCounter(new NetworkRxCounter(counterDefinition));
                       else if(supportedCounters[10].Matches(counterDefinition)) wrapper.setCounter(new TelephonyRssiCounter(context, counterDefinition));
                       else if(supportedCounters[11].Matches(counterDefinition)) wrapper.setCounter(new TelephonyConnectedCounter(context, counterDefinition));
                       else if(supportedCounters[12].Matches(counterDefinition)) wrapper.setCounter(new ProcessCpuTimeCounter(counterDefinition));
                       else if(supportedCounters[13].Matches(counterDefinition)) wrapper.setCounter(new ProcessMemoryUsageCounter(context, counterDefinition));
                   }
                   catch (Exception ex) {
                    Log.Warn(ex, "Failed to create a PERFORMANCE counter: " + counterDefinition.toString() + ". Exception: " + ex.getMessage());
                   }finally {
                       addCounterEvent.set();
                   }
               }
        };

        // At startup the caller is the constructor, so the counter is built inline on that thread.
        if(isStartup) {
            addCounterRunnable.run();
        }
        else {
            // post returns false when the message cannot be queued, for example while the
            // handler's looper is quitting; the counter is then treated as not created.
            boolean result = loopedHandler.post(addCounterRunnable);
            if (!result) return null;

            try {
                // Blocks the caller, which in InternalAddCounter holds the list lock, until the
                // handler thread signals or the 10000 wait limit passes. Whatever the wrapper
                // holds at that moment, possibly null, is returned.
                addCounterEvent.waitOne(10000);
            }catch (InterruptedException ex) {
                // interrupted while waiting; return whatever has been created so far
            }
        }

        // grab the generated content
        return wrapper.getCounter();
    }

    /**
     * Returns the definition unchanged in a one-element array. Callers loop over the result as
     * though one definition could expand to several.
     */
    private static CounterDefinition[] ExpandCounterDefinition(CounterDefinition counterDefinition) {
        return new CounterDefinition[] { counterDefinition };
    }

    /**
     * Reads every stored sample of one counter, oldest first, into a CounterData. Idx must be a
     * positive database key, so -1 templates and unsaved definitions are rejected with
     * IllegalArgumentException rather than yielding an empty result.
     */
    private CounterData GetCounterDataInternal(CounterDefinition counterDefinition)
    {
        if(counterDefinition == null) {
            throw new IllegalArgumentException("counter is null");
        }

        if(counterDefinition.Idx <= 0) {
            throw new IllegalArgumentException("counter idx is not defined");
        }

        List<CounterSample> data = new ArrayList<CounterSample>();

        // Idx is a long formatted with %d, so it enters the query as a number and needs no
        // quoting.
        String queryString = String.format("SELECT TimeStamp, Value FROM %s WHERE Idx = %d ORDER BY TimeStamp ASC", ms_DataTableName, counterDefinition.Idx);

        synchronized (mk_Counters) {
            Cursor result = readableDb.rawQuery(queryString, null);

            try {
                while (result.moveToNext()) {
                    // TimeStamp was written as epoch milliseconds by AddSample, so it converts
                    // straight back to a DateTime.
                    DateTime timeStamp = new DateTime(result.getLong(0));
                    float value = result.getFloat(1);
                    data.add(new CounterSample(timeStamp, value));
                }
            } finally {
                result.close();
            }
        }

        CounterSample[] dataArray = new CounterSample[data.size()];
        data.toArray(dataArray);

        return new CounterData(counterDefinition, dataArray);
    }

    /**
     * Creates a counter for a definition that already has its database Idx, schedules it and adds
     * it to the list. Returns false, with nothing scheduled, when no counter could be created.
     * QueryInterval must be positive, because scheduleAtFixedRate rejects a period of zero or
     * less.
     */
    private boolean InternalAddCounter(final CounterDefinition counterDefinition, boolean startup)
    {
        synchronized (mk_Counters) {
            final CounterBase counter = CreateCounter(counterDefinition, startup);
            if (counter == null) return false;

            // the scheduler only triggers; the sample is taken on the application's executor
            counter.setEvent( new Runnable() {
                    @Override
                    public void run() {
                        // The Application object must implement ExecutorProvider. Otherwise the
                        // cast throws ClassCastException on the scheduler thread, and a periodic
                        // task that throws gets no further runs.
                        ExecutorProvider provider = (ExecutorProvider) context.getApplicationContext();

                        provider.getExecutorService().submit(new Runnable() {
                            @Override
                            public void run() {
                                QueryEventHandler(counter);
                            }
                        });
                    } });

            // An initial delay of 0 takes the first sample at once, and later ticks come every
            // QueryInterval milliseconds; for example, 60000 gives one sample per minute. The
            // returned future is kept on the counter so InternalRemoveCounter can cancel it.
            counter.schedule = scheduler.scheduleAtFixedRate(
                    counter.getEvent(),
                    0,
                    counter.counterDefinition.QueryInterval.getMillis(),
                    TimeUnit.MILLISECONDS
            );

            counter.tryInitialize();
            mk_Counters.add(counter);

            return true;
        }
    }

    /**
     * cancel(false) stops future ticks but lets a tick that is already running finish. The counter
     * is then dropped from the list and closed.
     */
    private void InternalRemoveCounter(CounterBase counter) {
        synchronized (mk_Counters) {

            counter.schedule.cancel(false);

            mk_Counters.remove(counter);
            counter.close();
        }
    }

    /**
     * Rebuilds the in-memory counters from every stored definition. Each counter keeps its stored
     * Idx, so new samples join its earlier data. A row whose definition is already monitored is
     * skipped, so duplicate rows yield one counter. A row whose counter cannot be created has its
     * samples deleted and its definition removed, so later starts do not load it again.
     */
    private void LoadCounterDefinitions() {
        synchronized (mk_Counters) {
            Cursor result = readableDb.rawQuery("SELECT Idx, CategoryName, CounterName, InstanceName, QueryInterval FROM " + ms_DefinitionTableName, null);
            try
            {
                // moveToFirst returns false on an empty table, so nothing is loaded.
                if (result.moveToFirst())
                {
                    do {
                        long idx = result.getLong(0);
                        String categoryName = result.getString(1);
                        String counterName = result.getString(2);
                        String instanceName = result.getString(3);
                        // QueryInterval is stored in milliseconds.
                        Duration queryInterval = new Duration(result.getLong(4));
                        CounterDefinition counterDefinition = new CounterDefinition(idx, categoryName, counterName, instanceName, queryInterval);


                        if (ContainsCounter(counterDefinition))
                        {
                            Log.Info("Skip PERF Counter: " + counterDefinition.toString());
                        }
                        else {
                            if(!InternalAddCounter(counterDefinition, true)) {
                                writableDb.delete(ms_DataTableName, "Idx = ?", new String[] { String.valueOf(idx) });
                                RemoveCounter(counterDefinition);
                                // In a do-while loop, continue jumps to the while condition, so
                                // the loop moves on to the next row.
                                continue;
                            }
                            Log.Info("Loaded PERF Counter: " + counterDefinition.toString());
                        }
                    } while (result.moveToNext());
                }
            }
            finally
            {
                 result.close();
             }
        }
    }

    /**
     * Runs on the application's executor once per tick. It reads one value, stamps it with the
     * current time, stores it and then notifies SampleAdded. A read failure is only traced and
     * that tick is dropped. A storage failure is logged as a warning, and listeners are not told,
     * because the fire call follows the insert in the same try block.
     */
    private void QueryEventHandler(CounterBase counterEventArg) {
        float value;
        try {
            value = counterEventArg.nextValue();
        } catch (Throwable ex)
        {
            Log.Trace("Exception retrieving performance counter sample from counter " + counterEventArg.counterDefinition.CategoryName + "." + counterEventArg.counterDefinition.CounterName + "." + counterEventArg.counterDefinition.InstanceName + ". Exception message: " + ex.getMessage(), new Object[] { ex });
            return;
        }

        try
        {
            DateTime timeStamp = new DateTime();
            AddSample(counterEventArg.counterDefinition.Idx, timeStamp, value);
            SampleAdded.fire(counterEventArg.counterDefinition, new CounterSample(timeStamp, value));
        }
        catch (Throwable ex)
        {
            Log.Warn( "Exception storing performance counter " + counterEventArg.counterDefinition.CategoryName + "." + counterEventArg.counterDefinition.CounterName + "." + counterEventArg.counterDefinition.InstanceName + ". Exception message: " + ex.getMessage(), new Object[] { ex });
        }
    }

    /**
     * True when any entry of supportedCounters matches. The Android version check in CreateCounter
     * is not applied here, so the two processor counters pass on every version.
     */
    private boolean SupportedCounter(final CounterDefinition counterDefinition) {
        for(CounterDefinition supportedCounter : supportedCounters) {
            if(supportedCounter.Matches(counterDefinition)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Finds the database Idx of a definition by its field values, using BuildWhereClause.
     * CategoryName, CounterName and an interval of at least 1 ms are required. A null InstanceName
     * is left out of the filter and so matches any instance. If several rows match, the first row
     * returned is used; if none does, result is set to 0 and false is returned.
     */
    private boolean TryGetIdx(CounterDefinition counterDefinition, Ref<Long> result) {
        if (counterDefinition.CategoryName == null || counterDefinition.CounterName == null || counterDefinition.QueryInterval.getMillis() < 1)
        throw new IllegalArgumentException("Cannot get idx for incomplete counter definition.");

        // Look up the counter in the database
        // We are sending only those parameters that are different from default in SQL query
        String sqlWhere = BuildWhereClause(counterDefinition);

        String queryString = "SELECT Idx FROM " + ms_DefinitionTableName + sqlWhere;

        synchronized (mk_Counters) {
            Cursor qResult = readableDb.rawQuery(queryString, null);
            try {
                if (qResult.moveToFirst()) {
                    result.set(qResult.getLong(0));
                    return true;
                }
                result.set((long) 0);
            } finally {
                qResult.close();
            }

            return false;
        }
    }

    /**
     * Stores a new definition, reads back the Idx the database assigned, and starts a counter with
     * that Idx. It throws when CounterDefinition.isNullOrEmpty rejects the definition or an
     * identical one is already monitored. An unsupported definition is only logged, and nothing is
     * stored. If the counter cannot be created, the stored row stays; the next startup tries it
     * again, and LoadCounterDefinitions deletes it if creation fails again.
     */
    public  void AddCounter(CounterDefinition counterDefinition)
    {
        if(CounterDefinition.isNullOrEmpty(counterDefinition)) {
            throw new IllegalArgumentException("Cannot add counter with incomplete definition.");
        }

        CounterDefinition[] expandedDefinitions = ExpandCounterDefinition(counterDefinition);

        synchronized (mk_Counters)
        {
            for(CounterDefinition definition : expandedDefinitions) {

                if (ContainsCounter(definition))
                    throw new IllegalArgumentException("Exactly same counter definition already monitored.");

                // Do not add this counter to the configuration if not supported
                if (!SupportedCounter(definition)) {
                    Log.Debug( "Counter " + definition.toString() + "not supported");
                    return;
                }

                // 1. Add new counter to DB
                ContentValues definitionValues = new ContentValues();
                definitionValues.put("CategoryName", definition.CategoryName);
                definitionValues.put("CounterName", definition.CounterName);
                definitionValues.put("InstanceName", definition.InstanceName);
                definitionValues.put("QueryInterval", definition.QueryInterval.getMillis());

                // Idx autoincrements, and the value returned by insert is not used, so the key is
                // looked up below.
                writableDb.insert(ms_DefinitionTableName, null, definitionValues);

                Log.Info("Added PERFORMANCE Counter into DB: " + definition.toString());

                // 2. Obtain the idx of new counter
                Ref<Long> idxRef = new Ref<Long>();
                // TryGetIdx matches on the fields just written to find the new row.
                if (!TryGetIdx(definition, idxRef))
                    throw new InternalError("Could not find idx of the just inserted counter.");

                // 3. Add definition of new counter to monitored counter
                CounterDefinition idxCounterDefinition = new CounterDefinition(idxRef.get(), definition.CategoryName, definition.CounterName, definition.InstanceName, definition.QueryInterval);
                // false means the counter is built on the handler thread and this call waits for
                // it.
                if(InternalAddCounter(idxCounterDefinition, false))
                    Log.Info("Added PERFORMANCE Counter: " + idxCounterDefinition.toString());
                else
                    Log.Info("Could not add PERFORMANCE Counter: " + idxCounterDefinition.toString());
            }
        }
    }

    /**
     * With no definition and time 0 the delete has no filter, so every stored sample is removed
     * while definitions and running counters stay.
     */
    public void ClearCounterData()
    {
        ClearCounterData(null, new DateTime(0));
    }

    /**
     * Checks only the in-memory counters, not the database. An InstanceName of * is first replaced
     * by null, with Idx -1, before matching.
     */
    public boolean ContainsCounter(CounterDefinition counterDefinition) {
        if(Objects.equals(counterDefinition.InstanceName, "*")) {
            counterDefinition = new CounterDefinition(-1, counterDefinition.CategoryName, counterDefinition.CounterName, null, counterDefinition.QueryInterval);
        }

        synchronized (mk_Counters) {
            for (CounterBase counter : mk_Counters) {
                   if(counter.counterDefinition.Matches(counterDefinition)) return true;
            }
        }
        return false;
   }

    public CounterData[] GetCounterData()
    {
        return GetCounterData(null);
    }

    /**
     * Deletes the matching samples and definition rows and stops the matching in-memory counters,
     * all under one database transaction. Null fields widen the match. For example, only
     * CategoryName Network with interval -1 deletes every stored Network definition row. An
     * InstanceName of * is turned into null in the same way.
     */
    public void RemoveCounter(CounterDefinition counterDefinition)
    {
        if(counterDefinition.CategoryName == null)
            throw new IllegalArgumentException("At least CategoryName has to be defined when removing counters.");

        if(Objects.equals(counterDefinition.InstanceName, "*")) {
            counterDefinition = new CounterDefinition(-1, counterDefinition.CategoryName, counterDefinition.CounterName, null, counterDefinition.QueryInterval);
        }

        synchronized (mk_Counters) {
            // ClearCounterData runs inside this transaction, so if a later step throws, its sample
            // deletions roll back together with the definition delete.
            writableDb.beginTransaction();
            try {
                ClearCounterData(counterDefinition);
                String sqlWhere = BuildWhereClause(counterDefinition);
                writableDb.execSQL("DELETE FROM " + ms_DefinitionTableName + sqlWhere);

                // Find the counter in monitored counters
                List<CounterBase> toRemove = new ArrayList<CounterBase>();
                // Matches are collected first and removed afterwards, because removing from an
                // ArrayList while iterating it throws ConcurrentModificationException.
                for (CounterBase counter : mk_Counters) {
                    if (counter.counterDefinition.Matches(counterDefinition))
                        // Prune this counter
                        toRemove.add(counter);
                }

                // advise closing and remove counters
                for (CounterBase counterToRemove : toRemove) InternalRemoveCounter(counterToRemove);
                writableDb.setTransactionSuccessful();
            } finally {
                writableDb.endTransaction();
            }
        }
        Log.Info("Removed PERF Counter: " + counterDefinition.toString());
    }

    /**
     * Stops sampling and releases the database. shutdown lets a running tick finish, and under the
     * executor's default policy no further periodic tick starts. writableDb is closed at the end,
     * so the monitor cannot be used afterwards.
     */
    public void close() {
        // dispose all the counters
        CloseCounters();
        scheduler.shutdown();

        // without a registered guid the stored counters are wiped out
        if(!context.getSharedPreferences("FenbeVio", Context.MODE_PRIVATE).contains("guid")) {
            writableDb.delete(ms_DataTableName, null, null);
            writableDb.delete(ms_DefinitionTableName, null, null);
        }
        writableDb.close();
    }

    /**
     * Makes the monitored set equal the complete definitions in the list. A definition missing any
     * field, or with an interval under 1 ms, has no effect. Monitored counters whose definition
     * does not equal a listed one are removed, then listed ones not yet monitored are added.
     * Example: monitoring A and B with a list of B and C removes A, keeps B and adds C.
     */
    public void setCounters(List<CounterDefinition> counterDefinitions) {

        // complete definitions are expanded, incomplete ones are collected separately
        List<CounterDefinition> incompleteDefinitions = new ArrayList<CounterDefinition>();
        List<CounterDefinition> toAdd = new ArrayList<CounterDefinition>();

        for(CounterDefinition counterDefinition : counterDefinitions) {
            if(counterDefinition.CategoryName == null ||
                    counterDefinition.CounterName == null ||
                    counterDefinition.InstanceName == null ||
                    counterDefinition.QueryInterval.getMillis() < 1) {
                incompleteDefinitions.add(counterDefinition);
            } else {
                Collections.addAll(toAdd, ExpandCounterDefinition(counterDefinition));
            }
        }

        // 1. Remove counters (from m_counters and from DB)
        List<CounterBase> toRemove = new ArrayList<CounterBase>();
        // The lock is held throughout. RemoveCounter and AddCounter take it again, which Java's
        // reentrant monitors allow on the same thread.
        synchronized (mk_Counters) {

            // decide which counters to delete
            for (CounterBase o : mk_Counters) {
                boolean shouldKeep = false;
                for(CounterDefinition addedDefinition : toAdd) {
                    // Keeping uses exact equality, while the add step below uses ContainsCounter,
                    // which goes through Matches.
                    if(o.counterDefinition.equals(addedDefinition)) {
                        shouldKeep = true;
                        break;
                    }
                }

                if(!shouldKeep) toRemove.add(o);
            }

            // delete the counters
            for (CounterBase o : toRemove) {
                RemoveCounter(o.counterDefinition);
            }

            // 2. Add counters does not in counter list
            for (CounterDefinition counterDefinition : toAdd) {
                if (!ContainsCounter(counterDefinition)) {
                    try {
                        AddCounter(counterDefinition);
                    } catch (Exception ex) {
                        Log.Warn(ex,
                                "Adding counter " + counterDefinition.CategoryName + "." + counterDefinition.CounterName + "." + counterDefinition.InstanceName + " failed with exception: " + ex.getMessage());
                        // Clears any definition row or counter the failed add left behind, so one
                        // bad entry does not stop the rest of the list.
                        try {
                            RemoveCounter(counterDefinition);
                        } catch (Throwable ex2) {
                            Log.Warn(ex2, "Failed to remove a counter " + counterDefinition.toString() + " with exception: " + ex2.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes samples of all counters whose timestamp is at or before olderThan.
     */
    public void ClearCounterData(DateTime olderThan)
    {
        ClearCounterData(null, olderThan);
    }

    /**
     * Collects stored samples for every monitored counter that matches the definition. A null
     * definition asks for all counters through an all-default definition with Idx -1 and interval
     * -1. Only counters in the list are searched, so samples of definitions that are not monitored
     * are not returned.
     */
    public CounterData[] GetCounterData(CounterDefinition counterDefinition)
    {
        // For null counters, return all counters
        if (counterDefinition == null) counterDefinition = new CounterDefinition(-1, null, null, null, new Duration(-1));

        if(Objects.equals(counterDefinition.InstanceName, "*")) {
            counterDefinition = new CounterDefinition(-1, counterDefinition.CategoryName, counterDefinition.CounterName, null, counterDefinition.QueryInterval);
        }

        List<CounterData> ret = new ArrayList<CounterData>();

        synchronized (mk_Counters) {

            for (CounterBase counter : mk_Counters) {
                // Get the available data from the list of counters
                if (counter.counterDefinition.Matches(counterDefinition)) {
                    // The counter's own definition is passed, because it carries the positive Idx
                    // that GetCounterDataInternal requires.
                    CounterData cData = GetCounterDataInternal(counter.counterDefinition);
                    ret.add(cData);
                }
            }
        }
        CounterData[] arrayRet = new CounterData[ret.size()];
        ret.toArray(arrayRet);
            return arrayRet;
    }

    public void ClearCounterData(CounterDefinition counterDefinition)
    {
        ClearCounterData(counterDefinition, new DateTime(0));
    }

    /**
     * Deletes sample rows using a raw WHERE text. A null or all-default definition gives 1 = 1;
     * otherwise the text is Idx IN over the matching in-memory counters. A positive olderThan adds
     * a time limit. Example: matching counters with Idx 3 and 7 and olderThan at 5000 ms give Idx
     * IN (3, 7) AND timestamp <= 5000. olderThan must not be null.
     */
    public void ClearCounterData(CounterDefinition counterDefinition, DateTime olderThan)
    {
        StringBuilder sqlWhereExt = new StringBuilder();
        if (counterDefinition == null || (counterDefinition.CategoryName == null && counterDefinition.CounterName == null &&
                counterDefinition.InstanceName == null && counterDefinition.QueryInterval.getMillis() == -1)) {
            sqlWhereExt.append("1 = 1");
        }
        else {
            // the code treats * as a real instance and not a wildcard
            if(Objects.equals(counterDefinition.InstanceName, "*")) {
                counterDefinition = new CounterDefinition(-1, counterDefinition.CategoryName, counterDefinition.CounterName, null, counterDefinition.QueryInterval);
            }

            // Find list of indexes that we need to delete
            List<Long> idxList = new ArrayList<Long>();
            synchronized (mk_Counters) {
                for (CounterBase counter : mk_Counters) {
                    if (counter.counterDefinition.Matches(counterDefinition)) {
                        idxList.add(counter.counterDefinition.Idx);
                    }
                }
            }
            // If no counters found that matches given data, just ignore request
            if (idxList.size() < 1) return;

            // merge the indexes into the SQL query
            sqlWhereExt.append("Idx IN (");
            boolean first = true;
            for(long idx : idxList) {
                if(first) {
                    sqlWhereExt.append(idx);
                    first = false;
                }
                else {
                    sqlWhereExt.append(", ");
                    sqlWhereExt.append(idx);
                }
            }

            sqlWhereExt.append(")");
        }

        // Now create the final where clause and execute the delete action
        if(olderThan.getMillis() > 0) {
            sqlWhereExt.append(" AND timestamp <= ");
            sqlWhereExt.append(olderThan.getMillis());
        }
        synchronized (mk_Counters) {
            writableDb.delete(ms_DataTableName, sqlWhereExt.toString(), null);
        }
    }

    /**
     * Fired on the executor thread after each sample is stored, with the counter's definition and
     * the new sample.
     */
    public final Notifier2<CounterDefinition,CounterSample> SampleAdded = new Notifier2<CounterDefinition, CounterSample>();

}
