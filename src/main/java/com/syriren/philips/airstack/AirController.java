/*
 * Holds the process-wide sets of renderers and servers, reached through instance(), and starts and
 * stops AirService. start stores the application and flags and starts the service once, and
 * shutdown stops the stack and then the service. addDMR holds renderers back in a temporary set
 * until AirService reports a renderer with isPhilipsDMR() true. It then adopts that set as the
 * renderer list and broadcasts list changes from then on. UUID lookups scan a set with equals
 * against a probe object built from the UUID, and the online and playing queries copy matches into
 * new sets.
 */
package com.syriren.philips.airstack;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AirController {
	/**
	 * Created on the first instance() call.
	 */
	private static AirController _instance = null;
	private Set<AirDMR> mDMRs = new HashSet<AirDMR>();
	/**
	 * Holds renderers seen before the first isPhilipsDMR() renderer; after that, mDMRs refers to
	 * this same set.
	 */
	private Set<AirDMR> mTempDMRs = new HashSet<AirDMR>();
	private Set<AirDMS> mDMSs = new HashSet<AirDMS>();
	private Application mApp = null;
	private Intent mServiceIntent = null;
	private boolean mLoggingEnabled = false;
	private boolean mRedirectLogs = false;
    private boolean mAMAdevId = true;

	/**
	 * Calls AirService.goForeground on a background thread; a failure is only logged, and the
	 * result string is always empty.
	 */
	public static class goForegroundAsynch extends AsyncTask<Object, Void, String> {

		@Override
		protected void onPostExecute(String result) {

		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected String doInBackground(Object... params) {
			try {
				AirService.goForeground();
			}
			catch (Exception e) {
				ALog.e(ALog.TAG_ACTIVITY, "goForegroundAsynch():" + e.getMessage());
			}
			return "";
		}
	}
	
    private AirController() {};

    public static AirController instance() {
        if (_instance == null) {
        	_instance = new AirController();
        }
        return _instance;
    }
	
	/**
	 * A null argument is ignored. For example, renderers A and B without the flag are parked with
	 * no broadcast. When renderer C with the flag arrives, the list becomes {A, B, C} and one
	 * list-changed broadcast names C.
	 */
	public void addDMR(AirDMR dmr) {
		synchronized (this) {
			if (dmr != null) {
				// Until the first isPhilipsDMR() renderer arrives, other renderers are parked in
				// mTempDMRs without a list-changed broadcast.
				if (!AirService.isPhilipsDMRPreviouslyFound()){
					if (dmr.isPhilipsDMR()){
						// first Philips renderer: the temporarily collected renderers become the list
						AirService.setPhilipsDMRFound();
						// The temporary set itself becomes the list, not a copy, so mDMRs and
						// mTempDMRs now share one set.
						mDMRs = mTempDMRs;
						if ((getDMR(dmr.getUUID())) == null) {
							mDMRs.add(dmr);
							ALog.d(ALog.TAG_SERVICE, "AirController()::addDMR: added : DMR4a:" + dmr.getName());
						} else {
							ALog.d(ALog.TAG_SERVICE, "AirController()::addDMR: already exists : DMR4a:" + dmr.getName());
						}
						ALog.d(ALog.TAG_DEBUG, "addDMR+: " + dmr.getName() + ", uuid:" + dmr.getUUID());
						AirIntents.broadcastAction(AirIntents.createControllerAction(AirIntents.ACTION_CTL_DMR_LIST_CHANGED), dmr.getUUID());
					}
					else {
						if ((getTempDMR(dmr.getUUID())) == null) {
							mTempDMRs.add(dmr);
							ALog.d(ALog.TAG_SERVICE, "AirController()::addDMR: added : TempDMR4:" + dmr.getName());
						} else {
							ALog.d(ALog.TAG_SERVICE, "AirController()::addDMR: already exists : TempDMR4:" + dmr.getName());
						}
						ALog.d(ALog.TAG_DEBUG, "Temp addDMR: " + dmr.getName() + ", uuid:" + dmr.getUUID());
					}
				}
				else {
					// A duplicate UUID is not added again, but the broadcast is still sent.
					if ((getDMR(dmr.getUUID())) == null) {
						mDMRs.add(dmr);
						ALog.d(ALog.TAG_SERVICE, "AirController()::addDMR: added : DMR4b:" + dmr.getName());
					} else {
						ALog.d(ALog.TAG_SERVICE, "AirController()::addDMR: already exists : DMR4b:" + dmr.getName());
					}
					AirIntents.broadcastAction(AirIntents.createControllerAction(AirIntents.ACTION_CTL_DMR_LIST_CHANGED), dmr.getUUID());
				}
			}
		}
	}
	
	public void addDMS(AirDMS dms) {
		synchronized (this) {
			mDMSs.add(dms);
		}
	}
	
	public IntentFilter getAllActionsFilter() {
		IntentFilter filter = new IntentFilter(AirIntents.ACTION_CTL_DMR_LIST_CHANGED);
		filter.addAction(AirIntents.ACTION_CTL_DMS_LIST_CHANGED);
		filter.addAction(AirIntents.ACTION_WIFI_CONNECTED);
		filter.addAction(AirIntents.ACTION_WIFI_NOT_CONNECTED);
		return filter;
	}
	
	/**
	 * Returns the set itself, not a copy, so callers see later additions.
	 */
	public Set<AirDMR> getDMRs() {
		synchronized (this) {
			return mDMRs;
		}
	}
	
	/**
	 * Builds a new set holding only online entries under the lock, so later changes to mDMRs do
	 * not show up in it.
	 */
	public Set<AirDMR> getOnlineDMRs() {
		Set<AirDMR> onlineAirDMRs = new HashSet<AirDMR>();
		synchronized (this) {
			Iterator<AirDMR> iterator = mDMRs.iterator();
			AirDMR dmr;
			while (iterator.hasNext()) {
				dmr = iterator.next();
				if (dmr.isOnline())
					onlineAirDMRs.add(dmr);
			}
		}
		return onlineAirDMRs;
	}

	public Set<AirDMS> getDMSs() {
		synchronized (this) {
			return mDMSs;
		}
	}
	public Set<AirDMS> getOnlineDMSs() {
		Set<AirDMS> onlineAirDMSs = new HashSet<AirDMS>();
		synchronized (this) {
			Iterator<AirDMS> iterator = mDMSs.iterator();
			AirDMS dms;
			while (iterator.hasNext()) {
				dms = iterator.next();
				if (dms.isOnline())
					onlineAirDMSs.add(dms);
			}
		}
		return onlineAirDMSs;
	}
	
	/**
	 * The probe AirDMR built from uuid is compared with equals, so matching depends on
	 * AirDMR.equals. The linear scan returns the stored instance rather than the probe.
	 */
	public AirDMR getDMR(String uuid) {
		synchronized (this) {
			AirDMR match = new AirDMR(uuid);
			
			Iterator<AirDMR> iterator = mDMRs.iterator();
			AirDMR dmr;
			while (iterator.hasNext()) {
				dmr = iterator.next();
				if (dmr.equals(match))
					return dmr;
			}
			return null;
		}
	}
	
	/**
	 * The same scan over the temporary set; addDMR uses it so a renderer is not parked twice.
	 */
	private AirDMR getTempDMR(String uuid) {
		synchronized (this) {
			AirDMR match = new AirDMR(uuid);
			Iterator<AirDMR> iterator = mTempDMRs.iterator();
			AirDMR dmr;
			while (iterator.hasNext()) {
				dmr = iterator.next();
				if (dmr.equals(match))
					return dmr;
			}
			return null;
		}
	}
	
	public AirDMS getDMS(String uuid) {
		synchronized (this) {
			AirDMS match = new AirDMS(uuid);
			Iterator<AirDMS> iterator = mDMSs.iterator();
			AirDMS dms;
			while (iterator.hasNext()) {	
				dms = iterator.next();
				if (dms.equals(match))
					return dms;
			}
			return null;
		}
	}

	public Application getApplication() {
		return mApp;
	}
	
	/**
	 * The flags are overwritten on every call, but the service is started only on the first call,
	 * or on the first call after shutdown. isLoggingEnabled() returns the value stored here.
	 */
	public void start(Application application, boolean enableLogging, boolean redirectLogs, boolean amaDevId) {
		mApp = application;
		mLoggingEnabled = enableLogging;
		mRedirectLogs = redirectLogs;
		mAMAdevId = amaDevId;
		if (mServiceIntent == null) {
			mServiceIntent = new Intent(mApp.getApplicationContext(), AirService.class);
			mApp.getApplicationContext().startService(mServiceIntent);
		}
	}
	
	public boolean isLoggingEnabled() {
		return mLoggingEnabled;
	}
	
	public boolean isRedirectLogs() {
		return mRedirectLogs;
	}

	public boolean isAMADevID() {
		return mAMAdevId;
	}

    /**
     * Built from the online snapshot, so it counts only renderers that are both online and playing
     * from our queue.
     */
    public Set<AirDMR> getPlayingDMRs() {
        Set<AirDMR> playingDMRs = new HashSet<AirDMR>();
		synchronized (this) {
			Set<AirDMR> dmrs = getOnlineDMRs();
			for (AirDMR dmr : dmrs) {
				if (dmr.isPlayingFromOurQueue()) {
					playingDMRs.add(dmr);
				}
			}
		}
        return playingDMRs;
    }

    public int getNumPlayingDMRs() {
        Set<AirDMR> dmrs = getPlayingDMRs();
        return ( dmrs != null ? dmrs.size() :0);
    }

    /**
     * Does nothing unless start created the service intent. It stops the stack before the service
     * and clears the intent so start can run again.
     */
    public void shutdown() {
		if (mServiceIntent != null) {
			AirService.instance().stopStack();
			mApp.getApplicationContext().stopService(mServiceIntent);
			mServiceIntent = null;
		}
	}
	
	public void goBackgroundService() {
		AirService.goBackground();
	}
	
	public void goForegroundService() {
	}
	
	public boolean shouldGoForegroundService() {
		return false;
	}
	
	public Application getApp() {
		return mApp;
	}
	
	public String getVersion() {
		return AirService.getVersion();
	}
}
