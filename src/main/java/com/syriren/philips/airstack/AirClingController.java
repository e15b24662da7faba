/*
 * Runs the Cling UPnP stack as a bound Android service and turns its registry events into renderer
 * entries held by AirController. The constructor calls startStack, which binds
 * AndroidUpnpServiceImpl. When onServiceConnected delivers the service, the registry listener is
 * attached, devices already in the registry are replayed through it, and a search is sent. For
 * each MediaRenderer, the listener parses the remote description into an AirClingDMR. Only when
 * isPhilipsDMR() is true does it fill in name, model and icon and pass the renderer to
 * AirController.addDMR. Removals mark entries offline and broadcast a list-changed action, and
 * discoverDMRs repeats the replay and search on one worker thread.
 */
package com.syriren.philips.airstack;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.Icon;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;

public class AirClingController {
    private static final String CLING_VERSION = "cling-core-2.0-20130212.073142-5";

    private Application mApp;
    private AirClingController mAirClingController;
    /**
     * mServiceBound guards the unbindService call in stopStack, and mStackRunning stops startStack
     * from binding a second time.
     */
    private boolean mServiceBound = false;
    private boolean mStackRunning = false;
    /**
     * A pool with a single thread, so discoverDMRs passes run one at a time in the order they were
     * submitted.
     */
    private ThreadPoolExecutor mPool;
    private Set<AirDMR> mAirDMRs = new HashSet<AirDMR>();

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; discoverDMRs and
     * setAllDevicesOffline check it before using it.
     */
    private AndroidUpnpService mUPnPService;
    private AirRegistryListener mRegistryListener = new AirRegistryListener();

    /**
     * Remote discovery start, remote add and the replayed generic add all lead to
     * performDeviceAdd, and both kinds of removal lead to performDeviceRemoval. The same device
     * can therefore pass through performDeviceAdd more than once.
     */
    private class AirRegistryListener extends DefaultRegistryListener {
        @Override
        public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
            ALog.d(ALog.TAG_CLING, "AirClingController::remoteDeviceDiscoveryStarted name=" + device.getDisplayString());
            performDeviceAdd(device);
        }

        @Override
        public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex) {
            ALog.d(ALog.TAG_CLING, "AirClingController::remoteDeviceDiscoveryFailed");
        }

        @Override
        public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
            performDeviceAdd(device);
        }

        /**
         * Repeats for one UDN do not create duplicates: an AirClingDMR that AirController already
         * holds is reused and updated, and addDMR skips a UUID it already has.
         */
        private void performDeviceAdd(Device device) {
            if (device == null)
                return;

            String type = device.getType().getType();
            if (type == null)
                return;
            if (type.equalsIgnoreCase("MediaRenderer")) {
                ALog.d(ALog.TAG_CLING, "AirClingController::onRendererAdded name=" + device.getDisplayString());
                UDN udn = device.getIdentity().getUdn();
                // The lookup key is the UDN string, the same value later stored with setUUID, so a
                // rediscovered renderer maps back to its existing object.
                AirDMR airDMR = AirController.instance().getDMR(udn.toString());

                // reuse a renderer that is already known, otherwise create a new one
                AirClingDMR dmr = null;
                if (airDMR != null && airDMR instanceof AirClingDMR) {
                    dmr = (AirClingDMR) airDMR;
                } else {
                    dmr = new AirClingDMR();
                }

                // Only a remote device has a descriptor URL to parse; any other renderer is logged
                // and not added.
                if (device instanceof RemoteDevice) {
                    RemoteDevice remoteDevice = (RemoteDevice) device;
                    URL ddURL = remoteDevice.getIdentity().getDescriptorURL();
                    ALog.d(ALog.TAG_CLING,
                            "AirClingController::remoteDeviceAdded DMR name=" + device.getDisplayString() + ", udn=" + udn + ", dd=" + ddURL);
                    AirParseDeviceDescription parseDevice = new AirParseDeviceDescription();
                    // parse gets dmr before the isPhilipsDMR() check and the getBaseURL() call
                    // below read from it. A renderer that fails the check never reaches addDMR.
                    parseDevice.parse(dmr, ddURL);
                    if (dmr != null && dmr.isPhilipsDMR()) {
                        dmr.setUUID(udn.toString());
                        dmr.setName(device.getDetails().getFriendlyName());
                        dmr.setOnline(true);
                        // Any exception while the model string is built, such as a missing detail
                        // object, is swallowed, and the model keeps its previous value.
                        try {
                            String deviceModel = device.getDetails().getManufacturerDetails().getManufacturer() + " "
                                    + device.getDetails().getModelDetails().getModelName() + " "
                                    + device.getDetails().getModelDetails().getModelNumber();
                            dmr.setDeviceModel(deviceModel);
                        } catch (Exception e) {

                        }
                        Icon[] iconarray = device.getIcons();
                        // pick the widest icon
                        int bestWidth = 0;
                        Icon bestIcon = null;
                        for (int i = 0; i < iconarray.length; i++) {
                            if (iconarray[i].getWidth() > bestWidth) {
                                bestWidth = iconarray[i].getWidth();
                                bestIcon = iconarray[i];
                            }
                        }
                        if (bestIcon != null) {
                            // The icon URI is joined to the base URL with a slash, so base B and
                            // icon i/a.png give B/i/a.png.
                            dmr.setIconURI(dmr.getBaseURL() + "/" + bestIcon.getUri().toString());
                        }
                        // Runs even when no icon was chosen; AirClingDMR then skips the fetch but
                        // still broadcasts its icon-updated action.
                        dmr.downloadIcon();
                        AirController.instance().addDMR(dmr);
                    }
                } else {
                    ALog.d(ALog.TAG_CLING, "AirClingController::deviceAdded DMR name=" + device.getDisplayString() + ", udn=" + udn);
                }
            }
        }

        @Override
        public void remoteDeviceUpdated(Registry registry, RemoteDevice device) {
        }

        @Override
        public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
            ALog.d(ALog.TAG_CLING, "AirClingController::onRendererLost name=" + device.getDisplayString());
            performDeviceRemoval(device);
        }

        /**
         * The entry is only marked offline and is not removed, so a later add for the same UDN
         * reuses it. The list-changed broadcast goes out even when no entry matched.
         */
        private void performDeviceRemoval(Device device) {
            if (device == null)
                return;

            String type = device.getType().getType();
            if (type == null)
                return;
            if (type.equalsIgnoreCase("MediaRenderer")) {
                UDN udn = device.getIdentity().getUdn();
                AirDMR dmr = AirController.instance().getDMR(udn.toString());
                if (dmr != null) {
                    dmr.setOnline(false);
                }
                AirIntents.broadcastAction(AirIntents.createControllerAction(AirIntents.ACTION_CTL_DMR_LIST_CHANGED), udn.toString());
            }
        }

        @Override
        public void localDeviceAdded(Registry registry, LocalDevice device) {
            ALog.d(ALog.TAG_CLING, "AirClingController::localDeviceAdded name=" + device.getDisplayString());
        }

        @Override
        public void localDeviceRemoved(Registry registry, LocalDevice device) {
            ALog.d(ALog.TAG_CLING, "AirClingController::localDeviceRemoved name=" + device.getDisplayString());
        }

        @Override
        public void deviceAdded(Registry registry, Device device) {
            ALog.d(ALog.TAG_CLING, "AirClingController::deviceAdded name=" + device.getDisplayString());
            performDeviceAdd(device);
        }

        @Override
        public void deviceRemoved(Registry registry, Device device) {
            ALog.d(ALog.TAG_CLING, "AirClingController::deviceRemoved name=" + device.getDisplayString());
            performDeviceRemoval(device);
        }

        @Override
        public void beforeShutdown(Registry registry) {
            ALog.d(ALog.TAG_CLING, "AirClingController::beforeShutdown");
        }

        @Override
        public void afterShutdown() {
            ALog.d(ALog.TAG_CLING, "AirClingController::afterShutdown");
        }

    }

    /**
     * The logging switch is copied from AirController once, here, so later changes there are not
     * picked up. The stack starts before the constructor returns.
     */
    public AirClingController(Application app) {
        mApp = app;
        mAirClingController = this;
        ALog.setLoggingEnabled(AirController.instance().isLoggingEnabled());
        mPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
        startStack();
    }

    /**
     * keepAlive runs before binding. bindService returns at once and the service arrives later
     * through onServiceConnected, so mUPnPService stays null until then. Calling this while the
     * stack is running does nothing, and after stopStack it binds again.
     */
    public void startStack() {
        ALog.d(ALog.TAG_CLING, "AirClingController::startStack() version=" + CLING_VERSION);
        if (!mStackRunning) {
            synchronized (this) {
                CustomWifiManager customWifiManager = CustomWifiManager.getInstance(mApp.getApplicationContext());
                customWifiManager.keepAlive();
                mApp.bindService(new Intent(mApp, AndroidUpnpServiceImpl.class), mServiceConnection, Context.BIND_AUTO_CREATE);
                mServiceBound = true;
                mStackRunning = true;
            }
        }
    }

    /**
     * Unbinds only while bound. mUPnPService is not cleared here; only onServiceDisconnected
     * resets it.
     */
    public void stopStack() {
        if (mStackRunning) {
            synchronized (this) {
                if (mServiceBound) {
                    if (mApp != null && mServiceConnection != null) {
                        mApp.unbindService(mServiceConnection);
                        mServiceBound = false;
                    }
                }
                mStackRunning = false;
            }
        }
        ALog.d(ALog.TAG_CLING, "AirClingController::stopStack() version=" + CLING_VERSION);
    }

    /**
     * Queued on the worker thread, and it does nothing while the service is unconnected. Each
     * cached remote device has its identity refreshed in the registry and is replayed through
     * remoteDeviceAdded, so it is parsed and offered to AirController again. A fresh search is
     * then sent.
     */
    public void discoverDMRs() {
        if (mPool != null) {
            mPool.execute(new Runnable() {
                public void run() {
                    ALog.d(ALog.TAG_CLING, "AirClingController::discoverDMRs");
                    if (mUPnPService != null) {
                        for (RemoteDevice d : mUPnPService.getRegistry().getRemoteDevices()) {
                            mUPnPService.getRegistry().update(d.getIdentity());
                            mRegistryListener.remoteDeviceAdded(mUPnPService.getRegistry(), d);
                        }
                        mUPnPService.getControlPoint().search();
                    }
                }
            });
        }
    }

    public void discoverDMSs() {

    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ALog.d(ALog.TAG_CLING, "AirClingController::onServiceConnected");
            mUPnPService = (AndroidUpnpService) service;

            // Get ready for future device advertisements
            mUPnPService.getRegistry().addListener(mRegistryListener);

            // Now add all devices to the list we already know about
            for (Device device : mUPnPService.getRegistry().getDevices()) {
                // The listener is attached before this replay so devices registered in between are
                // still reported. Such a device may reach performDeviceAdd twice, which it handles
                // by reusing the entry.
                mRegistryListener.deviceAdded(mUPnPService.getRegistry(), device);
            }
            // Search asynchronously for all devices, they will respond soon
            mUPnPService.getControlPoint().search();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            ALog.d(ALog.TAG_CLING, "AirClingController::onServiceDisconnected");
            // Only drops the reference; renderer entries keep their current online state.
            mUPnPService = null;
        }
    };

    /**
     * Marks each online entry in mAirDMRs offline, then, when the service is connected, empties
     * Cling's cache of remote devices. The broadcast carries a null UUID because it covers all
     * renderers rather than one.
     */
    public void setAllDevicesOffline() {
        ALog.d(ALog.TAG_CLING, "AirClingController::setAllDevicesOffline");
        synchronized (this) {
            Iterator<AirDMR> iterator = mAirDMRs.iterator();
            AirDMR dmr;
            while (iterator.hasNext()) {
                dmr = iterator.next();
                if (dmr.isOnline())
                    dmr.setOnline(false);
            }
        }

        if (mUPnPService != null) {
            mUPnPService.getRegistry().removeAllRemoteDevices();
        }

        AirIntents.broadcastAction(AirIntents.createControllerAction(AirIntents.ACTION_CTL_DMR_LIST_CHANGED), null);
    }

    public String getVersion() {
        return CLING_VERSION;
    }
}
