/*
 * Forwards display-state queries and sleep and wake requests from RPC clients to the injected
 * ScreenPowerControl, adding no logic of its own.
 */
package com.lanraria.objectmodel.system;

import com.google.inject.Inject;
import com.lanraria.core.ScreenPowerControl;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;

@RPCInterface("system.power")
public class Power {

    private final ScreenPowerControl powerManager;

    @Inject
    public Power(ScreenPowerControl powerManager)
    {
        this.powerManager = powerManager;
    }

    @RPCMethod("getDisplayOn")
    public Boolean getDisplayOn()
    {
        return powerManager.isScreenOn();
    }

    @RPCMethod("sleep")
    public void goToSleep()
    {
        powerManager.goToSleep();
    }

    @RPCMethod("wakeUp")
    public void wakeUp()
    {
        powerManager.wakeUp();
    }
}
