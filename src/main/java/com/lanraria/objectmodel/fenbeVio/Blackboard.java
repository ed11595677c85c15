/*
 * Exposes the default blackboard from the injected manager over RPC so callers can list, remove
 * and set key/value entries. Every method fetches the board afresh through getBlackBoard, and each
 * one skips its work when no board is available.
 */
package com.lanraria.objectmodel.fenbeVio;

import android.util.Log;

import com.google.inject.Inject;
import com.lanraria.lang.KeyValuePair;
import com.lanraria.rpc.MethodAccessibleUnlicensed;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.fenbevio.blackboard.BlackboardException;
import com.lanraria.fenbevio.blackboard.BlackboardInterface;
import com.lanraria.fenbevio.blackboard.BlackboardManagerInterface;
import com.lanraria.fenbevio.blackboard.BlackboardPair;

import java.util.ArrayList;

import org.json.JSONException;

@RPCInterface("fenbeVio.blackboard")
public class Blackboard {

    private final BlackboardManagerInterface blackboardManager;

    @Inject
    public Blackboard(BlackboardManagerInterface blackboardManager) {
        this.blackboardManager = blackboardManager;
    }

    /**
     * Passes null to the manager's Get and returns whatever it gives; a missing manager also
     * yields null.
     */
    private BlackboardInterface getBlackBoard(){
        if (blackboardManager == null) return null;
        return blackboardManager.Get(null);
    }

    @MethodAccessibleUnlicensed
    public ArrayList<KeyValuePair> getAll(String filter){
        try {
            BlackboardInterface blackboard = getBlackBoard();
            if(blackboard == null) return null;
            Iterable<BlackboardPair> data = blackboard.FindAll(filter);
            ArrayList<KeyValuePair> keyValuePairs = new ArrayList<>();
            for (BlackboardPair pair: data) {
                // Unwraps the stored value one level, so callers get pair.Value.Value rather than
                // the wrapper object.
                keyValuePairs.add(new KeyValuePair(pair.Key, pair.Value.Value));
            }

            return keyValuePairs;
        }catch (Exception ex){
            Log.e("BlackBoard", "Blackboard exception: " + ex.getMessage());
        }

        return null;
    }

    public void remove(String key){
        BlackboardInterface blackboard = getBlackBoard();
        if(blackboard == null) return;
        blackboard.Remove(key);
    }

    public void set(KeyValuePair keyValuePair){
        BlackboardInterface blackboard = getBlackBoard();
        if(blackboard == null) return;
        try {
            blackboard.SetValue(keyValuePair.key, keyValuePair.value);
        } catch (BlackboardException ex) {
            Log.e("BlackBoard", "Blackboard exception: " + ex.getMessage());
            // Rethrows as an unchecked exception so the RPC caller sees the failure, unlike
            // getAll, which only logs and returns null.
            throw new IllegalArgumentException(ex);
        }
    }

    public void set(String key, Object value) throws JSONException {
        set(new KeyValuePair(key, value));
    }

}
