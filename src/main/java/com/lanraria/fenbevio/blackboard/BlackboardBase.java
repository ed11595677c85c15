/*
 * Stores keyed values with expiration times in an SQLite table, turning each value into a blob
 * plus a one-byte type code taken from a fixed class table. Subclasses supply the table name, SQL
 * text, where clauses and placeholder arrays, and this base runs them. An optional key prefix
 * scopes the store: most public methods take relative keys and add the prefix, and keys read back
 * have it stripped. Each operation opens a DbSession through Connect and closes it in a finally
 * block. Bulk writes run in a transaction that DbSession.endTransaction commits and that a failure
 * rolls back. ApplyChanges, TryGetChanges and the SyncVersion record support syncing by version
 * number.
 */
package com.lanraria.fenbevio.blackboard;

import strings.StringUtils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.diagnostic.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Abstract SQLite key-value store; concrete subclasses must provide every Create*Command builder
 * and the argument arrays that fill their '?' placeholders.
 */
public abstract class BlackboardBase implements BlackboardInterface {
    /**
     * Logger for applied changes, read failures and insert/update traces.
     */
    private static final ILogger Log = LoggerFactory.RemoteClient.Create("RemoteClient.Blackboard");
    // The index of a class in this table is the type code stored with a value.
    protected static final Class<?>[] mk_TypeTable;
    /**
     * Type code stored for a null value; such rows carry no blob, and reading them yields an
     * Expirable whose Value is null.
     */
    protected static final byte mc_NullObjectType = -1;
    /**
     * Type code for any class missing from mk_TypeTable; its slot is left empty, so these values
     * go through the serializer's untyped Serialize/Deserialize.
     */
    protected static final byte mc_ObjectType = 13;
    /**
     * Version records are stored under this base plus the key prefix, as an absolute key that is
     * never prefixed again.
     */
    public static final String SyncVersionKeyBase = "__internal.SyncVersion.";
    public static final String SystemPath = "__internal.";
    /**
     * '*' matches any run of characters and '?' matches exactly one, in the style of file globs.
     */
    public static final char[] WildcardChars = new char[]{'*', '?'};
    /**
     * Null when the constructor got a null or empty prefix; otherwise it is prepended verbatim to
     * every relative key, with no separator added.
     */
    protected final String keyPrefix;
    protected final SQLiteOpenHelper dbHelper;
    /**
     * Called once per operation to get a fresh serializer, so no serializer is shared between
     * calls.
     */
    protected final SerializerFactoryInterface serializerFactory;

    static {
        // Thirty-two slots, so a type code fits in a byte; slots not assigned below stay null.
        mk_TypeTable = new Class[32];
        mk_TypeTable[0] = String[].class;
        mk_TypeTable[1] = byte[].class;
        mk_TypeTable[2] = Byte.class;
        mk_TypeTable[3] = Boolean.class;
        // Slots 9 and 13 are set to null explicitly; since 13 is mc_ObjectType, unlisted classes
        // land on an empty slot and DeserializeValue falls back to the untyped path.
        mk_TypeTable[9] = null;
        mk_TypeTable[6] = DateTime.class;
        mk_TypeTable[17] = Duration.class;
        mk_TypeTable[7] = Float.class;
        mk_TypeTable[8] = Double.class;
        mk_TypeTable[10] = Short.class;
        mk_TypeTable[11] = Integer.class;
        mk_TypeTable[12] = Long.class;
        mk_TypeTable[13] = null;
        mk_TypeTable[16] = String.class;
        mk_TypeTable[21] = boolean[].class;
        mk_TypeTable[22] = short[].class;
        mk_TypeTable[23] = int[].class;
        mk_TypeTable[24] = long[].class;
        mk_TypeTable[25] = float[].class;
        mk_TypeTable[26] = double[].class;
        mk_TypeTable[30] = DateTime[].class;
        mk_TypeTable[31] = Duration[].class;
    }

    /**
     * Both the helper and the serializer factory are required; an empty prefix is treated the same
     * as no prefix.
     */
    public BlackboardBase(SQLiteOpenHelper sqLiteOpenHelper, String string, SerializerFactoryInterface serializerFactoryInterface) {
        if (sqLiteOpenHelper == null) {
            throw new IllegalArgumentException("helper is null");
        }
        if (serializerFactoryInterface == null) {
            throw new IllegalArgumentException("ak_SerializerFactory");
        }
        this.dbHelper = sqLiteOpenHelper;
        this.serializerFactory = serializerFactoryInterface;
        this.keyPrefix = string == null || string.isEmpty() ? null : string;
    }

    /**
     * Serializes the value to get its blob and type code, then hands off to the byte-level
     * overload, which updates or inserts inside the caller's database and transaction.
     */
    private void InsertOrUpdate(SQLiteDatabase sQLiteDatabase, String string, Object object, DateTime dateTime, BinarySerializerInterface binarySerializerInterface) throws BlackboardException {
        // Starts at 0 only as a holder; SerializeValue always overwrites it before it is read.
        Ref<Byte> ref = new Ref<>((byte) 0);
        byte[] arrby = this.SerializeValue(ref, object, binarySerializerInterface);
        this.InsertOrUpdate(sQLiteDatabase, string, ref.get(), arrby, dateTime);
    }

    /**
     * True only for the single-character pattern "*", the pattern that matches every key.
     */
    protected static boolean IsStar(String string) {
        return string.length() == 1 && string.charAt(0) == WildcardChars[0];
    }

    /**
     * Looks up the exact runtime class, so subclasses and unlisted types fall to 13. For example,
     * Integer gives 11, int[] gives 23, and an ArrayList gives 13.
     */
    protected static byte MapTypeToCode(Object object) {
        if (object == null) {
            return mc_NullObjectType;
        }
        // The list view is used because the array has no indexOf; the null slots never match,
        // since getClass never returns null.
        int n = Arrays.asList(mk_TypeTable).indexOf(object.getClass());
        if (n == -1) {
            n = mc_ObjectType;
        }
        return (byte) n;
    }

    /**
     * With prefix "app." the key "x" becomes "app.x", and a null key becomes "app." itself.
     * Without a prefix the key passes through, and a null key stays null, which the callers
     * reject.
     */
    protected String ToAbsoluteKey(String string) {
        if (this.keyPrefix == null) {
            return string;
        }
        if (string == null) {
            return this.keyPrefix;
        }
        return this.keyPrefix + string;
    }

    /**
     * Removes as many leading characters as the prefix has, without checking them, so it expects
     * keys read from rows that were stored with this prefix.
     */
    private String ToRelativeKey(String string) {
        if (this.keyPrefix == null) {
            return string;
        }
        return string.substring(this.keyPrefix.length());
    }

    /**
     * bl tells whether the key is relative and needs the prefix added. Every failure, including a
     * failed connection or deserialization, is reported as a miss with a null result instead of an
     * exception.
     */
    private boolean TryGet(String string, boolean bl, Ref<Expirable> ref) {
        if (bl) {
            string = this.ToAbsoluteKey(string);
        }
        if (string == null) {
            throw new IllegalArgumentException("key");
        }
        BinarySerializerInterface binarySerializerInterface = this.serializerFactory.Create();
        try {
            DbSession dbSession = this.Connect();
            try {
                boolean bl2;
                String string2 = this.CreateSelectValueCommand(string);
                // A subclass can return an empty command to turn off value lookup; that case is
                // reported as a miss without running a query.
                if (StringUtils.isEmpty(string2)) {
                    ref.set(null);
                    return false;
                }
                Cursor cursor = dbSession.getConnection().rawQuery(string2, this.GetWhereClauseArgs(string));
                try {
                    // Only the first row is read, since a key is expected to match at most one
                    // row.
                    boolean bl3 = cursor.moveToFirst();
                    bl2 = false;
                    if (!bl3) {
                        ref.set(null);
                    }
                    else {
                        ref.set(this.GetItemFromReader(cursor, binarySerializerInterface));
                        bl2 = true;
                    }
                }
                finally {
                    cursor.close();
                }
                return bl2;
            }
            finally {
                dbSession.Close();
            }
        }
        catch (Throwable throwable) {
            // any failure while reading counts as "not found"
            ref.set(null);
            return false;
        }
    }

    /**
     * Unlike Set, this insert-only path refuses to overwrite a live entry. The value is serialized
     * before the connection is opened, so a serialization failure leaves no session open.
     */
    public void Add(String string, Expirable expirable) throws BlackboardException {
        String string2 = this.ToAbsoluteKey(string);
        if (string2 == null) {
            throw new IllegalArgumentException("as_Key");
        }
        BinarySerializerInterface binarySerializerInterface = this.serializerFactory.Create();
        Ref<Byte> ref = new Ref<>(null);
        byte[] arrby = this.SerializeValue(ref, expirable.Value, binarySerializerInterface);
        DbSession dbSession = this.Connect();
        try {
            ContentValues contentValues = this.GetInsertUpdateValues(string2, arrby, ref.get(), expirable.ExpirationTime);
            // SQLiteDatabase.insert returns -1 on failure, for example on a key constraint
            // conflict, which sends the code to the expired-row check.
            if (dbSession.getConnection().insert(this.GetTableName(), null, contentValues) <= 0L) {
                // an existing key may only be replaced once it has expired
                String string3 = this.CreateSelectExpiredCommand(string2);
                Cursor cursor = dbSession.getConnection().rawQuery(string3, this.GetSearchArgs(string2));
                try {
                    boolean bl = cursor.moveToFirst();
                    if (bl) {
                        // The expired row is overwritten only if exactly one row was updated;
                        // anything else counts as a duplicate.
                        bl = dbSession.getConnection().update(this.GetTableName(), contentValues, this.GetWhereClause(string2), this.GetWhereClauseArgs(string2)) == 1;
                    }
                    if (!bl) {
                        // The same exception is thrown whether the existing row is still live or
                        // the update did not change exactly one row.
                        throw new IllegalArgumentException("Duplicate keyas_Key");
                    }
                }
                finally {
                    cursor.close();
                }
            }
        }
        finally {
            dbSession.Close();
        }
    }

    @Override
    public void ApplyChanges(long l, Iterable<BlackboardPair> iterable) throws BlackboardException {
        BinarySerializerInterface binarySerializerInterface = this.serializerFactory.Create();
        DbSession dbSession = this.Connect();
        try {
            dbSession.beginTransaction();
            try {
                for (BlackboardPair blackboardPair : iterable) {
                    String string = this.ToAbsoluteKey(blackboardPair.Key);
                    Expirable expirable = blackboardPair.Value;
                    // A failure on one pair is logged and skipped so the rest of the batch and the
                    // version record still commit.
                    try {
                        Log.Info(String.format("ApplyChanges - inserted/updated Key='%s', Value='%s'", string, expirable.Value == null ? "null" : expirable.Value.toString()));
                        if (expirable.Value == null) {
                            String string3 = this.CreateDeleteCommand(string);
                            dbSession.getConnection().execSQL(string3, this.GetWhereClauseArgs(string));
                            continue;
                        }
                        this.InsertOrUpdate(dbSession.getConnection(), string, expirable.Value, expirable.ExpirationTime, binarySerializerInterface);
                    }
                    catch (Exception exception) {
                        Log.Error(exception, "Failed to apply some value (" + (expirable.Value == null ? "null" : expirable.Value.getClass()) + "): " + exception.getMessage());
                    }
                }
                // String concatenation turns a null prefix into "null", so without a prefix the
                // record key is "__internal.SyncVersion.null".
                String string = SyncVersionKeyBase + this.keyPrefix;
                // The version record never expires and is written after every pair, so it is the
                // last write in the transaction.
                this.InsertOrUpdate(dbSession.getConnection(), string, l, Expirable.NeverExpiredTime, binarySerializerInterface);
            }
            catch (Exception exception) {
                // Ending the transaction without marking it successful rolls back every pair
                // written above, and the version record with them.
                dbSession.getConnection().endTransaction();
                throw new BlackboardException("Could not apply changes", exception);
            }
            // Commits, because DbSession.endTransaction marks the transaction successful first.
            dbSession.endTransaction();
        }
        finally {
            dbSession.Close();
        }
    }

    @Override
    public boolean CmpNSetValue(String string, Object object) throws BlackboardException {
        Ref ref = new Ref<Object>();
        if (!(this.TryGetValue(string, ref) && object != null && ref.get() != null && ref.get().equals(object))) {
            this.SetValue(string, object);
            return true;
        }
        return false;
    }

    /**
     * Each call opens a new, non-shared session, so Close will close the connection it got.
     */
    protected DbSession Connect() {
        return new DbSession(this);
    }

    protected abstract String CreateContainsKeyCommand(String key);

    protected abstract String CreateDeleteAllCommand(String keySearchPattern);

    protected abstract String CreateDeleteCommand(String key);

    protected abstract String CreateDeleteExpiredCommand(String keySearchPattern);

    protected abstract String CreateDeleteNullsWhereClause(Long version);

    protected abstract String CreateMaxVersionCommand(String prefix);

    protected abstract String CreateSelectAllCommand(String keySearchPattern);

    protected abstract String CreateSelectChangesCommand(String prefix, Long version);

    protected abstract String CreateSelectCountCommand();

    protected abstract String CreateSelectExpiredCommand(String keySearchPattern);

    protected abstract String CreateSelectKeysCommand();

    protected abstract String CreateSelectValueCommand(String key);

    protected abstract String CreateSelectValuesCommand();

    @Override
    public boolean ContainsKey(String string) {
        boolean bl;
        String string2 = this.ToAbsoluteKey(string);
        if (string2 == null) {
            throw new IllegalArgumentException("key");
        }
        DbSession dbSession = this.Connect();
        try {
            string = this.CreateContainsKeyCommand(string2);
            Cursor cursor = dbSession.getConnection().rawQuery(string, this.GetWhereClauseArgs(string2));
            try {
                cursor.moveToFirst();
                bl = cursor.getInt(0) > 0;
            }
            finally {
                cursor.close();
            }
        }
        finally {
            dbSession.Close();
        }
        return bl;
    }

    /**
     * Turns a glob-style key pattern into SQL LIKE syntax with '/' as the escape character. ref
     * reports whether the result is a pattern, and ref2 whether it is the single "*" that matches
     * everything.
     */
    protected String ConvertSearchPattern(String string, Ref<Boolean> ref, Ref<Boolean> ref2) {
        // A pattern equal to the bare prefix, or null when there is no prefix, means everything in
        // this store: it returns prefix + "%", or null with both flags false when there is no
        // prefix.
        if (Objects.equals(this.keyPrefix, string)) {
            ref2.set(false);
            ref.set(false);
            if (this.keyPrefix == null) return null;
            ref.set(true);
            return this.keyPrefix + "%";
        }
        ref2.set(false);
        boolean bl = string != null && StringUtils.indexOfAny(string, WildcardChars) != -1;
        ref.set(bl);
        // Without '*' or '?' the key is an exact match and is returned as is.
        if (!ref.get().booleanValue()) return string;
        ref2.set(BlackboardBase.IsStar(string));
        if (ref2.get().booleanValue()) return string;
        // '/' is escaped first so the escapes added by the next replacements are not doubled. For
        // example, "a_b*" becomes "a/_b%", and "x%?" becomes "x/%_".
        string = StringUtils.replace(string, "/", "//");
        string = StringUtils.replace(string, "%", "/%");
        string = StringUtils.replace(string, "_", "/_");
        string = StringUtils.replace(string, "[", "/[");
        string = StringUtils.replaceChars(string, WildcardChars[0], '%');
        return StringUtils.replaceChars(string, WildcardChars[1], '_');
    }

    /**
     * Picks the class from the stored code and asks the serializer for that type; empty slots,
     * meaning code 13 or any unassigned code, use untyped deserialization. The caller handles code
     * -1 before calling.
     */
    protected Object DeserializeValue(byte by, byte[] arrby, BinarySerializerInterface binarySerializerInterface) throws BlackboardException {
        Class[] typeTable = mk_TypeTable;
        Class type = typeTable[by > typeTable.length ? mc_ObjectType : by];
        try {
            if (type == null) return binarySerializerInterface.Deserialize(arrby);
            return binarySerializerInterface.Deserialize(type, arrby);
        }
        catch (Exception exception) {
            // Serializer failures are wrapped so callers see only BlackboardException.
            throw new BlackboardException("Could not deserialize a value: " + exception.getMessage(), exception);
        }
    }

    @Override
    public Iterable<BlackboardPair> FindAll(String string) {
        String string2 = this.ToAbsoluteKey(string);
        if (string2 == null) {
            throw new IllegalArgumentException("as_KeySearchPattern");
        }
        BinarySerializerInterface binarySerializerInterface = this.serializerFactory.Create();
        ArrayList<BlackboardPair> arrayList = new ArrayList<BlackboardPair>();
        DbSession dbSession = this.Connect();
        try {
            String string3 = this.CreateSelectAllCommand(string2);
            Cursor cursor = dbSession.getConnection().rawQuery(string3, this.GetSearchArgs(string2));
            try {
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            arrayList.add(this.GetPairFromReader(cursor, binarySerializerInterface));
                        }
                        catch (Exception exception) {
                            Log.Warn(exception, "Failed to read a value. Ex: " + exception.getMessage());
                        }
                    } while (cursor.moveToNext());
                }
            }
            catch (Exception exception) {
                // reading stops here; the pairs read so far are returned
            }
            finally {
                cursor.close();
            }
        }
        finally {
            dbSession.Close();
        }
        return arrayList;
    }

    @Override
    public Iterable<BlackboardPair> FindExpired() throws BlackboardException {
        String string = this.keyPrefix != null ? this.keyPrefix + "*" : null;
        BinarySerializerInterface binarySerializerInterface = this.serializerFactory.Create();
        ArrayList<BlackboardPair> arrayList = new ArrayList<BlackboardPair>();
        DbSession dbSession = this.Connect();
        try {
            String string2 = this.CreateSelectExpiredCommand(string);
            Cursor cursor = dbSession.getConnection().rawQuery(string2, this.GetSearchArgs(string));
            try {
                if (cursor.moveToFirst()) {
                    do {
                        arrayList.add(this.GetPairFromReader(cursor, binarySerializerInterface));
                    } while (cursor.moveToNext());
                }
            }
            catch (Exception exception) {
                throw new BlackboardException("Failed to read values: " + exception.getMessage(), exception);
            }
            finally {
                cursor.close();
            }
        }
        finally {
            dbSession.Close();
        }
        return arrayList;
    }

    /**
     * Expects the columns in this order: key at 0, value blob at 1, type code at 2, expiration
     * time in epoch milliseconds at 3.
     */
    protected Expirable GetItemFromReader(Cursor cursor, BinarySerializerInterface binarySerializerInterface) throws BlackboardException {
        byte by = (byte)cursor.getInt(2);
        DateTime dateTime = new DateTime(cursor.getLong(3));
        // Null values skip the blob and the serializer entirely.
        if (by == mc_NullObjectType) {
            return new Expirable(null, dateTime);
        }
        Object object = this.DeserializeValue(by, cursor.getBlob(1), binarySerializerInterface);
        return new Expirable(object, dateTime);
    }

    protected String GetKeyFromReader(Cursor cursor) {
        return this.ToRelativeKey(cursor.getString(0));
    }

    protected abstract ContentValues GetInsertUpdateValues(String key, byte[] value, byte typeCode, DateTime expirationTime);

    @Override
    public Expirable GetN(String string) {
        Ref ref = new Ref(null);
        if (!this.TryGet(string, ref)) {
            return null;
        }
        return (Expirable)ref.get();
    }

    @Override
    public <T> T GetNValue(String string) {
        Ref ref = new Ref<Object>(null);
        if (!this.TryGetValue(string, ref)) {
            return null;
        }
        return (T)ref.get();
    }

    protected BlackboardPair GetPairFromReader(Cursor cursor, BinarySerializerInterface binarySerializerInterface) throws BlackboardException {
        return new BlackboardPair(this.GetKeyFromReader(cursor), this.GetItemFromReader(cursor, binarySerializerInterface));
    }

    protected abstract String GetTableName();

    protected abstract String GetWhereClause(String key);

    protected abstract String[] GetWhereClauseArgs(String key);

    /** Values for the '?' placeholders of the commands built for this key search pattern. */
    protected abstract String[] GetSearchArgs(String keySearchPattern);

    /** Values for the '?' placeholders of the commands that read or prune changes from a version. */
    protected abstract String[] GetChangesArgs(Long version);

    @Override
    public Collection<String> Keys() {
        DbSession dbSession = this.Connect();
        try {
            ArrayList<String> arrayList = new ArrayList<String>();
            String string = this.CreateSelectKeysCommand();
            Cursor cursor = dbSession.getConnection().rawQuery(string, this.GetSearchArgs(this.keyPrefix));
            try {
                if (cursor.moveToFirst()) {
                    do {
                        arrayList.add(this.GetKeyFromReader(cursor));
                    } while (cursor.moveToNext());
                }
            }
            finally {
                cursor.close();
            }
            return arrayList;
        }
        finally {
            dbSession.Close();
        }
    }

    /**
     * Rethrows a BlackboardException unchanged and wraps anything else. Subclasses can override it
     * to handle a failed Set differently, for example by retrying.
     */
    protected void OnInsertFailed(String string, byte[] arrby, byte by, DateTime dateTime, Exception object) throws BlackboardException {
        if (object instanceof BlackboardException) {
            throw (BlackboardException)object;
        }
        throw new BlackboardException(object.getMessage(), (Throwable)object);
    }

    /**
     * Gets a writable database from the helper on each call, through Connect and DbSession.
     */
    protected SQLiteDatabase OpenConnection() {
        return this.dbHelper.getWritableDatabase();
    }

    /**
     * bl is true when the key is relative and needs the prefix; the internal version record passes
     * false because its key is already absolute.
     */
    public void Remove(String string, boolean bl) {
        if (bl) {
            string = this.ToAbsoluteKey(string);
        }
        if (string == null) {
            throw new IllegalArgumentException("key");
        }
        DbSession dbSession = this.Connect();
        try {
            String string2 = this.CreateDeleteCommand(string);
            dbSession.getConnection().execSQL(string2, this.GetWhereClauseArgs(string));
            return;
        }
        finally {
            dbSession.Close();
        }
    }

    @Override
    public void RemoveAll(String string) {
        string = this.ToAbsoluteKey(string);
        if (string == null) {
            throw new IllegalArgumentException("keySearchPattern");
        }
        DbSession dbSession = this.Connect();
        try {
            dbSession.beginTransaction();
            String string2 = this.CreateDeleteAllCommand(string);
            try {
                dbSession.getConnection().execSQL(string2, this.GetSearchArgs(string));
            }
            catch (RuntimeException exception) {
                dbSession.getConnection().endTransaction();
                throw exception;
            }
            dbSession.endTransaction();
            return;
        }
        finally {
            dbSession.Close();
        }
    }

    @Override
    public void RemoveAppliedVersion() {
        // Removes the record written by ApplyChanges, after which TryGetAppliedVersion reports -1.
        this.Remove(SyncVersionKeyBase + this.keyPrefix, false);
    }

    /**
     * Deletes the rows the subclass's where clause selects for version l and returns how many rows
     * the delete removed; a failure rolls the delete back.
     */
    public int RemoveDeletionChanges(Long l) {
        DbSession dbSession = this.Connect();
        try {
            dbSession.beginTransaction();
            String string = this.CreateDeleteNullsWhereClause(l);
            int n;
            try {
                n = dbSession.getConnection().delete(this.GetTableName(), string, this.GetChangesArgs(l));
            }
            catch (RuntimeException exception) {
                dbSession.getConnection().endTransaction();
                throw exception;
            }
            dbSession.endTransaction();
            return n;
        }
        finally {
            dbSession.Close();
        }
    }

    @Override
    public void RemoveExpired() {
        // Scopes the purge to this prefix, or passes null when there is no prefix.
        String string = this.keyPrefix != null ? this.keyPrefix + "*" : null;
        DbSession dbSession = this.Connect();
        try {
            String string2 = this.CreateDeleteExpiredCommand(string);
            // Begins on the raw connection, but the commit below still goes through
            // DbSession.endTransaction, which marks the transaction successful before ending it.
            dbSession.getConnection().beginTransaction();
            try {
                dbSession.getConnection().execSQL(string2, this.GetSearchArgs(string));
            }
            catch (RuntimeException exception) {
                dbSession.getConnection().endTransaction();
                throw exception;
            }
            dbSession.endTransaction();
            return;
        }
        finally {
            dbSession.Close();
        }
    }

    /**
     * Sets ref to the type code and returns the blob, or null with code -1 for a null value.
     * Listed types are serialized with their own class, so they can be read back by type code.
     */
    protected byte[] SerializeValue(Ref<Byte> ref, Object object, BinarySerializerInterface binarySerializerInterface) throws BlackboardException {
        ref.set(BlackboardBase.MapTypeToCode(object));
        if (ref.get() == mc_NullObjectType) {
            return null;
        }
        try {
            if (ref.get() == mc_ObjectType) return binarySerializerInterface.Serialize(object);
            return binarySerializerInterface.Serialize(object.getClass(), object);
        }
        catch (Exception exception) {
            throw new BlackboardException("Could not serialize this value: " + exception.getMessage(), exception);
        }
    }

    @Override
    public void Set(String string, Object object, Duration duration) throws BlackboardException {
        DateTime dateTime = DateTime.now().plus(duration.getMillis());
        this.Set(string, new Expirable(object, dateTime));
    }

    @Override
    public void Set(String string, Expirable expirable) throws BlackboardException {
        String string2 = this.ToAbsoluteKey(string);
        if (string2 == null) {
            throw new IllegalArgumentException("key");
        }
        BinarySerializerInterface binarySerializerInterface = this.serializerFactory.Create();
        Exception exception = null;
        Ref<Byte> ref = new Ref<>(null);
        byte[] arrby = this.SerializeValue(ref, expirable.Value, binarySerializerInterface);
        DbSession dbSession = this.Connect();
        try {
            this.InsertOrUpdate(dbSession.getConnection(), string2, ref.get(), arrby, expirable.ExpirationTime);
        }
        catch (Exception insertException) {
            exception = insertException;
        }
        finally {
            dbSession.Close();
        }
        if (exception == null) return;
        this.OnInsertFailed(string2, arrby, ref.get(), expirable.ExpirationTime, new BlackboardException("Failed to set blackboard key '" + string2 + "'.\n'" + exception.getMessage(), exception));
    }

    /**
     * Tries an update first and inserts only if no row changed, so an existing key is overwritten
     * in place; it throws only when both fail.
     */
    private void InsertOrUpdate(SQLiteDatabase sQLiteDatabase, String string, byte by, byte[] arrby, DateTime dateTime) throws BlackboardException {
        ContentValues contentValues = this.GetInsertUpdateValues(string, arrby, by, dateTime);
        if (sQLiteDatabase.update(this.GetTableName(), contentValues, this.GetWhereClause(string), this.GetWhereClauseArgs(string)) <= 0 && sQLiteDatabase.insert(this.GetTableName(), null, contentValues) <= 0L) {
            throw new BlackboardException("Could not insert key " + string + " into blackboard");
        }
        // Logs the "Version" column only if the subclass's ContentValues include one; otherwise
        // get returns null.
        Log.Debug("Insert/Updated Key = {0}, Vesion = {1}", string, contentValues.get("Version"));
    }

    @Override
    public void SetValue(String string, Object object) throws BlackboardException {
        this.Set(string, new Expirable(object, Expirable.NeverExpiredTime));
    }

    @Override
    public void Remove(String string) {
        this.Remove(string, true);
    }

    /**
     * Goes through Set, so unlike Add(String, Expirable) it overwrites an existing live key.
     */
    public void Add(BlackboardPair blackboardPair) throws BlackboardException {
        this.Set(blackboardPair.Key, blackboardPair.Value);
    }

    /**
     * Returns the same array unchanged; DecompressData below does the same.
     */
    public static byte[] CompressData(byte[] arrby) {
        return arrby;
    }

    public static byte[] DecompressData(byte[] arrby) {
        return arrby;
    }

    /**
     * Clears only this store's keys, since "*" becomes prefix + "*" when a prefix is set.
     */
    public void clear() {
        this.RemoveAll("*");
    }

    @Override
    public <T> boolean TryGet(String string, Ref<Expirable<T>> ref) {
        if (ref == null) {
            throw new IllegalArgumentException("outItem should not be null.");
        }
        return this.TryGet(string, true, (Ref) ref);
    }

    @Override
    public boolean TryGetAppliedVersion(Ref<Long> ref) {
        Ref ref2 = new Ref(null);
        if (!this.TryGet(SyncVersionKeyBase + this.keyPrefix, false, (Ref<Expirable>)ref2)) {
            ref.set(-1L);
            return false;
        }
        // The record is always written from a long, so its Value deserializes back as Long.
        ref.set((Long)((Expirable)ref2.get()).Value);
        return true;
    }

    /**
     * Collects the rows the subclass selects as changed relative to version l, and sets ref to the
     * highest version seen, read from column 4. For example, rows at versions 5, 9 and 7 give 9.
     * Returns true only if at least one row was read.
     */
    public boolean TryGetChanges(Long l, Ref<Long> ref, Ref<Collection<BlackboardPair>> ref2) {
        ref.set(-1L);
        BinarySerializerInterface binarySerializerInterface = this.serializerFactory.Create();
        DbSession dbSession = this.Connect();
        ArrayList<BlackboardPair> arrayList = new ArrayList<BlackboardPair>();
        try {
            String string = this.CreateSelectChangesCommand(this.keyPrefix, l);
            Cursor cursor = dbSession.getConnection().rawQuery(string, this.GetChangesArgs(l));
            try {
                if (cursor.moveToFirst()) {
                    do {
                        // A row that fails to decode is skipped, and its version does not count
                        // toward the maximum.
                        try {
                            arrayList.add(this.GetPairFromReader(cursor, binarySerializerInterface));
                            long l2 = cursor.getLong(4);
                            if (l2 > ref.get()) {
                                ref.set(l2);
                            }
                        }
                        catch (Exception exception) {
                            Log.Debug(exception, "Exception in TryGetChanges: " + exception.getMessage());
                        }
                    } while (cursor.moveToNext());
                }
            }
            finally {
                cursor.close();
            }
            // With no changes, ref falls back to the current maximum version so the caller still
            // learns where the store stands; it stays -1 if that query returns no row.
            if (arrayList.size() == 0) {
                String string2 = this.CreateMaxVersionCommand(this.keyPrefix);
                Cursor cursor2 = dbSession.getConnection().rawQuery(string2, this.GetSearchArgs(this.keyPrefix));
                try {
                    if (cursor2.moveToFirst()) {
                        ref.set(cursor2.getLong(0));
                    }
                }
                finally {
                    cursor2.close();
                }
            }
        }
        finally {
            dbSession.Close();
        }
        ref2.set(arrayList);
        return arrayList.size() != 0;
    }

    @Override
    public <T> boolean TryGetValue(String string, Ref<T> ref) {
        if (ref == null) {
            throw new IllegalArgumentException("outValue should not be null.");
        }
        Ref ref2 = new Ref((Expirable)null);
        if (this.TryGet(string, ref2)) {
            try {
                ref.set((T)((Expirable)ref2.get()).Value);
                return true;
            }
            catch (Exception exception) {
                return false;
            }
        }
        return false;
    }

    @Override
    public Collection<Expirable> Values() throws BlackboardException {
        BinarySerializerInterface binarySerializerInterface = this.serializerFactory.Create();
        ArrayList<Expirable> arrayList = new ArrayList<Expirable>();
        DbSession dbSession = this.Connect();
        try {
            String string = this.CreateSelectValuesCommand();
            Cursor cursor = dbSession.getConnection().rawQuery(string, this.GetSearchArgs(this.keyPrefix));
            try {
                if (cursor.moveToFirst()) {
                    do {
                        arrayList.add(this.GetItemFromReader(cursor, binarySerializerInterface));
                    } while (cursor.moveToNext());
                }
            }
            finally {
                cursor.close();
            }
        }
        finally {
            dbSession.Close();
        }
        return arrayList;
    }

    /**
     * Counts the rows the subclass's count command selects for this prefix, read from the first
     * column.
     */
    public int size() {
        DbSession dbSession = this.Connect();
        try {
            String string = this.CreateSelectCountCommand();
            Cursor cursor = dbSession.getConnection().rawQuery(string, this.GetSearchArgs(this.keyPrefix));
            try {
                cursor.moveToFirst();
                return cursor.getInt(0);
            }
            finally {
                cursor.close();
            }
        }
        finally {
            dbSession.Close();
        }
    }

    /**
     * Wraps one connection for a single operation and decides whether Close may close it.
     */
    protected class DbSession {
        public final SQLiteDatabase Connection;
        public final boolean IsShared;

        /**
         * Opens its own connection, so Close will close it.
         */
        public DbSession(BlackboardBase blackboard) {
            this.Connection = blackboard.OpenConnection();
            this.IsShared = false;
        }

        public SQLiteDatabase getConnection() {
            return this.Connection;
        }

        /**
         * Wraps a connection owned by someone else; Close leaves it open.
         */
        public DbSession(SQLiteDatabase sQLiteDatabase) {
            this.Connection = sQLiteDatabase;
            this.IsShared = true;
        }

        public void Close() {
            if (this.IsShared) {
                return;
            }
            this.Connection.close();
        }

        public void beginTransaction() {
            this.Connection.beginTransaction();
        }

        /**
         * Marks the transaction successful before ending it, so calling this commits; a rollback
         * must call endTransaction on the connection directly.
         */
        public void endTransaction() {
            this.Connection.setTransactionSuccessful();
            this.Connection.endTransaction();
        }
    }

}
