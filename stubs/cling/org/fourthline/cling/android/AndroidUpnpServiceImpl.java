// Stands in for Cling 2.0 (org.fourthline.cling): a small replacement written for this project.
package org.fourthline.cling.android;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

/**
 * Runs the UPnP stack while the service exists: onCreate starts the registry and the SSDP socket,
 * onDestroy (after the last unbind) stops them. onBind returns a local binder that is the
 * AndroidUpnpService, so it must run in the client's process.
 */
public class AndroidUpnpServiceImpl extends Service {
    private Registry registry;
    private ControlPoint controlPoint;
    private final IBinder binder = new LocalBinder();

    protected class LocalBinder extends Binder implements AndroidUpnpService {
        public Registry getRegistry() {
            return registry;
        }

        public ControlPoint getControlPoint() {
            return controlPoint;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registry = new Registry();
        controlPoint = new ControlPoint(registry);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        controlPoint.shutdown();
        registry.shutdown();
        super.onDestroy();
    }
}
