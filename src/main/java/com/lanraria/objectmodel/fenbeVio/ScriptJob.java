/*
 * Relays script-job events from a Guava event bus to a client through RPC callbacks. The
 * constructor subscribes the instance to the bus. setOnAddedCallback stores one start callback ID
 * and one abort callback ID. handleScriptJobExecution forwards each ScriptJobEvent to whichever of
 * the two matches its abort flag. finish goes the other way, posting a ScriptJobResult onto the
 * same bus, and dispose ends the subscription.
 */
package com.lanraria.objectmodel.fenbeVio;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import android.util.Log;

import lifecycle.Disposable;

import com.google.inject.Inject;
import com.lanraria.core.BroadcastSender;
import com.lanraria.core.PackageInfoProvider;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.BroadcastRpcInterface;
import com.lanraria.rpc.MethodAccessibleUnlicensed;
import com.lanraria.rpc.RPCHideMethod;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.fenbevio.jobs.ScriptJobEvent;
import com.lanraria.fenbevio.jobs.ScriptJobResult;

@RPCInterface("fenbeVio.scriptJob")
public class ScriptJob implements Disposable {

  private static final String NAMESPACE = "com.lanraria.objectmodel.fenbeVio.scriptJob.";

  public static final String START_EXECUTE_SCRIPT =
    NAMESPACE + "startExecuteScript";

  public static final String ABORT_SCRIPT_EXECUTION =
    NAMESPACE + "abortScriptExecution";


  private final PackageInfoProvider packageManagerProvider;
  private final ObjectModel objectModel;

  private final BroadcastRpcInterface broadcastRpc;
  private Integer startScriptCallbackID;
  private Integer abortCallbackID;
  private final EventBus eventBus;
  private BroadcastRpcInterface.BroadcastDispatcherInterface dispatcher;

  @Inject
  public ScriptJob(
    ObjectModel objectModel, BroadcastSender broadcastSender, PackageInfoProvider packageInfoProvider, BroadcastRpcInterface broadcastRpc,
    EventBus eventBus
  ) {
    this.objectModel = objectModel;
    this.packageManagerProvider = packageInfoProvider;
    this.broadcastRpc = broadcastRpc;
    this.eventBus = eventBus;

    // Subscribing here means events can arrive before setOnAddedCallback runs; until then the null
    // checks in the handler drop them.
    eventBus.register(this);
  }

  @RPCHideMethod
  @Override
  public void dispose() {
    if (dispatcher != null) {
      dispatcher.dispose();
    }
    eventBus.unregister(this);
  }

  public void finish(String id, int errorCode, String errorString) {
    Log.i("ScriptJob", String.format("Script job %s has finished.", id));
    // The result reaches whichever bus subscribers accept ScriptJobResult; it is not sent to a
    // callback directly.
    eventBus.post(new ScriptJobResult(id, errorCode, errorString));
  }

  @Subscribe
  public void handleScriptJobExecution(ScriptJobEvent event) {
    // The abort flag picks the callback: a start event sends the job ID and the script, and an
    // abort event sends only the ID. If the matching ID is unset the event is dropped, so an abort
    // event that arrives before any callback was set sends nothing.
    if (startScriptCallbackID != null && !event.getAbort()) {
      objectModel.sendCallback(startScriptCallbackID, null, event.getId(), event.getScript());
    } else if (abortCallbackID != null && event.getAbort()) {
      objectModel.sendCallback(abortCallbackID, null, event.getId());
    }
  }

  @MethodAccessibleUnlicensed
  public void setOnAddedCallback(int startID, int abortID) {
    // Each call overwrites both IDs, so only the most recent caller's callbacks are notified.
    startScriptCallbackID = startID;
    abortCallbackID = abortID;
  }
}
