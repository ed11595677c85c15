// A stand-in for the mDNS discovery of the device's wireless adb services: it finds the ports that
// a running adb daemon stand-in advertises for the service type and posts them to the LiveData.
package adb;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;

public final class ServiceDiscovery {
    private final String serviceType;
    private final MutableLiveData<Integer> port;

    public ServiceDiscovery(Context context, String serviceType, MutableLiveData<Integer> port) {
        this.serviceType = serviceType;
        this.port = port;
    }

    public void start() {
        Integer found = AdbDaemon.lookup(serviceType);
        if (found != null) {
            port.postValue(found);
        }
    }

    public void stop() {
    }
}
