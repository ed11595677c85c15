/*
 * Reads SiteCaster state from blackboards. Both find methods list every CtS entry matching
 * SiteCaster_*, drop those without a state, sort the rest newest first by last step change time
 * and turn a key into a broadcast name. The status check reconciles an StC command with its Local
 * copy, then reads the command's content as a flag.
 */
package com.lanraria.fenbevio.sitecaster;

import com.lanraria.json.Deserializer;
import com.lanraria.rpc.RPCHideMethod;
import com.lanraria.fenbevio.blackboard.BlackboardException;
import com.lanraria.fenbevio.blackboard.BlackboardInterface;
import com.lanraria.fenbevio.blackboard.BlackboardManagerInterface;
import com.lanraria.fenbevio.blackboard.BlackboardPair;
import com.lanraria.fenbevio.filesync.SyncTaskState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SiteCasterComponent
{
	private final BlackboardInterface stcBoard;

	private final BlackboardInterface ctsBoard;

	private final BlackboardManagerInterface blackboardManager;

	public SiteCasterComponent(BlackboardManagerInterface blackboardManager)
	{
		this.blackboardManager = blackboardManager;
		stcBoard = blackboardManager.Get( "StC.ContentManagement.FolderSync." );
		ctsBoard = blackboardManager.Get( "CtS.ContentManagement.FolderSync." );
	}

	private String GenerateBroadcastName( String name )
	{
		// Removes every SiteCaster_ occurrence, then cuts at the last underscore:
		// SiteCaster_Lobby_3 gives Lobby_3, then Lobby. A name with no underscore left makes
		// substring throw StringIndexOutOfBoundsException.
		String result = name.replace( "SiteCaster_", "" );
		return result.substring( 0, result.lastIndexOf( '_' ) );
	}

	private String GetBlackboardCommand(String key) throws BlackboardException {
		// Replaces every StC. occurrence, so StC.SiteCaster.Broadcast.Status maps to
		// Local.SiteCaster.Broadcast.Status.
		String localKey = key.replace( "StC.", "Local." );
		String localValue = null;
		String stcValue = null;
		SiteCasterCommand localCommand = null;
		SiteCasterCommand stcCommand = null;
		stcValue = (String) blackboardManager.GetNValue( key );
		localValue = (String) blackboardManager.GetNValue( localKey );

		try {
			if (stcValue != null) {
				stcCommand = (SiteCasterCommand)Deserializer.Deserialize( SiteCasterCommand.class, stcValue );
			}
		}
		catch (Exception ex) {
			// an unreadable command is treated as absent
		}
		try {
			if (localValue != null) {
				localCommand = (SiteCasterCommand)Deserializer.Deserialize( SiteCasterCommand.class, localValue );
			}
		}
		catch (Exception ex) {
			// an unreadable command is treated as absent
		}

		// The local copy is preferred, but when both parse and their Ids differ the StC command
		// wins and the local raw value is treated as missing so it is overwritten below.
		SiteCasterCommand command = localCommand != null ? localCommand : stcCommand;
		if (stcCommand != null && localCommand != null && !stcCommand.Id.equals( localCommand.Id )) {
			localValue = null;
			command = stcCommand;
		}

		// StC present and local missing or stale: copy the StC text to the local key. StC missing:
		// delete the local copy and return null even if it parsed. A local value that exists but
		// fails to parse is not replaced.
		if (stcValue != null && localValue == null) {
			blackboardManager.Set( localKey, stcValue );
		}
		else if (stcValue == null && localValue != null) {
			blackboardManager.Remove( localKey );
			return null;
		}

		return command != null ? command.Content : null;
	}

	@RPCHideMethod
	public void close(){
		stcBoard.Close();
		ctsBoard.Close();
	}

	public String findLatestBroadcast() throws BlackboardException {
		Iterable<BlackboardPair> resultSet = ctsBoard.FindAll("SiteCaster_*");
		Comparator comparator = (Comparator<BlackboardPair>) (first, second) -> 
		{
			SyncTaskState lstate = (SyncTaskState) first.Value.Value;
			SyncTaskState rstate = (SyncTaskState) second.Value.Value;
			// Comparing the second state with the first sorts newest first; an entry at time 2
			// comes before one at time 1.
			return rstate.LastStepChangeTimeUtc.compareTo( lstate.LastStepChangeTimeUtc );
		};

		List<BlackboardPair> list = new ArrayList<BlackboardPair>();
		for (BlackboardPair bbpair : resultSet) {
			if ( bbpair.Value.Value != null ) {
				list.add(bbpair);
			}
		}
		Collections.sort( list, comparator );
		// Skips newer unsynchronized entries; null when none is synchronized.
		for (BlackboardPair pair : list) {
			if ( ((SyncTaskState) pair.Value.Value).IsSynchronized() ) {
				return GenerateBroadcastName(pair.Key);
			}
		}

		return null;
	}

	/**
	 * Ignores sync status. Sorting is newest first, so the first entry has the latest
	 * LastStepChangeTimeUtc. Returns null when no entry has a state.
	 */
	public String findLatestPossibleBroadcast() throws BlackboardException {
		Iterable<BlackboardPair> resultSet = ctsBoard.FindAll("SiteCaster_*");
		Comparator comparator = (Comparator<BlackboardPair>) (first, second) -> 
		{
			SyncTaskState lstate = (SyncTaskState) first.Value.Value;
			SyncTaskState rstate = (SyncTaskState) second.Value.Value;
			return rstate.LastStepChangeTimeUtc.compareTo( lstate.LastStepChangeTimeUtc );
		};

		List<BlackboardPair> list = new ArrayList<BlackboardPair>();
		for (BlackboardPair bbpair : resultSet) {
			if ( bbpair.Value.Value != null ) {
				list.add(bbpair);
			}
		}
		Collections.sort( list, comparator );
		return list.isEmpty() ? null : GenerateBroadcastName(list.get(0).Key);
	}

	public Boolean isBroadcastPlaybackForcefullyStopped() {
		String value = null;
		try {
			value = GetBlackboardCommand( "StC.SiteCaster.Broadcast.Status" );
		}
		catch (BlackboardException ex) {
			return false;
		}

		// True only for present content other than true, ignoring case, such as false or stop; no
		// command or a blackboard error gives false. The lookup may also write or remove the Local
		// key.
		return (value != null && !Boolean.parseBoolean( value ));
	}
}
