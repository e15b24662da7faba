/*
 * Fills AirDMR fields during discovery and fetches the device icon off the caller's thread. Each
 * downloadIcon call starts a new thread that decodes the image at the URI from setIconURI into
 * mIconBitmap and broadcasts an icon-updated action. On an IOException it reschedules itself with
 * a growing delay.
 */
package com.syriren.philips.airstack;

import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class AirClingDMR extends AirDMR {

	private String mBestIconURI = null;
	/**
	 * Shared by every download of this object and never reset, so the retries below are spent over
	 * its whole lifetime.
	 */
	private int mRetries = 0;

	public void setPresentationURL(String presentationURL) {
		mPresentationURL = presentationURL;
	}

	public void setInstallID(String installID) {
		mInstallID = installID;
	}

	public void setCapabilitiesURL(String capabilitiesURL) {
		mCapabilitiesFileURL = capabilitiesURL;
	}

	public void setDeviceStatusURL(String deviceStatusURL) {
		mDeviceStatusURL = deviceStatusURL;
	}

	@Override
	public void setBaseURL(String baseURL){
		mBaseURL = baseURL;
	}

	public void setRemoteUIBaseURL(String remoteUIBaseURL) {
		mRemoteUIBaseURL = remoteUIBaseURL;
	}

	public void setIconURI(String iconURI) {
		mBestIconURI = iconURI;
	}

	public void setFirmwareVersion(String fwVersion) {
		mFirmwareVersion = fwVersion;
	}

	public void setDeviceModel(String modelTag) {
		mDeviceModel = modelTag;
	}

	public void setSerialNumber(String serialNumber) {
		mSerialNumber = serialNumber;
	}

	@Override
	public void downloadIcon(){
		new Thread(new Runnable() {
			public void run() {
				downloadIconSync();
			}
		}).start();
	}

	private void downloadIconSync() {
		try {
			if (mBestIconURI != null) {
				InputStream is = (InputStream) new URL(mBestIconURI).getContent();
				mIconBitmap = BitmapFactory.decodeStream(is);
				is.close();
			}
			// Broadcast even when no icon URI was set; any exception skips it.
			AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(), AirIntents.ACTION_DEVICE_ICON_UPDATED),getUUID());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			// try a few times
			if (mRetries <= 3) {
				final Timer timer = new Timer();
				TimerTask retry = new TimerTask() {
					@Override
					public void run() {
						// Each retry uses a one-shot Timer and cancels it from inside its own task
						// so the timer thread ends; downloadIcon then starts another thread.
						timer.cancel();
						downloadIcon();
					}
				};
				mRetries++;
				// With mRetries incremented first, the delays are 1, 2, 3 and 4 seconds; after
				// that, mRetries is 4 and the next IOException gives up.
				timer.schedule(retry, 1000 * mRetries);
				ALog.e(ALog.TAG_DEBUG, "AirClingDMR::downloadIcon:IOException, retry attempt " + mRetries);
			} else {
				ALog.e(ALog.TAG_DEBUG, "AirClingDMR::downloadIcon:IOException, exhausted retries.");
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void setOnline(boolean value) {
		// The broadcast follows every call, even when the state did not change.
		super.setOnline(value);
		ALog.d(ALog.TAG_CLING, "DMR: " + getName() + " setOnline:" + value);
		if(! value) {
			ALog.d(ALog.TAG_CLING, "DMR: " + getName() + " is going offline");
			AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(), AirIntents.ACTION_DMR_OFFLINE),getUUID());
		}
		else {
			ALog.d(ALog.TAG_CLING, "DMR: " + getName() + " is online");
			AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(), AirIntents.ACTION_DMR_ONLINE),getUUID());
		}
	}
}
