/*
 * Lets scripts query broadcast state kept on blackboards. The constructor opens two boards by key
 * prefix; close, also run from dispose, closes both, and only the CtS board is searched.
 * findLatestBroadcast and findLatestPossibleBroadcast read SyncTaskState entries from the CtS
 * board, sort them newest first and turn a key into a broadcast name.
 * isBroadcastPlaybackForcefullyStopped resolves a command through the manager, reconciling a
 * server copy under a StC key with a local copy under the matching Local key and writing back so
 * the local copy follows the server.
 */
package com.lanraria.objectmodel;

import lifecycle.Disposable;

import com.google.inject.Inject;
import com.lanraria.json.Deserializer;
import com.lanraria.rpc.RPCHideMethod;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.fenbevio.blackboard.BlackboardException;
import com.lanraria.fenbevio.blackboard.BlackboardInterface;
import com.lanraria.fenbevio.blackboard.BlackboardManagerInterface;
import com.lanraria.fenbevio.blackboard.BlackboardPair;
import com.lanraria.fenbevio.filesync.SyncTaskState;
import com.lanraria.fenbevio.sitecaster.SiteCasterCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

@RPCInterface("siteCaster")
public class SiteCaster implements Disposable {
    private final BlackboardManagerInterface blackboardManager;
    private final BlackboardInterface stcBoard;
    private final BlackboardInterface ctsBoard;

    @Inject
    public SiteCaster(final BlackboardManagerInterface blackboardManager) {
        this.blackboardManager = blackboardManager;
        stcBoard = blackboardManager.Get("StC.ContentManagement.FolderSync.");
        ctsBoard = blackboardManager.Get("CtS.ContentManagement.FolderSync.");
    }

    /**
     * Example: "SiteCaster_News_42" becomes "News_42" and then "News". A key with no underscore
     * left after the removal makes substring throw StringIndexOutOfBoundsException.
     */
    private String GenerateBroadcastName(String key) {
        // Drops the "SiteCaster_" part and everything from the last "_" on
        String keyWOSC = key.replace("SiteCaster_", "");
        return keyWOSC.substring(0, keyWOSC.lastIndexOf("_"));
    }

    private String GetBlackboardCommand(String key) throws BlackboardException {

        // Example: "StC.SiteCaster.Broadcast.Status" becomes "Local.SiteCaster.Broadcast.Status";
        // replace acts on every occurrence of "StC." in the key.
        String local = key.replace("StC.", "Local.");

        // get all relevant data from boards
        String stcJson = (String) blackboardManager.GetNValue(key);
        // Both values are read through the manager by full key, not through the board objects; a
        // value that is not a String makes the cast throw ClassCastException.
        String lclJson = (String) blackboardManager.GetNValue(local);

        SiteCasterCommand stcCommand = null;
        SiteCasterCommand lclCommand = null;
        SiteCasterCommand command = null;

        // deserialize stcCommand and lclCommand; unreadable data counts as no command
        try {
            if (stcJson != null)
                stcCommand = (SiteCasterCommand) Deserializer.Deserialize(SiteCasterCommand.class, stcJson);
        } catch (Exception ex) {
        }
        try {
            if (lclJson != null)
                lclCommand = (SiteCasterCommand) Deserializer.Deserialize(SiteCasterCommand.class, lclJson);
        } catch (Exception ex) {
        }

        // local has precedence
        command = lclCommand != null ? lclCommand : stcCommand;

        // a command with a different id on the server replaces the local one
        if (stcCommand != null && lclCommand != null && !stcCommand.Id.equals(lclCommand.Id)) {
            // Clearing lclJson sends the next step into the write branch, so the server JSON
            // overwrites the local entry.
            lclJson = null;
            command = stcCommand;
        }

        // override newer command in local
        if (stcJson != null && lclJson == null)
            blackboardManager.Set(local, stcJson);
        else if (stcJson == null && lclJson != null) {
            // When the server entry is gone the local copy is deleted and null is returned, even
            // if lclCommand held content.
            blackboardManager.Remove(local);
            return null;
        }

        // Reached when both ids match, so the local command is used, or after the server copy was
        // written to local; unreadable JSON on one side falls back to the other, or leaves command
        // null.
        if (command != null && command.Content != null)
            return command.Content;

        return null;
    }

    @RPCHideMethod
    public void close() {
        stcBoard.Close();
        ctsBoard.Close();
    }

    /**
     * An object model that registered this module closes the boards with it.
     */
    @Override
    @RPCHideMethod
    public void dispose() {
        close();
    }

    /**
     * Returns the name of the newest entry whose state reports IsSynchronized, or null when none
     * does or no matching entry has a value.
     */
    public String findLatestBroadcast() throws BlackboardException {
        Iterable<BlackboardPair> broadcastBlackboardPairs = ctsBoard.FindAll(
                "SiteCaster_*");
        // newest first
        Comparator<BlackboardPair> broadcastBlackboardPairWithStateComparator = (
                o1, o2) -> ((SyncTaskState) o2.Value.Value).LastStepChangeTimeUtc
                        .compareTo(((SyncTaskState) o1.Value.Value).LastStepChangeTimeUtc);
        List<BlackboardPair> listBlackboardPairs = new ArrayList<>();
        Iterator<BlackboardPair> iterator = broadcastBlackboardPairs
                .iterator();
        while (iterator.hasNext()) {
            BlackboardPair element = iterator.next();
            // Entries without a value are dropped before sorting, since the comparator reads
            // LastStepChangeTimeUtc from every value it compares.
            if (element.Value.Value != null)
                listBlackboardPairs.add(element);
        }
        Collections.sort(listBlackboardPairs, broadcastBlackboardPairWithStateComparator);
        for (BlackboardPair blackboardPair : listBlackboardPairs) {
            if (((SyncTaskState) blackboardPair.Value.Value).IsSynchronized())
                return GenerateBroadcastName(blackboardPair.Key);
        }
        return null;
    }

    /**
     * Unlike findLatestBroadcast, returns the newest entry even while it is still syncing; null
     * only when no entry has a value.
     */
    public String findLatestPossibleBroadcast() throws BlackboardException {
        Iterable<BlackboardPair> broadcastBlackboardPairs = ctsBoard.FindAll(
                "SiteCaster_*");
        // Newest first, so get(0) is the entry with the latest LastStepChangeTimeUtc.
        // Synchronization state is ignored.
        Comparator<BlackboardPair> broadcastBlackboardPairWithStateComparator = (
                o1, o2) -> ((SyncTaskState) o2.Value.Value).LastStepChangeTimeUtc
                        .compareTo(((SyncTaskState) o1.Value.Value).LastStepChangeTimeUtc);
        List<BlackboardPair> listBlackboardPairs = new ArrayList<>();
        Iterator<BlackboardPair> iterator = broadcastBlackboardPairs
                .iterator();
        while (iterator.hasNext()) {
            BlackboardPair element = iterator.next();
            if (element.Value.Value != null)
                listBlackboardPairs.add(element);
        }
        Collections.sort(listBlackboardPairs, broadcastBlackboardPairWithStateComparator);
        if (listBlackboardPairs.isEmpty())
            return null;
        else
            return GenerateBroadcastName(listBlackboardPairs.get(0).Key);
    }

    /**
     * Example: content "false", or any text other than "true" in any letter case, gives true;
     * "true" gives false; no command or a BlackboardException gives false.
     */
    public Boolean isBroadcastPlaybackForcefullyStopped() {
        try {
            String command = GetBlackboardCommand("StC.SiteCaster.Broadcast.Status");
            return command != null && !Boolean.parseBoolean(command);
        } catch (BlackboardException e) {
            return false;
        }
    }
}
