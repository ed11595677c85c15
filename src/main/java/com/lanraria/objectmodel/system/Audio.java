/*
 * Reads and sets per-stream audio volume over RPC as a fraction of each stream's maximum.
 */
package com.lanraria.objectmodel.system;

import android.media.AudioManager;

import com.google.inject.Inject;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;

@RPCInterface( "system.audio" )

public class Audio {

  final AudioManager audioManager;

  @Inject
  public Audio(AudioManager audioManager) {
    this.audioManager = audioManager;
  }

  @RPCMethod( "volume" )
  public float getVolume(final int stream) {
    // For example, volume 7 of maximum 15 returns about 0.47.
    return (float)audioManager.getStreamVolume(stream) / (float)audioManager.getStreamMaxVolume(stream);
  }

  @RPCMethod( "volume" )
  public void setVolumeForStream(float percent, final int stream) {
    // The cast truncates, so 0.5 of maximum 15 gives 7. Flag 0 shows no volume UI, and a refused
    // change is silently ignored.
    int streamVolume = (int) (percent * audioManager.getStreamMaxVolume(stream));
    try {
      audioManager.setStreamVolume(stream, streamVolume, 0);
    } catch (SecurityException e) {
      // changing the volume is not permitted; ignored
    }
  }
}
