package com.lanraria.fenbevio;

import strings.StringUtils;

import com.google.common.eventbus.Subscribe;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanraria.configuration.Configurations;
import com.lanraria.configuration.data.Settings;
import com.lanraria.fenbevio.blackboard.Ref;
import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.diagnostic.ILoggerFactory;
import com.lanraria.util.Log;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.joda.time.DateTime;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import validation.ArgumentChecks;

import functional.Notifier1;

/**
 * Stores log messages in SQLite, drops those matched by the configured filters, caps the row count
 * and fires MessageWritten for each stored message.
 */
public class RemoteLogHandler {

    private final int MaxMessageCount = 500000;
    private final SQLiteDatabase writableDb;
    private final SQLiteDatabase readableDb;
    private final AtomicInteger messageCount = new AtomicInteger();
    /**
     * The counter itself serves as the lock object.
     */
    private final Object syncRoot = messageCount;
    private final Log srLogger;
    private final ILogger Log;
    private volatile ArrayList<LogMessageCondition> filters;
    private final Context context;

    public final Notifier1<LogMessage> MessageWritten = new Notifier1<LogMessage>();

    public RemoteLogHandler(ILoggerFactory factory, Context context, Configurations configurations, Log srLogger) {
        this.context = context;

        ArgumentChecks.checkNotNull(srLogger, "srLogger");
        this.srLogger = srLogger;

        this.Log = factory.Create("RemoteClient.LogMessageHandler");

        LogDbOpenHelper openHelper = new LogDbOpenHelper(context);
        writableDb = openHelper.getWritableDatabase();
        readableDb = openHelper.getReadableDatabase();

        // Seeds the counter from the rows already stored, so the cap also applies across restarts.
        RecalculateMessageCount();

        // Filters arrive asynchronously; until then no message is filtered.
        readConfigurationAndSetFilters(configurations);
    }

    /**
     * Returns null, not an empty map, when a message has no parameters.
     */
    private Map<String, String> ReadParameters(long logId) {
        Map<String, String> result = new HashMap<>();
        Cursor cursor = readableDb.query("param", new String[]{"key", "value"}, "logid = ?", new String[]{Long.toString(logId)}, null, null, null);
        try {
            if (cursor.moveToFirst())
                do {
                    result.put(cursor.getString(0), cursor.getString(1));
                } while (cursor.moveToNext());

        } finally {
            cursor.close();
        }
        if (result.size() == 0)
            result = null;
        return result;
    }

    private void RecalculateMessageCount() {
        synchronized (syncRoot) {
            Cursor cursor = readableDb.rawQuery("SELECT COUNT(*) FROM log", null);
            try {
                cursor.moveToFirst();
                messageCount.set(cursor.getInt(0));
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Deletes the count oldest rows as one logid range. For count 1000, the bounds are the ids at
     * offsets 0 and 999. With fewer rows than count, the upper bound is -1 and nothing is deleted.
     */
    private int deleteOldMessages(int count) {
        long first = -1;
        long last = -1;
        Ref<DateTime> startTime = new Ref<DateTime>();
        Ref<DateTime> endTime = new Ref<DateTime>();
        synchronized (syncRoot) {
            first = getMessageInfo(0, startTime);
            last = getMessageInfo(count - 1, endTime);
        }

        int deleted = deleteMessages(first, last);
        if (deleted > 0) {
            // Both times are set here, because a positive result needs both bounds to have been
            // found.
            srLogger.error(
                    "RemoteClient",
                    6000,
                    "Overflow in LogManager, deleted "
                            + deleted
                            + " messages from the time between "
                            + startTime.get().toString()
                            + " and "
                            + endTime.get().toString() + ".");
        }

        return deleted;
    }

    private long getMessageInfo(int offset, Ref<DateTime> dateTime) {
        // The offset is zero-based in logid order. Returns -1 and leaves dateTime untouched when
        // no row exists at that offset.
        Cursor cursor = readableDb.rawQuery("SELECT logid, time FROM log ORDER BY logid ASC LIMIT 1 OFFSET ?", new String[]{Integer.valueOf(offset).toString()});
        try {
            if (!cursor.moveToFirst())
                return -1;
            dateTime.set(new DateTime(cursor.getLong(1)));
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    private void readConfigurationAndSetFilters(Configurations configurations) {
        configurations.getSettings(new Configurations.ConfigurationListener() {
            @Override
            public void onError(Exception ex) {
                Log.Warn(ex, "Failed to read configuration. Exception: " + ex.getMessage());
            }

            @Override
            public void onLoaded(Settings value) {
                // Each Message element can set Type, Text, Facility and Level; any attribute left
                // out is not compared.
                String xml = value.getRemoteMonitoring().getDisabledLogMessages();

                // An empty setting clears all filters.
                ArrayList<LogMessageCondition> newFilters = null;
                if (StringUtils.isNotEmpty(xml)) {
                    newFilters = new ArrayList<>();
                    Document doc;
                    try {
                        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                        try {
                            // Rejects DOCTYPE declarations where the parser supports the feature;
                            // otherwise parsing goes on without it.
                            builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                        } catch (ParserConfigurationException ignored) {
                        }
                        doc = builderFactory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
                        NodeList messages = doc.getElementsByTagName("Message");
                        for (int i = 0; i < messages.getLength(); i++)
                            try {
                                Element element = (Element) messages.item(i);
                                String type = element.getAttribute("Type");
                                String text = element.getAttribute("Text");
                                String facility = element.getAttribute("Facility");
                                String level = element.getAttribute("Level");

                                LogMessageCondition condition = new LogMessageCondition();
                                if (StringUtils.isNotEmpty(type))
                                    condition.setType(Short.parseShort(type));
                                if (StringUtils.isNotEmpty(text))
                                    condition.setText(text);
                                if (StringUtils.isNotEmpty(facility))
                                    condition.setFacility(facility);
                                if (StringUtils.isNotEmpty(level))
                                    LogMessageCondition.applyLevel(condition, Byte.parseByte(level));

                                newFilters.add(condition);
                            } catch (Exception e) {
                                Log.Info(e, "Failed to read log message filter " + (i + 1) + ".");
                            }
                    } catch (Exception e1) {
                        Log.Warn(e1, "Failed to read log message filters. Exception: " + e1.getMessage());
                    }

                }
                filters = newFilters;
            }
        });
    }

    public void Add(DateTime time, int type, String facility, int level, String text, Map<String, String> properties) {
        Log.Trace(String.format("Added server log message: %s", text));

        try {
            // A message matched by any filter is neither stored nor fired.
            ArrayList<LogMessageCondition> currentFilters = filters;
            if (currentFilters != null) {
                for (int i = 0; i < currentFilters.size(); i++)
                    if (currentFilters.get(i).IsMatched(type, facility, level, text))
                        return;
            }

            // The log row and its parameters are committed together.
            writableDb.beginTransaction();

            try {
                ContentValues values = new ContentValues();
                values.put("type", type);
                values.put("level", level);
                values.put("text", text);
                values.put("facility", facility);
                values.put("time", time.getMillis());

                long logId = writableDb.insert("log", null, values);
                // insert returns -1 on failure. The transaction is then not marked successful, so
                // nothing is committed.
                if (logId != -1) {
                    if (properties != null) {
                        for (Map.Entry<String, String> param : properties.entrySet()) {
                            ContentValues paramValues = new ContentValues();
                            paramValues.put("logid", logId);
                            paramValues.put("key", param.getKey());
                            paramValues.put("value", param.getValue());
                            writableDb.insert("param", null, paramValues);
                        }
                    }

                    writableDb.setTransactionSuccessful();
                    // The counter and the event follow only a successful insert. The event fires
                    // before endTransaction.
                    messageCount.addAndGet(1);
                    LogMessage message = new LogMessage();
                    message.facility = facility;
                    message.level = level;
                    message.parameters = properties;
                    message.text = text;
                    message.time = time;
                    message.type = type;

                    MessageWritten.fire(message);
                }
            } finally {
                writableDb.endTransaction();
            }

            // At 500,001 rows this deletes max(1000, 2) = 1000 of the oldest rows.
            limitMessagesTo(MaxMessageCount, 1000);
        } catch (Exception e) {
            Log.Warn(e, "Failed to add log message. Exception: " + e.getMessage());
        }
    }

    /**
     * Without a stored "guid" preference, all log rows are deleted on close.
     */
    public void close() {
        SharedPreferences prefs = context.getSharedPreferences("FenbeVio", Context.MODE_PRIVATE);
        if (!prefs.contains("guid"))
            writableDb.delete("log", null, null);
        if (readableDb != writableDb)
            readableDb.close();
        writableDb.close();
    }

    /**
     * The logid range is inclusive. A bound of -1 deletes nothing and returns 0. On failure it
     * returns -1 and the counter is left unchanged.
     */
    public int deleteMessages(long first, long last) {
        if (first == -1 || last == -1)
            return 0;

        int result = -1;
        writableDb.beginTransaction();
        try {
            result = writableDb.delete("log", "logid BETWEEN ? AND ?", new String[]{Long.toString(first), Long.toString(last)});

            Log.Debug("deleted " + result + " log rows");
            writableDb.setTransactionSuccessful();
        } catch (Exception e) {
            Log.Error(e, "Failed to delete old log rows: " + e.getMessage());
        } finally {
            writableDb.endTransaction();
        }

        if (result > 0)
            messageCount.addAndGet(-result);

        return result;
    }

    /**
     * Reads at most 3 * maxCount rows from the oldest; for example, maxCount 100 reads up to 300.
     * lastId is the last row examined, including rows rejected by the condition, so a caller can
     * delete through it.
     */
    public List<LogMessage> getMessages(int maxCount, Predicate condition, Ref<Long> firstId, Ref<Long> lastId) {
        if (maxCount <= 0)
            throw new IllegalArgumentException("limit must be > than 0");

        // Reads more rows than requested so that filtered-out messages can be skipped
        Cursor cursor = readableDb.query(
                "log",
                new String[]{"logid", "type", "level", "text", "facility", "time"},
                null,
                null,
                null,
                null,
                "logid ASC",
                Integer.toString(maxCount * 3));

        List<LogMessage> result = new ArrayList<LogMessage>(maxCount);
        long logId;
        // Both ids stay -1 when the table is empty.
        lastId.set(Long.valueOf(-1));
        firstId.set(Long.valueOf(-1));

        try {
            if (cursor.moveToFirst()) {
                do {
                    logId = cursor.getLong(0);
                    if (firstId.get().longValue() == -1)
                        firstId.set(Long.valueOf(logId));

                    LogMessage msg = new LogMessage();
                    msg.type = cursor.getInt(1);
                    msg.level = cursor.getInt(2);
                    msg.text = cursor.getString(3);
                    msg.facility = cursor.getString(4);
                    msg.time = new DateTime(cursor.getLong(5));
                    msg.parameters = ReadParameters(logId);

                    if (condition == null || condition.call(msg)) {
                        result.add(msg);
                        if (result.size() == maxCount)
                            break;
                    }
                } while (cursor.moveToNext());

                // When the result fills up, this is the id of the row that filled it.
                lastId.set(Long.valueOf(logId));
            }
        } finally {
            cursor.close();
        }

        return result;
    }

    /**
     * Deletes max(minCount, count - maxCount + 1) rows, leaving at most maxCount - 1.
     */
    public void limitMessagesTo(int maxCount, int minCount) {
        try {
            int count = messageCount.get();
            if (count > maxCount)
                deleteOldMessages(Math.max(minCount, count - maxCount + 1));
        } catch (Throwable ignored) {
        }
    }

    @Subscribe
    public void onLogEvent(Log.LogEvent le) {
        // Every logged event goes through Add, so filters and the cap apply to it.
        Add(new DateTime(le.getTimestamp()), le.getType(), le.getTag(), le.getPriority(), le.getMessage(), le.getProperties());
    }

    public interface Predicate {
        boolean call(LogMessage message);
    }

    /**
     * A field takes part in matching only when its mask flag is set; an unset field matches
     * anything.
     */
    private static class LogMessageCondition {
        public final short DefaultType = -1;
        public final byte DefaultLevel = -1;
        private final EnumSet<CompareMask> DefaultMask = EnumSet.of(CompareMask.None);
        private short type;
        private byte level;
        private String facility;
        private String text;
        private final EnumSet<CompareMask> mask = DefaultMask;

        private enum CompareMask {

            None,
            Level,
            Type,
            Facility,
            Text,
        }

        private void ChangeMask(CompareMask mask, boolean setting) {
            if (setting)
                this.mask.add(mask);
            else
                this.mask.remove(mask);
        }

        private void setLevel(byte value) {
            level = value;
            ChangeMask(CompareMask.Level, value != -1);
        }

        public void setType(short value) {
            type = value;
            ChangeMask(CompareMask.Type, value != -1);
        }

        public void setFacility(String value) {
            facility = value;
            ChangeMask(CompareMask.Facility, value != null);
        }

        public void setText(String value) {
            text = value;
            ChangeMask(CompareMask.Text, value != null);
        }

        public boolean IsMatched(int type, String facility, int level, String text) {
            // A filter level of 30 or more also matches all higher levels
            if (mask.contains(CompareMask.Level)) {
                // A filter level of 30 matches levels 30, 40 and above; a filter level of 20
                // matches only 20.
                if (level != this.level && (this.level < 30 || level < this.level))
                    return false;
            }

            if (mask.contains(CompareMask.Type)) {
                if (type != this.type)
                    return false;
            }

            if (mask.contains(CompareMask.Facility)) {
                if (!facility.equals(this.facility))
                    return false;
            }

            if (mask.contains(CompareMask.Text)) {
                // The filter text is a regular expression that must match the whole message:
                // "Disk.*" matches "Disk full" but not "Low Disk".
                if (!text.matches(this.text))
                    return false;
            }

            return true;
        }

        private LogMessageCondition() {
            type = DefaultType;
            level = DefaultLevel;
        }

        public short getType() {
            return type;
        }

        public byte getLevel() {
            return level;
        }

        public String getFacility() {
            return facility;
        }

        public String getText() {
            return text;
        }

        /**
         * A level of -1 removes the level check.
         */
        static void applyLevel(LogMessageCondition logMessageCondition, byte level) {
            logMessageCondition.setLevel(level);
        }
    }

    /**
     * An inner class, so each instance is tied to a RemoteLogHandler.
     */
    public class LogMessage {
        public DateTime time;
        public int type;
        public int level;
        public String facility;
        public String text;
        public Map<String, String> parameters;
    }
}
