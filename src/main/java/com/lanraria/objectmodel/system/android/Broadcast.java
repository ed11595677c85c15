package com.lanraria.objectmodel.system.android;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import lifecycle.Disposable;

import com.google.inject.Inject;
import com.lanraria.core.BroadcastSender;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@RPCInterface("system.android.broadcast")
public class Broadcast implements Disposable {
    private final BroadcastSender broadcast;
    private final HashMap<Integer, BroadcastReceiver> receivers = new HashMap<>();
    private final ObjectModel objectModel;
    int nextID = 0;

    @Inject
    public Broadcast(BroadcastSender broadcast, ObjectModel objectModel) {
        this.broadcast = broadcast;
        this.objectModel = objectModel;
    }

    public static void applyIntentOptions(Intent intent, JSONObject args) throws JSONException {
        if (args.has("package")) {
            intent.setPackage(args.getString("package"));
        }
        if (args.has("action")) {
            intent.setAction(args.getString("action"));
        }
        if (args.has("data")) {
            intent.setData(Uri.parse(args.getString("data")));
        }
        if (args.has("categories")) {
            JSONArray cats = args.getJSONArray("categories");
            for (int i = 0; i < cats.length(); i++) {
                intent.addCategory(cats.getString(i));
            }
        }
        if (args.has("type")) {
            intent.setType(args.getString("type"));
        }
        if (args.has("component")) {
            ComponentName comp = ComponentName.unflattenFromString(args.getString("component"));
            intent.setComponent(comp);
        }
        if (args.has("extras")) {
            JSONArray extras = args.getJSONArray("extras");
            for (int i = 0; i < extras.length(); i++) {
                JSONObject aExtra = extras.getJSONObject(i);
                String key = aExtra.getString("key");
                String type = aExtra.getString("type");
                String value = aExtra.getString("value");
                if (type.equalsIgnoreCase("string")) {
                    intent.putExtra(key, value);
                } else if (type.equalsIgnoreCase("boolean") || type.equalsIgnoreCase("bool")) {
                    intent.putExtra(key, Boolean.parseBoolean(value));
                } else if (type.equalsIgnoreCase("byte")) {
                    intent.putExtra(key, Byte.parseByte(value));
                } else if (type.equalsIgnoreCase("char")) {
                    intent.putExtra(key, value.charAt(0));
                } else if (type.equalsIgnoreCase("short")) {
                    intent.putExtra(key, Short.parseShort(value));
                } else if (type.equalsIgnoreCase("int") || type.equalsIgnoreCase("integer")) {
                    intent.putExtra(key, Integer.parseInt(value));
                } else if (type.equalsIgnoreCase("float")) {
                    intent.putExtra(key, Float.parseFloat(value));
                } else if (type.equalsIgnoreCase("double")) {
                    intent.putExtra(key, Double.parseDouble(value));
                } else if (type.equalsIgnoreCase("charSequence")) {
                    intent.putExtra(key, (CharSequence) value);
                }
            }
        }
        if (args.has("flags")) {
            intent.setFlags(args.getInt("flags"));
        }
    }

    @Override
    public void dispose() {
        for (Integer x : new ArrayList<>(receivers.keySet())) {
            removeReceiver(x);
        }
    }

    public int registerReceiver(final String action, final int callbackID) {
        final int id = nextID;
        nextID++;

        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                JSONObject extras = new JSONObject();
                if (intent.getExtras() != null) {
                    Set<String> keys = intent.getExtras().keySet();
                    for (String k : keys) {
                        try {
                            extras.put(k, intent.getExtras().getSerializable(k));
                        } catch (JSONException e) {
                        }
                    }
                }
                objectModel.sendCallback(callbackID, null, extras);
            }
        };
        receivers.put(id, r);
        broadcast.registerReceiver(r, new IntentFilter(action));

        return id;
    }

    public void removeReceiver(int id) {
        broadcast.unregisterReceiver(receivers.remove(id));
    }

    public void sendBroadcast(JSONObject intentArguments) throws JSONException {
        Intent intent = new Intent();
        applyIntentOptions(intent, intentArguments);
        broadcast.sendBroadcast(intent, false);
    }
}
