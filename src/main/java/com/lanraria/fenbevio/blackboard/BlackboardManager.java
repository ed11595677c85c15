package com.lanraria.fenbevio.blackboard;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.diagnostic.LoggerFactory;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * The app's one blackboard store, the database "blackboard.db". Hands out views on it and tells
 * the registered handlers about every change made through them.
 */
@Singleton
public class BlackboardManager implements BlackboardManagerInterface {

    private static final ILogger Log = LoggerFactory.RemoteClient.Create("RemoteClient.Blackboard");
    private static final String DatabaseName = "blackboard.db";

    private final SQLiteOpenHelper dbHelper;
    private final SerializerFactoryInterface serializerFactory = BinarySerializer::new;
    private final List<BlackboardChangeHandlerInfo> handlers = new CopyOnWriteArrayList<>();

    @Inject
    public BlackboardManager(Context context) {
        this.dbHelper = new SQLiteOpenHelper(context.getApplicationContext(), DatabaseName, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(SqlBlackboard.CreateTableCommand);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    @Override
    public BlackboardInterface Get(String prefix) {
        return new SqlBlackboard(this, this.dbHelper, prefix, this.serializerFactory);
    }

    @Override
    public TrackedBlackboardInterface GetTracked(String prefix) {
        return new SqlBlackboard(this, this.dbHelper, prefix, this.serializerFactory);
    }

    @Override
    public <T> T GetNValue(String key) {
        try (BlackboardInterface blackboard = this.Get(null)) {
            return blackboard.GetNValue(key);
        }
    }

    @Override
    public void Set(String key, Object value) throws BlackboardException {
        try (BlackboardInterface blackboard = this.Get(null)) {
            blackboard.SetValue(key, value);
        }
    }

    @Override
    public void Remove(String key) {
        try (BlackboardInterface blackboard = this.Get(null)) {
            blackboard.Remove(key);
        }
    }

    @Override
    public boolean CmpNSetValue(String key, Object value) throws BlackboardException {
        try (BlackboardInterface blackboard = this.Get(null)) {
            return blackboard.CmpNSetValue(key, value);
        }
    }

    @Override
    public boolean CmpNSetItem(String key, Object value, DateTime expirationTime, Duration maxExpirationDiff) throws BlackboardException {
        try (BlackboardInterface blackboard = this.Get(null)) {
            Expirable item = blackboard.GetN(key);
            if (item != null && Objects.equals(item.Value, value)
                    && Math.abs(item.ExpirationTime.getMillis() - expirationTime.getMillis()) <= maxExpirationDiff.getMillis()) {
                return false;
            }
            blackboard.Set(key, new Expirable<>(value, expirationTime));
            return true;
        }
    }

    @Override
    public void AddChangeHandler(String prefix, EnumSet<BlackboardChangeType> types, BlackboardChangeHandler handler) {
        this.handlers.add(new BlackboardChangeHandlerInfo(prefix, types, handler));
    }

    @Override
    public void RemoveChangeHandler(BlackboardChangeHandler handler) {
        this.handlers.removeIf(info -> info.Handler == handler);
    }

    @Override
    public void Flush() {
        this.dbHelper.close();
    }

    /** Calls every handler registered for this change; a failing handler does not stop the others. */
    void OnChanged(BlackboardInterface sender, BlackboardChangeType type, String key, Expirable oldItem, Expirable newItem) {
        for (BlackboardChangeHandlerInfo info : this.handlers) {
            if (!info.IsKeyMatched(type, key)) {
                continue;
            }
            try {
                info.Handler.Handle(sender, type, key, oldItem, newItem);
            }
            catch (RuntimeException exception) {
                Log.Error(exception, "Blackboard change handler failed for key '{0}': {1}", key, exception.getMessage());
            }
        }
    }
}
