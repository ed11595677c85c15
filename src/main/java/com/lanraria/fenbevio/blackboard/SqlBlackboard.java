package com.lanraria.fenbevio.blackboard;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

/**
 * The blackboard over the SQLite table "Blackboard". A removed key stays as a row without value
 * (type -1) and a new version, so that the removal can be read as a change; expired and removed
 * rows are not read as values. Every change is reported to the manager's change handlers.
 */
public class SqlBlackboard extends BlackboardBase implements TrackedBlackboardInterface {

    public static final String TableName = "Blackboard";
    public static final String CreateTableCommand = "CREATE TABLE " + TableName + " (Key TEXT PRIMARY KEY, Value BLOB, "
            + "Type INTEGER NOT NULL, Expiration INTEGER NOT NULL, Version INTEGER NOT NULL)";
    private static final String Columns = "Key, Value, Type, Expiration, Version";
    private static final String Now = "((julianday('now') - 2440587.5) * 86400000.0)";
    private static final String Live = " AND Type <> -1 AND Expiration > " + Now;
    private static final String Expired = " AND Type <> -1 AND Expiration <= " + Now;

    private final BlackboardManager manager;

    public SqlBlackboard(BlackboardManager manager, SQLiteOpenHelper helper, String prefix, SerializerFactoryInterface serializerFactory) {
        super(helper, prefix, serializerFactory);
        this.manager = manager;
    }

    /** The condition for a key search pattern: none for all keys, LIKE for wildcards, else equality. */
    private String SearchCondition(String keySearchPattern) {
        Ref<Boolean> hasWildcards = new Ref<>(false);
        Ref<Boolean> isStar = new Ref<>(false);
        String pattern = this.ConvertSearchPattern(keySearchPattern, hasWildcards, isStar);
        if (pattern == null || isStar.get()) {
            return "1 = 1";
        }
        return hasWildcards.get() ? "Key LIKE ? ESCAPE '/'" : "Key = ?";
    }

    @Override
    protected String[] GetSearchArgs(String keySearchPattern) {
        Ref<Boolean> hasWildcards = new Ref<>(false);
        Ref<Boolean> isStar = new Ref<>(false);
        String pattern = this.ConvertSearchPattern(keySearchPattern, hasWildcards, isStar);
        return pattern == null || isStar.get() ? new String[0] : new String[]{pattern};
    }

    @Override
    protected String[] GetChangesArgs(Long version) {
        List<String> args = new ArrayList<>();
        Collections.addAll(args, this.GetSearchArgs(this.keyPrefix));
        if (version != null) {
            args.add(version.toString());
        }
        return args.toArray(new String[0]);
    }

    @Override
    protected String CreateContainsKeyCommand(String key) {
        return "SELECT COUNT(*) FROM " + TableName + " WHERE Key = ?" + Live;
    }

    @Override
    protected String CreateDeleteAllCommand(String keySearchPattern) {
        return "DELETE FROM " + TableName + " WHERE " + this.SearchCondition(keySearchPattern);
    }

    @Override
    protected String CreateDeleteCommand(String key) {
        return "UPDATE " + TableName + " SET Value = NULL, Type = -1, Version = (SELECT MAX(Version) + 1 FROM " + TableName
                + ") WHERE Key = ? AND Type <> -1";
    }

    @Override
    protected String CreateDeleteExpiredCommand(String keySearchPattern) {
        return "DELETE FROM " + TableName + " WHERE " + this.SearchCondition(keySearchPattern) + Expired;
    }

    @Override
    protected String CreateDeleteNullsWhereClause(Long version) {
        return this.SearchCondition(this.keyPrefix) + " AND Type = -1" + (version != null ? " AND Version < ?" : "");
    }

    @Override
    protected String CreateMaxVersionCommand(String prefix) {
        return "SELECT IFNULL(MAX(Version), -1) FROM " + TableName + " WHERE " + this.SearchCondition(prefix);
    }

    @Override
    protected String CreateSelectAllCommand(String keySearchPattern) {
        return "SELECT " + Columns + " FROM " + TableName + " WHERE " + this.SearchCondition(keySearchPattern) + Live;
    }

    @Override
    protected String CreateSelectChangesCommand(String prefix, Long version) {
        return "SELECT " + Columns + " FROM " + TableName + " WHERE " + this.SearchCondition(prefix)
                + (version != null ? " AND Version >= ?" : "");
    }

    @Override
    protected String CreateSelectCountCommand() {
        return "SELECT COUNT(*) FROM " + TableName + " WHERE " + this.SearchCondition(this.keyPrefix) + Live;
    }

    @Override
    protected String CreateSelectExpiredCommand(String keySearchPattern) {
        return "SELECT " + Columns + " FROM " + TableName + " WHERE " + this.SearchCondition(keySearchPattern) + Expired;
    }

    @Override
    protected String CreateSelectKeysCommand() {
        return "SELECT Key FROM " + TableName + " WHERE " + this.SearchCondition(this.keyPrefix) + Live;
    }

    @Override
    protected String CreateSelectValueCommand(String key) {
        return "SELECT " + Columns + " FROM " + TableName + " WHERE Key = ?" + Live;
    }

    @Override
    protected String CreateSelectValuesCommand() {
        return "SELECT " + Columns + " FROM " + TableName + " WHERE " + this.SearchCondition(this.keyPrefix) + Live;
    }

    @Override
    protected ContentValues GetInsertUpdateValues(String key, byte[] value, byte typeCode, DateTime expirationTime) {
        ContentValues values = new ContentValues();
        values.put("Key", key);
        values.put("Value", value);
        values.put("Type", typeCode);
        values.put("Expiration", expirationTime.getMillis());
        values.put("Version", DatabaseUtils.longForQuery(this.dbHelper.getWritableDatabase(),
                "SELECT IFNULL(MAX(Version), 0) + 1 FROM " + TableName, null));
        return values;
    }

    @Override
    protected String GetTableName() {
        return TableName;
    }

    @Override
    protected String GetWhereClause(String key) {
        return "Key = ?";
    }

    @Override
    protected String[] GetWhereClauseArgs(String key) {
        return new String[]{key};
    }

    /** Each session holds its own reference, so closing it leaves the database open for the others. */
    @Override
    protected SQLiteDatabase OpenConnection() {
        SQLiteDatabase database = super.OpenConnection();
        database.acquireReference();
        return database;
    }

    @Override
    public void Set(String key, Expirable item) throws BlackboardException {
        Expirable oldItem = this.GetN(key);
        super.Set(key, item);
        this.manager.OnChanged(this, BlackboardChangeType.AddOrModify, this.ToAbsoluteKey(key), oldItem, item);
    }

    @Override
    public void Remove(String key) {
        Expirable oldItem = this.GetN(key);
        super.Remove(key);
        if (oldItem != null) {
            this.manager.OnChanged(this, BlackboardChangeType.Remove, this.ToAbsoluteKey(key), oldItem, null);
        }
    }

    @Override
    public void RemoveAll(String keySearchPattern) {
        Iterable<BlackboardPair> removed = super.FindAll(keySearchPattern);
        super.RemoveAll(keySearchPattern);
        for (BlackboardPair pair : removed) {
            this.manager.OnChanged(this, BlackboardChangeType.Remove, this.ToAbsoluteKey(pair.Key), pair.Value, null);
        }
    }

    @Override
    public void RemoveExpired() {
        Iterable<BlackboardPair> expired;
        try {
            expired = super.FindExpired();
        }
        catch (BlackboardException exception) {
            expired = Collections.emptyList();
        }
        super.RemoveExpired();
        for (BlackboardPair pair : expired) {
            this.manager.OnChanged(this, BlackboardChangeType.Expired, this.ToAbsoluteKey(pair.Key), pair.Value, null);
        }
    }

    @Override
    public void ApplyChanges(long version, Iterable<BlackboardPair> changes) throws BlackboardException {
        List<BlackboardPair> oldItems = new ArrayList<>();
        for (BlackboardPair pair : changes) {
            oldItems.add(new BlackboardPair(pair.Key, this.GetN(pair.Key)));
        }
        super.ApplyChanges(version, changes);
        int i = 0;
        for (BlackboardPair pair : changes) {
            Expirable oldItem = oldItems.get(i++).Value;
            if (pair.Value.Value != null) {
                this.manager.OnChanged(this, BlackboardChangeType.AddOrModify, this.ToAbsoluteKey(pair.Key), oldItem, pair.Value);
            }
            else if (oldItem != null) {
                this.manager.OnChanged(this, BlackboardChangeType.Remove, this.ToAbsoluteKey(pair.Key), oldItem, null);
            }
        }
    }

    @Override
    public void Close() {
    }

    @Override
    public void close() {
        this.Close();
    }
}
