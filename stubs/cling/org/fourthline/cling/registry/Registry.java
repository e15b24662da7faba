// Stands in for Cling 2.0 (org.fourthline.cling): a small replacement written for this project.
package org.fourthline.cling.registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.types.UDN;

/**
 * The known remote devices, keyed by UDN. Each device expires when its max-age runs out without a
 * fresh announcement (checked every second). Listener callbacks run in order on the registry's own
 * thread ("cling-registry"), never on the caller's.
 */
public class Registry {
    private static final int DISCOVERED = 0, FAILED = 1, UPDATED = 2, REMOVED = 3, BEFORE_SHUTDOWN = 4, AFTER_SHUTDOWN = 5;

    private final Map<String, RemoteDevice> remoteDevices = new LinkedHashMap<String, RemoteDevice>();
    private final Map<String, Long> expiry = new HashMap<String, Long>();
    private final List<RegistryListener> listeners = new CopyOnWriteArrayList<RegistryListener>();
    private final ScheduledExecutorService executor;

    public Registry() {
        executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "cling-registry");
                t.setDaemon(true);
                return t;
            }
        });
        executor.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                removeExpired();
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    public void addListener(RegistryListener listener) {
        listeners.add(listener);
    }

    /**
     * Only remote devices are held, so this equals getRemoteDevices; in Cling, getDevices also
     * returns the local devices.
     */
    public synchronized Collection<Device> getDevices() {
        return new ArrayList<Device>(remoteDevices.values());
    }

    public synchronized Collection<RemoteDevice> getRemoteDevices() {
        return new ArrayList<RemoteDevice>(remoteDevices.values());
    }

    /** Refreshes the expiry of a known device and reports it updated; false if the UDN is unknown. */
    public boolean update(RemoteDeviceIdentity identity) {
        RemoteDevice device;
        synchronized (this) {
            String key = identity.getUdn().toString();
            device = remoteDevices.get(key);
            if (device == null) {
                return false;
            }
            expiry.put(key, expiresAt(identity));
        }
        post(UPDATED, device, null);
        return true;
    }

    /** Adds a device whose description was read (discovery started, then added); a known UDN is only updated. */
    public void addRemoteDevice(RemoteDevice device) {
        if (update(device.getIdentity())) {
            return;
        }
        synchronized (this) {
            String key = device.getIdentity().getUdn().toString();
            remoteDevices.put(key, device);
            expiry.put(key, expiresAt(device.getIdentity()));
        }
        post(DISCOVERED, device, null);
    }

    /** Reports a device whose description could not be read; it is not added. */
    public void discoveryFailed(RemoteDevice device, Exception ex) {
        post(FAILED, device, ex);
    }

    /** Removes a device that said goodbye (ssdp:byebye). */
    public void removeRemoteDevice(UDN udn) {
        RemoteDevice device;
        synchronized (this) {
            device = remoteDevices.remove(udn.toString());
            expiry.remove(udn.toString());
        }
        if (device != null) {
            post(REMOVED, device, null);
        }
    }

    public void removeAllRemoteDevices() {
        List<RemoteDevice> removed;
        synchronized (this) {
            removed = new ArrayList<RemoteDevice>(remoteDevices.values());
            remoteDevices.clear();
            expiry.clear();
        }
        for (RemoteDevice device : removed) {
            post(REMOVED, device, null);
        }
    }

    /** Removes all devices between beforeShutdown and afterShutdown, then ends the registry thread. */
    public void shutdown() {
        post(BEFORE_SHUTDOWN, null, null);
        removeAllRemoteDevices();
        post(AFTER_SHUTDOWN, null, null);
        executor.shutdown();
    }

    private void removeExpired() {
        List<RemoteDevice> removed = new ArrayList<RemoteDevice>();
        synchronized (this) {
            long now = System.currentTimeMillis();
            Iterator<Map.Entry<String, Long>> it = expiry.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Long> entry = it.next();
                if (entry.getValue() < now) {
                    removed.add(remoteDevices.remove(entry.getKey()));
                    it.remove();
                }
            }
        }
        for (RemoteDevice device : removed) {
            post(REMOVED, device, null);
        }
    }

    private static long expiresAt(RemoteDeviceIdentity identity) {
        return System.currentTimeMillis() + identity.getMaxAgeSeconds() * 1000L;
    }

    /**
     * Each event becomes one task on the single registry thread, so callbacks keep their posting
     * order; Cling instead hands listener callbacks to its registry listener executor, a thread
     * pool by default, so there they can overlap.
     */
    private void post(final int event, final RemoteDevice device, final Exception ex) {
        executor.execute(new Runnable() {
            public void run() {
                for (RegistryListener listener : listeners) {
                    try {
                        switch (event) {
                        // Discovery started and added arrive back to back here, after the
                        // description is read; Cling reports discovery started before it fetches
                        // the description.
                        case DISCOVERED:
                            listener.remoteDeviceDiscoveryStarted(Registry.this, device);
                            listener.remoteDeviceAdded(Registry.this, device);
                            break;
                        case FAILED:
                            // Here no discovery-started call comes before the failure, while in
                            // Cling a failure follows the started call for that device.
                            listener.remoteDeviceDiscoveryFailed(Registry.this, device, ex);
                            break;
                        case UPDATED:
                            listener.remoteDeviceUpdated(Registry.this, device);
                            break;
                        case REMOVED:
                            listener.remoteDeviceRemoved(Registry.this, device);
                            break;
                        case BEFORE_SHUTDOWN:
                            listener.beforeShutdown(Registry.this);
                            break;
                        case AFTER_SHUTDOWN:
                            listener.afterShutdown();
                            break;
                        }
                    } catch (RuntimeException e) {
                        // the executor would swallow it silently
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
