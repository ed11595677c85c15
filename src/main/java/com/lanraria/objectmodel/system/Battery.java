/*
 * Exposes the device battery state to RPC clients as a JSON object with percentage, plugged and
 * status fields. The constructor registers a receiver for battery-changed broadcasts and builds
 * the first snapshot from the Intent that registration returns. Each later broadcast builds a new
 * snapshot; only when it differs from the stored one is it stored and pushed to every registered
 * callback id through the object model. getStatus reads the stored snapshot, and dispose
 * unregisters the receiver.
 */
package com.lanraria.objectmodel.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import lifecycle.Disposable;

import com.google.inject.Inject;
import com.lanraria.core.BroadcastSender;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCHideMethod;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@RPCInterface("system.battery")
public class Battery  implements Disposable {

    private  final ObjectModel objectModel;
    private  final BroadcastSender broadcast;
    private  final BatteryStatusReceiver batteryStatusReceiver;
    private BatteryStatus status;

    /**
     * Callback ids added by registerChangedListener; every access, including the notification
     * loop, holds this list's monitor. Duplicates are kept, so an id registered twice gets two
     * callbacks per change.
     */
    private final List<Integer> changeListeners;


    @Inject
    public Battery(BroadcastSender broadcast, ObjectModel objectModel)
    {
        this.broadcast = broadcast;
        this.objectModel = objectModel;
        this.batteryStatusReceiver = new BatteryStatusReceiver();
        this.changeListeners = new ArrayList<Integer>();

        IntentFilter batteryChangedFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        // The returned Intent becomes the initial snapshot; if it is null, BatteryStatus keeps its
        // defaults of 100 percent, ac and full.
        Intent intent = broadcast.registerReceiver(this.batteryStatusReceiver, batteryChangedFilter);

        this.status = new BatteryStatus(intent);
    }

    class BatteryStatusReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            BatteryStatus currentStatus = new BatteryStatus(intent);

            // Broadcasts that repeat the same percentage, plug source and status are dropped here,
            // so listeners hear only about real changes.
            if (status != null && status.equals(currentStatus)) return;

            status = currentStatus;

            synchronized (changeListeners)
            {
                for (int listener : changeListeners)
                {
                    // Callbacks are sent while the lock is held, so register and unregister calls
                    // from other threads wait until this loop finishes.
                    objectModel.sendCallback(listener, null, status.toJSON());
                }
            }
        }
    }


    @Override
    @RPCHideMethod
    public void dispose() {
        broadcast.unregisterReceiver(batteryStatusReceiver);
    }

    @RPCMethod("status")
    public JSONObject getStatus()
    {
        return status.toJSON();
    }

    @RPCMethod("registerChangedListener")
    public void registerChangedListener(int listener)
    {
        synchronized (changeListeners)
        {
            changeListeners.add(listener);
        }
    }

    @RPCMethod("unregisterChangedListener")
    public void unregisterChangedListener(int listener)
    {
        synchronized (changeListeners)
        {
            // Integer.valueOf makes this List.remove(Object), which removes the first matching id;
            // passing the int would call remove(int index). An unknown id leaves the list
            // unchanged.
            changeListeners.remove(Integer.valueOf(listener));
        }
    }

    /**
     * Snapshot of one battery broadcast; equals compares all three fields, and that comparison is
     * what suppresses duplicate notifications.
     */
    static class BatteryStatus
    {
        private int percentage;
        private String plugged;
        private String status;

        private String getPluggedString(int pluggedType)
        {
            switch (pluggedType) {
                // Zero in the plugged extra means no power source, reported as "battery"; any
                // source other than AC or USB becomes "unknown".
                case 0:
                    return "battery";
                case BatteryManager.BATTERY_PLUGGED_AC:
                    return "ac";
                case BatteryManager.BATTERY_PLUGGED_USB:
                    return "usb";
                default:
                    return "unknown";
            }
        }

        private String getStatusString(int statusType)
        {
            switch (statusType)
            {
                case BatteryManager.BATTERY_STATUS_CHARGING: return "charging";
                case BatteryManager.BATTERY_STATUS_DISCHARGING: return "discharging";
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING: return "not-charging";
                case BatteryManager.BATTERY_STATUS_FULL: return "full";
                default: return "unknown";
            }
        }

        public BatteryStatus(Intent batteryInitialsStatus)
        {
            this.percentage =  100;
            this.plugged = "ac";
            this.status = "full";

            if (batteryInitialsStatus == null)
            {
                return;
            }

            int level = batteryInitialsStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryInitialsStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int statusInt = batteryInitialsStatus.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL);
            int pluggedInt = batteryInitialsStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);

            // Percentage is level over scale, rounded: level 45 with scale 50 gives round(90.0) =
            // 90. A missing level (-1) or a non-positive scale leaves 0, so an Intent without
            // these extras reports 0 percent, while a missing status or plug extra still defaults
            // to full and ac.
            this.percentage = 0;
            if (level >= 0 && scale > 0) {
                this.percentage = (Math.round(100.0f * level / scale));
            }

            this.status = getStatusString(statusInt);
            this.plugged = getPluggedString(pluggedInt);
        }

        private JSONObject toJSON()
        {
            JSONObject json = new JSONObject();
            try {
                json.put("percentage", this.percentage);
                json.put("plugged", this.plugged);
                json.put("status", this.status);
            }
            catch (JSONException e1) {}
            return json;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof BatteryStatus))
            {
                return false;
            }

            BatteryStatus o = (BatteryStatus)obj;

            return this.percentage == o.percentage &&
                    this.plugged.equals(o.plugged) &&
                    this.status.equals(o.status);
        }
    }

}
