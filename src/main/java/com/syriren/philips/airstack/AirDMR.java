/*
 * Models a networked media renderer: it keeps volume, mute, playback state, the current track with
 * its album art, and a list of selectable sources, while most transport and queue calls stay empty
 * or return fixed defaults. Sources come from a JSON document fetched over HTTP by loadWebSources,
 * which also sets the sound-settings and firmware flags; mergeWebSources stores the result and
 * updateWebSources broadcasts ACTION_DMR_SOURCES_UPDATED. Refreshes run from a Timer every
 * mSourceUpdateFrequency ms, from a worker thread that updateWebSourcesSynchronous waits on, or
 * after a standby request. The mSources vector is also the lock for every read and write of the
 * list, and service icons are fetched on separate threads.
 */
package com.syriren.philips.airstack;

import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.URLUtil;

import com.syriren.philips.airupnp.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class AirDMR extends AirDevice implements AirDMRActions {
	
	public static enum MediaStatus {
		PLAYING, STOPPED, PAUSED, TRANSITIONING
	}

	public enum FIRMWARE_GENERATION { GENERATION_ZERO, GENERATION_ONE, GENERATION_TWO } 
	
	/**
	 * Starts at -1, meaning no volume has been set; setVolume stores whatever value it is given.
	 */
	protected int mVolPercent = -1;
	protected boolean mIsMuted;
	protected String mPresentationURL = null;
	protected String mRemoteUIBaseURL = null;
	protected String mInstallID = null;
	protected MediaStatus mMediaState;
	/**
	 * A non-empty value makes getFirmwareGeneration report GENERATION_ONE, and it is the fallback
	 * URL for updates and polling when no other URL is given.
	 */
	protected String mCapabilitiesFileURL = null;
	protected String mSoundSettingsURL = null;
	protected String mDeviceStatusURL = null;
	/**
	 * Starts true; loadWebSources sets it false only when the JSON reports soundSettingsAvailable
	 * as "0".
	 */
	protected boolean mSoundSettingsAvailable = true;
	/**
	 * Set true by loadWebSources when any firmware entry reports "1"; no shown code sets it back
	 * to false.
	 */
	protected boolean mFirmwareAvailable = false;
	/**
	 * Latch used by newFirmwareAvailable so that an available update is reported once.
	 */
	protected boolean mFirmwareChecked= false;
	/**
	 * One Timer per polling session; startAsyncWebSourcesPolling cancels and replaces it, and
	 * stopAsyncWebSourcesPolling cancels it and sets it to null.
	 */
	private Timer mSourceUpdateTimer;
	protected boolean mPhilipsDMR = false;
	protected boolean mIsOnline = false;
	protected AirError mAsyncError = null;
	protected AirMediaObject mCurrentTrack = null;
	protected Bitmap mCurrentTrackAlbumArtBitmap = null;
	/**
	 * Last album art URL that downloadAlbumArt acted on; a repeat call with the same URL does
	 * nothing.
	 */
	private String mCurrentTrackAlbumArtURL = null;
	protected boolean mShuffleMode = false;
	protected boolean mRepeatMode = false;
	protected String mFirmwareVersion=null;
	protected String mDeviceModel=null;
	protected String mSerialNumber=null;
	
	/**
	 * Also the monitor for all source access, so its reference must stay fixed; writers clear and
	 * refill it instead of assigning a new vector.
	 */
	protected Vector<DMRSource> mSources = new Vector<DMRSource>();
		
	/**
	 * Polling period in milliseconds used by startAsyncWebSourcesPolling.
	 */
	private int mSourceUpdateFrequency = 5000;
	
	public AirDMR(){
		
	}
	
	public AirDMR(String uuid){
		super(uuid);
	}
	
	/**
	 * Builds an IntentFilter of this device's UUID-scoped actions, one action per flag bit, for
	 * receivers that want only some of the events.
	 */
	public IntentFilter getActionsFilter(int actionsFlag) {
		IntentFilter filter = new IntentFilter();
		
		// Each set bit adds one device action. For example, 0x4 | 0x10 = 0x14 subscribes to
		// DMR_UPDATED and DMR_ONLINE. Bits outside these thirteen are ignored.
		if((actionsFlag & AirIntents.FILTER_DMR_UPDATED)!=0) filter.addAction(AirIntents.createDeviceAction(getUUID(), AirIntents.ACTION_DMR_UPDATED));
		if((actionsFlag & AirIntents.FILTER_DMR_OFFLINE)!=0) filter.addAction(AirIntents.createDeviceAction(getUUID(), AirIntents.ACTION_DMR_OFFLINE));
		if((actionsFlag & AirIntents.FILTER_DMR_ONLINE)!=0) filter.addAction(AirIntents.createDeviceAction(getUUID(), AirIntents.ACTION_DMR_ONLINE));
		
		if((actionsFlag & AirIntents.FILTER_DMR_PLAYING)!=0) filter.addAction(AirIntents.createDeviceAction(getUUID(), AirIntents.ACTION_DMR_MEDIA_PLAYING));
		if((actionsFlag & AirIntents.FILTER_DMR_STOPPED)!=0) filter.addAction(AirIntents.createDeviceAction(getUUID(), AirIntents.ACTION_DMR_MEDIA_STOPPED));
		if((actionsFlag & AirIntents.FILTER_DMR_PAUSED)!=0) filter.addAction(AirIntents.createDeviceAction(getUUID(), AirIntents.ACTION_DMR_MEDIA_PAUSED));
		
		if((actionsFlag & AirIntents.FILTER_DMR_VOLUME)!=0) filter.addAction(AirIntents.createDeviceAction(getUUID(), AirIntents.ACTION_DMR_VOLUME_CHANGED));
		if((actionsFlag & AirIntents.FILTER_DMR_MUTE)!=0) filter.addAction(AirIntents.createDeviceAction(getUUID(), AirIntents.ACTION_DMR_MUTE_CHANGED));
		
		if((actionsFlag & AirIntents.FILTER_DMR_ICON_UPDATED)!=0) filter.addAction(AirIntents.createDeviceAction(getUUID(), AirIntents.ACTION_DEVICE_ICON_UPDATED));
		
		if((actionsFlag & AirIntents.FILTER_DMR_SOURCES_UPDATED)!=0) filter.addAction(AirIntents.createDeviceAction(getUUID(), AirIntents.ACTION_DMR_SOURCES_UPDATED));
		
		if((actionsFlag & AirIntents.FILTER_DMR_PLAYBACK_ASYNC_ERROR)!=0) filter.addAction(AirIntents.createDeviceAction(getUUID(), AirIntents.ACTION_DMR_PLAYBACK_ASYNC_ERROR));
		if((actionsFlag & AirIntents.FILTER_DMR_QUEUE_ASYNC_ERROR)!=0) filter.addAction(AirIntents.createDeviceAction(getUUID(), AirIntents.ACTION_DMR_QUEUE_ASYNC_ERROR));
		if((actionsFlag & AirIntents.FILTER_DMR_QUEUE_UPDATED)!=0) filter.addAction(AirIntents.createDeviceAction(getUUID(), AirIntents.ACTION_DMR_QUEUE_UPDATED));
		
		return filter;
	}
	
	protected void setPhilipsDMR(boolean tf) {
		mPhilipsDMR = tf;
	}

	@Override
	public boolean isPhilipsDMR() {
		return mPhilipsDMR;
	}
	
	@Override
	public String getInstallID() {
		return mInstallID;
	}
	
	/**
	 * Devices whose mPhilipsDMR flag is not set never expose a remote UI; the others use the
	 * resolved presentation URL, which may still be null.
	 */
	public URL getRemoteUI() { return isPhilipsDMR() ? getPresentationURL() : null; }
	
	/**
	 * A non-empty capabilities file URL means GENERATION_ONE and anything else means
	 * GENERATION_ZERO; this method never returns GENERATION_TWO.
	 */
	@Override
	public FIRMWARE_GENERATION getFirmwareGeneration() {
		if (mCapabilitiesFileURL != null && !mCapabilitiesFileURL.equals("")) {
			return FIRMWARE_GENERATION.GENERATION_ONE;
		} else {
			return FIRMWARE_GENERATION.GENERATION_ZERO;
		}
	}
	
	@Override
	public String getRemoteUIBaseURL() { return mRemoteUIBaseURL; }
	
	@Override
	public String getSoundSettingsURL() {
		// An explicit path from the JSON wins over the default: with base B and target "/snd" the
		// result is B + "/snd". Without one, a GENERATION_ONE device gets B + "/soundsettings". A
		// flag set false, or a device without the mPhilipsDMR flag, gives null.
		if(isPhilipsDMR()) {
			if(mSoundSettingsAvailable && mSoundSettingsURL!=null) {
				return getRemoteUIBaseURL() + mSoundSettingsURL;
			} else if(mSoundSettingsAvailable && getFirmwareGeneration()==FIRMWARE_GENERATION.GENERATION_ONE) {
				return getRemoteUIBaseURL() + "/soundsettings";
			}
		}
		return null;
	}
	
	@Override
	public String getNowPlayingURL() { return  getFirmwareGeneration() == FIRMWARE_GENERATION.GENERATION_ONE ? getRemoteUIBaseURL() + "/nowplay" : null; }
	
	public String getFirmwareVersion() {
		return mFirmwareVersion;
	}
	
	public String getDeviceModel() {
		return mDeviceModel;
	}
	
	public String getSerialNumber() {
		return mSerialNumber;
	}
	
	/**
	 * Replaces the contents rather than the reference, so the vector keeps working as the shared
	 * lock.
	 */
	public void setSources(Vector<DMRSource> sources) {
		synchronized (mSources) {
			mSources.clear();
			mSources.addAll(sources);
		}
	}
		
	/**
	 * Returns copies made by createCopy, so callers can change them without touching the shared
	 * entries; null entries are dropped.
	 */
	public Vector<DMRSource> getSourcesAsCopy() {
		Vector<DMRSource> sources = new Vector<DMRSource>();
		synchronized (mSources) {
			for(DMRSource src : mSources) {
				if(src!=null) {
					sources.add(src.createCopy());
				}
			}
		}
		return sources;
	}
	
	/**
	 * Returns a copy of the first WebViewSource flagged as now playing, or null when none is.
	 */
	public DMRSource getPlayingSourceAsCopy() {
		synchronized (mSources) {
			if(mSources!=null) {
				for(DMRSource source : mSources) {
					if(source instanceof WebViewSource && ((WebViewSource)source).isNowPlaying()) {
						return source.createCopy();
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Looks up a WebViewSource by its ID and returns a copy, or null when no entry matches.
	 */
	public WebViewSource getRemoteSourceAsCopy(String id) {
		synchronized (mSources) {
			if(mSources!=null) {
				for(DMRSource source : mSources) {
					if(source instanceof WebViewSource && ((WebViewSource)source).getID().equals(id)) {
						return (WebViewSource) source.createCopy();
					}
				}
			}
		}
		return null;
	}
	
	public boolean isOnline() {
		return mIsOnline;
	}
	
	public void setOnline(boolean online) {	
		mIsOnline = online;
	}
	
	protected URL getPresentationURL() {
		URL url = null;
		try {
			if(mPresentationURL!=null) {
				if(mPresentationURL.startsWith("http://")) {
					url = new URL(mPresentationURL);
				} else {
					url = new URL(mRemoteUIBaseURL + mPresentationURL);
				}
			}
		} catch (MalformedURLException me) {
			me.printStackTrace();
		}
		return url;
	}

	/**
	 * The transport, queue and seek methods below are empty here, and the queries return fixed
	 * values: false, 0 or null, except the first-track and last-track checks.
	 */
	@Override
	public void stop() {
	}
	
	@Override
	public void stopAsync() {
	}
	
	@Override
	public void stopViaHandler() {
	}

	@Override
	public void pause() {
	}
	
	@Override
	public void resume() {
	}
	
	@Override
	public AirError getAsyncError() {
		return mAsyncError;
	}
	
	@Override
	public boolean canPlay(AirMediaPlayableObject mediaObject) {
		return false;
	}

	@Override
	public boolean canSeek() {
		return false;
	}

	@Override
	public void seek(long millis) {
	}

	@Override
	public void playNowAsync(AirMediaPlayableObject mediaObject) {
	}
	
	@Override
	public int getQueueSize() {
		return 0;
	}
	
	@Override
	public Vector<AirMediaPlayableObject> getQueueAsList() {
		return null;
	}

	@Override
	public boolean isInQueue(String mediaObjectID) {
		return false;
	}
	
	@Override
	public boolean isLocalMediaObjectInQueue(String mediaObjectPath) {
		return false;
	}

	@Override
	public boolean isAddingToQueue() {
		return false;
	}

	@Override
	public void addToQueueAsync(AirMediaPlayableObject mediaObject) {
	}

	@Override
	public void addAllLocalTracksToQueueAsync(LocalMediaStoreQuery query) {
	}

	@Override
	public void addAllByFolderTracksToQueueAsync(File[] selectedfiles) {
	}

	@Override
	public void addContainerToQueueAsync(AirMediaContainerObject mediaContainer) {
	}

	@Override
	public void playQueueNowAsync() {
	}

	@Override
	public void playQueueAsync() {
	}
	
	@Override
	public void removeFromQueueAsync(AirMediaPlayableObject mediaObject, int position){
	}

	@Override
	public void clearQueue() {
	}

	@Override
	public void skipPreviousAsync() {
	}

	@Override
	public boolean skipPrevious() {
		return false;
	}

	@Override
	public void skipNextAsync() {
	}

	@Override
	public boolean skipNext() {
		return false;
	}

	@Override
	public void shuffleAsync(boolean on) {
	}

	@Override
	public void repeatAllAsync(boolean on) {
	}

	@Override
	public boolean isShuffleMode() {
		return false;
	}

	@Override
	public boolean isRepeatAllMode() {
		return false;
	}

	/**
	 * With no queue held at this level, the first-track and last-track checks both report true.
	 */
	@Override
	public boolean isLastTrackOnQueue() {
		return true;
	}
	
	@Override
	public boolean isFirstTrackOnQueue() {	
		return true;
	}

	/**
	 * Volume and mute are only stored and returned here; no command is sent to the device.
	 */
	@Override
	public int getVolume() {
		return mVolPercent;
	}

	@Override
	public void setVolume(int volume) {
		mVolPercent = volume;
	}

	@Override
	public boolean isMute() {
		return mIsMuted;
	}

	@Override
	public void setMute(boolean on) {
		mIsMuted = on;
	}

	@Override
	public MediaStatus getState() {
		return mMediaState;
	}

	@Override
	public AirMediaObject getCurrentTrack() {
		return mCurrentTrack;
	}

	@Override
	public boolean isTrackPlaying(int position) {
		return false;
	}

	@Override
	public boolean isPlayingFromOurQueue() {
		return false;
	}

	@Override
	public boolean isPlaying() {
		return false;
	}	
	
	/**
	 * The new URL is recorded and the old bitmap cleared before decoding, so getAlbumArt returns
	 * null until the decode succeeds, and a failed URL is not retried until the URL changes. Any
	 * exception, including a missing current track, is caught and logged.
	 */
	@Override
	public void downloadAlbumArt() {
		try {
			String url = getCurrentTrack().getAlbumArtURL();
			if( mCurrentTrackAlbumArtURL == null || !mCurrentTrackAlbumArtURL.equals(url)) {
				mCurrentTrackAlbumArtURL = url;
				mCurrentTrackAlbumArtBitmap = null;
				if(URLUtil.isValidUrl(url)) {
					if(url.startsWith("content://")) {
						Uri uri = Uri.parse(url);
						try {
							ParcelFileDescriptor pfd = AirService.instance().getContentResolver().openFileDescriptor(uri, "r");
							if (pfd != null) {
								FileDescriptor fd = pfd.getFileDescriptor();
								mCurrentTrackAlbumArtBitmap = BitmapFactory.decodeFileDescriptor(fd);
								pfd.close();
							}
						} catch (IllegalStateException e) {
						} catch (FileNotFoundException e) {
						}
					} else {
						// Other valid URLs are opened through URL.getContent, and the result is
						// cast to an InputStream for decoding.
						InputStream is = (InputStream)new URL(url).getContent();
						mCurrentTrackAlbumArtBitmap = BitmapFactory.decodeStream(is);
						is.close();
					}
				} else {
					if(url==null) {
						getCurrentTrack();
					} else {
						mCurrentTrackAlbumArtBitmap = BitmapFactory.decodeFile(url);
					}
				}
			}
			
		} catch(Exception e) {
			ALog.e("Player","AirDMR::downloadAlbumArt: " + e.getMessage());
		}
	}
	
	@Override
	public Bitmap getAlbumArt() {
		return mCurrentTrackAlbumArtBitmap;
	}

	@Override
	public String getDeviceStatusURL() {
		return mDeviceStatusURL;
	}
	
	/**
	 * Reports an available update once: with mFirmwareAvailable true, the first call returns true
	 * and sets the latch, and every later call returns false. While no update is available it
	 * returns false without setting the latch.
	 */
	@Override
	public boolean newFirmwareAvailable() {
		boolean result;
		if(mFirmwareChecked) {
			result = false;
		} else {
			if(mFirmwareAvailable) {
				mFirmwareChecked = true;
			}
			result = mFirmwareAvailable;
		}
		return result;
	}
	@Override
	public String getFirmwareUpgradeUrl() {
		// The upgrade page exists only for devices with the mPhilipsDMR flag set after the JSON
		// reported firmware as available.
		return isPhilipsDMR() && mFirmwareAvailable ? getRemoteUIBaseURL() + "/firmware_start" : null;
	}
		
	@Override
	public AirMediaPlayableObject createPlayableObjectFromLocalFile(String url, String title, String artist, String album, String genre, String albumArtURL, long duration) {
		return null;
	}
	
	@Override
	public AirMediaPlayableObject createPendingMediaObjectFromLocalFile(String url, String title, String artist, String album, String genre, String albumArtURL, long duration) {
		return null;
	}

	@Override
	public AirMediaPlayableObject createLocalMediaObject(File file) {
		return null;
	}

	@Override
	public void updateTrackWithProgress(
			AirMediaPlayableObject airMediaPlayableObject) {

	}

	@Override
	public void close() {

	}

	@Override
	public void logTwonkyQueue() {

	}
	
	//---------------------WEB SOURCE SUPPORT
	public void setWebSources(String url) {
		// The fetch runs on the caller's thread. A null result, from a device without the
		// mPhilipsDMR flag or from a failed fetch, leaves the list empty.
		Vector<DMRSource> webSources = loadWebSources(url);
		synchronized (mSources) {
			mSources.clear();
			if(webSources!=null) {
				mSources.addAll(webSources);
			}
		}
	}
	
	/**
	 * Returns null for devices without the mPhilipsDMR flag and on any fetch or parse failure.
	 * With a null url it returns one fallback entry that points at the presentation URL. Otherwise
	 * it returns one entry per valid DeviceModes item, updating the sound-settings and firmware
	 * fields along the way.
	 */
	private Vector<DMRSource> loadWebSources(String url) {
		JSONObject jsonObject = null;
		boolean bServicesFound = false;
		// Label for the fallback entry, read from the app's string resources.
		String listItemSourcesServices = AirService.instance().getResources().getString(R.string.source_services);
		Vector<DMRSource> webSources = new Vector<DMRSource>();
		if(!isPhilipsDMR()) {
			webSources = null;
		} else {
			if(url==null) {
				webSources.add(new WebViewSource(null, listItemSourcesServices, null, getPresentationURL(), false, false, true) );
			} else {
				try {
					HttpParams httpParameters = new BasicHttpParams();
					// Connect timeout of 3000 ms and read timeout of 5000 ms, shorter than the
					// icon download timeouts.
					int timeoutConnection = 3000;
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					int timeoutSocket = 5000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
					DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
					HttpGet httpGet = new HttpGet(url);
					InputStream is = httpClient.execute(httpGet).getEntity().getContent(); 	
				    // Reads the whole body as UTF-8, line by line, rejoined with "\n" before JSON
				    // parsing.
				    BufferedReader r = new BufferedReader(new InputStreamReader(is,"UTF-8"), 512); 
				    StringBuilder total = new StringBuilder(); 
				    String line;
				    while ((line = r.readLine()) != null) { 
				    	total.append(line + "\n"); 
				    } 
				    is.close();
					String jsonString =  total.toString();
	
					if(jsonString != null) {
						jsonObject = new JSONObject(jsonString);
					}
					
					//Sound Settings
					try {
						JSONObject soundSettingsObject = jsonObject.getJSONObject("SoundSettings");
						if(soundSettingsObject !=null) {
							String available = soundSettingsObject.getString("soundSettingsAvailable");
							if(available!=null) {
								if (available.equals("1")) {
									mSoundSettingsURL = soundSettingsObject.getString("target");
									mSoundSettingsAvailable = true;
								}else if (available.equals("0")) {
									mSoundSettingsAvailable = false;
								}
							}
						} 
					} catch (Exception e) {
					}
					
					//Firmware upgrade available?
					
					try {
						
						// Any array element with firmwareAvailable "1" sets the flag; a broken
						// element is skipped without stopping the loop.
						JSONArray devicesArray = jsonObject.getJSONArray("DeviceFirmware");
						for (int i=0; i<devicesArray.length();i++) { //iterate
							try{
								JSONObject deviceObject = devicesArray.getJSONObject(i);
								if(deviceObject !=null) {
									String available = deviceObject.getString("firmwareAvailable");
									if(available!=null) {
										if(available.equals("1")) {
											mFirmwareAvailable = true; //there is an update for this device in the LAN
										}
									}
								} 
							} catch (Exception e) {
							}
						}
					} catch (Exception e) {
						
					}
					// When DeviceFirmware is a single object, getJSONArray throws and the flag is
					// still false, so the object form is read here instead.
					if(!mFirmwareAvailable) { //when there is only one result
						JSONObject deviceObject;
						try {
							deviceObject = jsonObject.getJSONObject("DeviceFirmware");
							if(deviceObject !=null) {
								String available = deviceObject.getString("firmwareAvailable");
								if(available!=null) {
									if(available.equals("1")) {
										mFirmwareAvailable = true; //there is an update for this device in the LAN
									}
								}
							}
						} catch (Exception e) {
							
						}
					}

					//Source fields
					JSONArray smArray = jsonObject.getJSONArray("DeviceModes");
					// DeviceModes is required: if it is missing, the outer catch runs and null is
					// returned. name, id, img, standby, nowPlay and target are read with
					// getString, so a missing one also aborts the whole parse.
					for (int i=0; i<smArray.length();i++) { //iterate
						JSONObject childObject = smArray.getJSONObject(i);
						if(childObject !=null) {
							String name = childObject.getString("name");
							String id = childObject.getString("id");
							String imgURL = childObject.getString("img");
							// Relative icon paths get a leading slash if needed and the remote UI
							// base: "icons/a.png" becomes B + "/icons/a.png".
							if(imgURL!=null && !imgURL.startsWith("http://")) {
								if(!imgURL.startsWith("/")) {
									imgURL = "/" + imgURL;
								}
								imgURL = mRemoteUIBaseURL + imgURL;
							}
							String standby = childObject.getString("standby");
							String nowPlay = childObject.getString("nowPlay");
							boolean bNowPlaying = false;
							if(nowPlay!=null && nowPlay.equals("1")) {
								bNowPlaying = true;
							}
							
							// Optional key that defaults to true; only the value "0" turns it off.
							boolean bCallStop = true;
							try {
								String callStopAtModeEntry = childObject.getString("callStopAtModeEntry");
								if(callStopAtModeEntry!= null && callStopAtModeEntry.equals("0")) {
									bCallStop = false;
								}
							} catch(Exception e) {
								
							}
							
							String target = childObject.getString("target");
							// The target is normalised the same way as the icon; if the result is
							// not a valid URL, only this entry is skipped.
							if(target!=null && !target.startsWith("http://")) {
								if(!target.startsWith("/")) {
									target = "/" + target;
								}
								target = mRemoteUIBaseURL + target;
							}
							URL targetURL = null;
							try {
								 targetURL = new URL(target);
							} catch (MalformedURLException me) {
								continue;
							}
							
							boolean standbyCapableService = false;
							if(standby!=null && standby.equals("1")) {
								standbyCapableService = true;
							}
							webSources.add(new WebViewSource(id, name, imgURL, targetURL, bNowPlaying, standbyCapableService, bCallStop));
							bServicesFound = true;
							ALog.d("Access", "DMR:" + mName + " detected service:" + name + ", img:" + imgURL + ", target:" + targetURL.toString());
						}
					}
					// The icon thread walks mSources as it stands when it runs, not this local
					// list, which the caller stores later.
					new Thread(new Runnable() {
						@Override
						public void run() {
							downloadAllServicesIcons();
						}
					}).start();
					
					// The finally block still runs after this return. With an empty DeviceModes
					// array no service is found, so finally adds the fallback entry to this same
					// vector, and the caller receives that one entry.
					return webSources;
				} catch (Exception e) {
					e.printStackTrace();
					ALog.e("Access", "loadWebSources error:" + e.getMessage());
				} finally {
					// On an exception the fallback entry is added here, but webSources is then set
					// to null, so a failed fetch returns null.
					if(!bServicesFound) {
						webSources.add(new WebViewSource(null, listItemSourcesServices, null, getPresentationURL(), false, false, true) );
					}
				}
				webSources = null;
			}
				
		}
		return webSources;
	}
		
	@Override
	public boolean updateWebSourcesSynchronous(String url,int timeout) {
		UpdateThread updateThread = new UpdateThread(url);
		long start = System.currentTimeMillis();
		if(timeout==0) {
			timeout = 5000;
		}
		int waitInterval = 25;
		updateThread.start();
		for(int i=0; i<timeout/waitInterval && updateThread.running; i++) {
			try {
				synchronized(updateThread) {
                	updateThread.wait(waitInterval);
                }
			} catch (InterruptedException e) {
				
			}
		}
		if(updateThread.success) {
			ALog.d("Debug", "Successful synchronous updated of websources after " + (System.currentTimeMillis()-start) + "ms");
			return true;
		} else {
			ALog.d("Debug", "Failed to update websources synchronous  after " + (System.currentTimeMillis()-start) + "ms");
		}
		return false;
	}
	
	/**
	 * Runs one updateWebSources call and signals completion through running, success and
	 * notifyAll; a null URL is replaced by the capabilities file URL.
	 */
	private class UpdateThread extends Thread {
		public boolean success = false;
		public boolean running = true;
		private String mUrl = null;
		
		public UpdateThread(String url) {
			if(url==null) { //capabilites file
				mUrl = mCapabilitiesFileURL;
			} else {
				mUrl = url;
			}
		}
		
		@Override
		public void run() {
			running = true;
			success = updateWebSources(mUrl);
			running = false;
			synchronized (this) {
				notifyAll();
			}
		}
	}
	
	/**
	 * Does nothing while the device is offline. A null url falls back to the capabilities file,
	 * and fails when that is unset. On a non-null result the sources are merged and
	 * ACTION_DMR_SOURCES_UPDATED is broadcast.
	 */
	private boolean updateWebSources(String url) {
		if(isOnline()) {
			if(url==null) { //capabilites file
				if(mCapabilitiesFileURL==null) {
					return false;
				} else {
					url = mCapabilitiesFileURL;
				}
			}
			Vector<DMRSource> updatedSources = loadWebSources(url);
			if (updatedSources != null) {
				mergeWebSources(updatedSources);
				ALog.d("Debug", "Updated sources using url:" + url);
				AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(), AirIntents.ACTION_DMR_SOURCES_UPDATED), getUUID());
				return true;
			}
		}
		return false;
	}

	/**
	 * Sources are matched by target URL. A matched source keeps its already loaded icon when the
	 * icon URL is unchanged. Standby-capable sources have their icon downloaded again,
	 * synchronously and inside the lock. The stored vector, which is also the lock, then has its
	 * entries replaced by the updated list.
	 */
	private void mergeWebSources(Vector<DMRSource> updatedWebSources) {
		Vector<DMRSource> tempSources = new Vector<DMRSource>();
		synchronized (mSources) {
			for(DMRSource src : mSources) {
				if(src!=null && src instanceof WebViewSource) {
					for(DMRSource upSrc: updatedWebSources) {
						if(upSrc!=null && upSrc instanceof WebViewSource && ((WebViewSource)upSrc).getTargetURL().equals(((WebViewSource)src).getTargetURL())) {
							String upSrcUrl = ((WebViewSource)upSrc).getIconURL();
							String srcUrl =  ((WebViewSource)src).getIconURL();
							if(upSrcUrl!=null && upSrcUrl.equals(srcUrl)) {
								Bitmap existingIcon = ((WebViewSource)src).getServiceIcon();
								if(existingIcon!=null) {
									((WebViewSource)upSrc).setServiceIcon(existingIcon);
								}
							}
							if(((WebViewSource)upSrc).isStandbyCapable() && ((WebViewSource)upSrc).isStandbyCapable() ) {
								Bitmap icon = downloadServiceIcon(((WebViewSource)upSrc).getIconURL());
								if(icon!=null) {
									((WebViewSource)upSrc).setServiceIcon(icon);
								}
							}
						}
					}
				}
			}
			tempSources.addAll(updatedWebSources);
			mSources.clear();
			mSources.addAll(tempSources);
		}
	}
	
	//Intervall update of sources (JSON)
	@Override
	public void startAsyncWebSourcesPolling() {
		if(isPhilipsDMR() && getFirmwareGeneration()!=FIRMWARE_GENERATION.GENERATION_ZERO) {
			if(mSourceUpdateTimer != null) {
				mSourceUpdateTimer.cancel();
			}
			mSourceUpdateTimer = new Timer();
			TimerTask updateSourceTask = new TimerTask() {
				@Override
				public void run() {
					String url = null;
					if(mDeviceStatusURL!=null) {
						url = mDeviceStatusURL;
					} else {
						url = mCapabilitiesFileURL;
					}
					updateWebSources(url);
				}
			};
			mSourceUpdateTimer.schedule(updateSourceTask, 0, mSourceUpdateFrequency);
			ALog.d("Debug", "Started scanning for sources on DMR: " + getName());
		} else {
			ALog.d("Debug", "Didn`t started scanning for sources DMR: " + getName() + " - DMR has no JSON");
		}
	}
	
	@Override
	public boolean stopAsyncWebSourcesPolling() {
		if(mSourceUpdateTimer!=null) {
			mSourceUpdateTimer.cancel();
			mSourceUpdateTimer = null;
			ALog.d("Debug", "Stopped scanning for sources on DMR: " + getName());
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public boolean hasDeviceStatusURL() {
		return mDeviceStatusURL != null;
	}
	
	@Override
	public void issueStandbyAsync(final WebViewSource source) {
		Thread thread = new Thread(new Runnable () {	
			@Override
			public void run() {
				HttpClient httpClient = new DefaultHttpClient();     	// Create HTTP Client
				try {
					URI uri = source.getTargetURL().toURI();
					HttpGet httpGet = new HttpGet(uri);   // Prepare a request object
					HttpResponse response = httpClient.execute(httpGet);
					if(response!=null) {	
						HttpEntity httpEntity = response.getEntity();
				        InputStream is = httpEntity.getContent(); 	
				        BufferedReader r = new BufferedReader(new InputStreamReader(is,"UTF-8"), 512); 
				        StringBuilder total = new StringBuilder(); 
				        String line;
				        while ((line = r.readLine()) != null) { 
				        	total.append(line + "\n"); 
				        } 
				        is.close();
						String jsonString =  total.toString();
				        if(jsonString!=null) {
				        	updateWebSources(mDeviceStatusURL);
						}  
					}
				} catch (URISyntaxException e) {
					
				} catch (ClientProtocolException e) {
				
				} catch (IOException e) {
					
				} 
			} 
		});
		thread.start();
	}
	
	/**
	 * Takes the size once, then reads each entry under the lock one at a time, so the network work
	 * stays outside the lock. An index that no longer exists, or an entry that is not a
	 * WebViewSource, throws and is skipped.
	 */
	private void downloadAllServicesIcons() {
		int numberOfsources;
		synchronized (mSources) {
			numberOfsources = mSources.size();
		}
		for (int i=0; i < numberOfsources ; i++) {
			WebViewSource unSafeSource;
			String iconURL;
			Bitmap iconBitmap;
			synchronized (mSources) {
				try {
					unSafeSource = (WebViewSource) mSources.get(i);
					iconURL = unSafeSource.getIconURL();
					iconBitmap = unSafeSource.getServiceIcon();
				} catch (Exception e) {
					continue;
				}
			}
			if(iconURL!=null) {
				// Standby-capable sources always get a fresh icon; the others only when they have
				// none yet.
				if(unSafeSource.isStandbyCapable() || iconBitmap == null) {
					downloadServiceIconInParallel(iconURL, unSafeSource);
				}
			}
		}
	}
	
	/**
	 * Each icon gets its own thread. The bitmap is set under the list lock, and a sources-updated
	 * broadcast follows each icon that decodes.
	 */
	private void downloadServiceIconInParallel(final String iconUrl, final WebViewSource source) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = downloadServiceIcon(iconUrl);
				if(bitmap !=null) {
					synchronized (mSources) {
						source.setServiceIcon(bitmap);
					}
					AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(), AirIntents.ACTION_DMR_SOURCES_UPDATED), getUUID());
				}
			}
		});
		thread.start();
	}

	/**
	 * Connect timeout of 10 s and read timeout of 12 s. The entity is buffered so the decoder
	 * reads from memory. A URL that URI.create rejects, or an I/O error, is logged and gives null.
	 */
	private Bitmap downloadServiceIcon(String iconURL) {
		Bitmap bitmap = null;
		try {
			HttpGet httpRequest = new HttpGet(URI.create(iconURL));
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 10000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 12000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpResponse response = httpclient.execute(httpRequest);
			HttpEntity entity = response.getEntity();
			BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
			InputStream instream = bufHttpEntity.getContent();
			bitmap = BitmapFactory.decodeStream(instream);
			return bitmap;
		} catch (MalformedURLException | IllegalArgumentException e) {
			ALog.e("Debug","downloadAllSourcesIcon, url is malformed: " + iconURL);
		} catch (IOException e) {
			ALog.e("Debug", "downloadAllSourcesIcon, IOException: " + iconURL);
		}
		return null;
	}


}
