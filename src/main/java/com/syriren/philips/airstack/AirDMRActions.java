package com.syriren.philips.airstack;

import android.graphics.Bitmap;

import java.io.File;
import java.util.Vector;

/**
 * An interface containing all public actions for AirDMR
 */
public interface AirDMRActions {
	/**
	 * Plays the queue, starting with the first track. Does NOT support a play
	 * position.
	 */
	public abstract void playQueueAsync();

	/**
	 * Plays the queue starting with the first item in the queue.
	 */
	public abstract void playQueueNowAsync();

	/**
	 * Plays the given track. Supports a playable object containing a track and
	 * its position (returned from the poller).
	 * 
	 * @param track
	 */
	public abstract void playNowAsync(AirMediaPlayableObject track);

	/**
	 * Adds the given container to the DMR's queue.
	 * 
	 * @param container
	 *            The container to be added.
	 */
	public abstract void addContainerToQueueAsync(
			AirMediaContainerObject container);

	/**
	 * Adds a local media track to the player's queue, searching for album art
	 * 
	 * @param track
	 */
	public abstract void addToQueueAsync(AirMediaPlayableObject track);

	/**
	 * Adds all local media objects from a series of folders to the player's
	 * queue, searching for album art.
	 * 
	 * @param folders
	 */
	public abstract void addAllByFolderTracksToQueueAsync(File[] folders);

	/**
	 * Adds all local media objects intrinsic to a local query (from the media
	 * store) to the player's queue, searching for album art.
	 * 
	 * @param query
	 */
	public abstract void addAllLocalTracksToQueueAsync(LocalMediaStoreQuery query);

	/**
	 * Removes a media object in the :position from the Queue
	 * 
	 * @param mediaObject
	 * @param position
	 */
	public abstract void removeFromQueueAsync(AirMediaPlayableObject mediaObject, int position);

	/**
	 * Clears the queue of all items.
	 */
	public abstract void clearQueue();

	/**
	 * Tells the DMR to skip to the next track on the Queue
	 * 
	 * @return
	 */
	public abstract boolean skipNext();

	/**
	 * Tells the DMR to skip to the previous track on the Queue
	 * 
	 * @return
	 */
	public abstract boolean skipPrevious();

	/**
	 * Resumes playback of the current media item
	 */
	public abstract void resume();

	/**
	 * Clears the Queue, and pauses the DMR
	 */
	public abstract void stop();

	/**
	 * Pauses the DMR
	 */
	public abstract void pause();

	/**
	 * Stops the DMR asynchronously via View Handlers, and then clears the queue
	 */
	public abstract void stopViaHandler();

	/**
	 * Attempts to set the volume asynchronously
	 */
	public abstract void setVolume(int volume);

	/**
	 * Attempts to add or remove the mute flag on the DMR
	 * 
	 * @param mute
	 */
	public abstract void setMute(boolean mute);

	/**
	 * Sets the device to standby asynchronously and then binds a webview to the
	 * Philips DMR if one exists
	 * 
	 * @param webView
	 */
	public abstract void issueStandbyAsync(WebViewSource webView);

	/**
	 * Gets the current DMR Firmware Generation
	 * 
	 * @return
	 */
	public abstract AirDMR.FIRMWARE_GENERATION getFirmwareGeneration();

	/**
	 * Gets the base URL of the device, for creating a webview that sources
	 * remote UI
	 * 
	 * @return
	 */
	public abstract String getRemoteUIBaseURL();

	/**
	 * Starts polling the various WebSources for changes
	 */
	public abstract void startAsyncWebSourcesPolling();

	/**
	 * Attempts to stop polling the various WebSources that are being listened
	 * to
	 */
	public abstract boolean stopAsyncWebSourcesPolling();

	/**
	 * Gets a bitmap relating to the album art for the current track (if a
	 * supported format), from the WebSources polling
	 * 
	 * @return
	 */
	public abstract Bitmap getAlbumArt();

	/**
	 * Downloads the album art, if needed
	 */
	public abstract void downloadAlbumArt();

	/**
	 * Returns the currently playing track as a queryMediaItem that is
	 * interpreted from bulk queried data from the DMR
	 * 
	 * @return
	 */
	public abstract AirMediaObject getCurrentTrack();

	/**
	 * Attempts to skip to the next track asynchronously
	 */
	public abstract void skipNextAsync();

	/**
	 * Attempts to skip back a track asynchronously
	 */
	public abstract void skipPreviousAsync();

	/**
	 * Attempts to synchronously update the device's web sources of information.
	 * Returns true if the serverside has changed the re-initialization
	 * parameters or requests for us to re-initialize
	 * 
	 * @return
	 */
	public abstract boolean updateWebSourcesSynchronous(String url,
			int timeout);

	/**
	 * Gets the install ID of the controlling device, for Philips Remote UI
	 * 
	 * @return
	 */
	public abstract String getInstallID();

	/**
	 * Gets the NowPlaying URL for sourcing a web-view
	 * 
	 * @return
	 */
	public abstract String getNowPlayingURL();

	/**
	 * Gets the Sound Settings URL for sourcing the web-view
	 * 
	 * @return
	 */
	public abstract String getSoundSettingsURL();

	/**
	 * Gets the DeviceStatus URL for sourcing the web-view
	 * 
	 * @return
	 */
	public abstract String getDeviceStatusURL();

	/**
	 * Gets whether we're currently playing from the queue.
	 * 
	 * @return
	 */
	public abstract boolean isPlayingFromOurQueue();

	/**
	 * Is the current track the last track on the queue
	 * 
	 * @return
	 */
	public abstract boolean isLastTrackOnQueue();

	/**
	 * Is the current track the first track on the queue
	 * 
	 * @return
	 */
	public abstract boolean isFirstTrackOnQueue();

	/**
	 * Is the current device playing based on the last device state
	 * 
	 * @return
	 */
	public abstract boolean isPlaying();

	/**
	 * Returns if the last device state is muted
	 * 
	 * @return
	 */
	public abstract boolean isMute();

	/**
	 * Returns the DMR's state
	 * 
	 * @return
	 */
	public abstract AirDMR.MediaStatus getState();

	/**
	 * Returns the DMR's volume, from 0 - 100
	 * 
	 * @return
	 */
	public abstract int getVolume();

	/**
	 * Returns the size of the queue
	 * 
	 * @return
	 */
	public abstract int getQueueSize();

	/**
	 * Logs the TwonkyWebObject's internal parsed queue.
	 */
	public abstract void logTwonkyQueue();

	/* Returns true only if a philips DMR, no queries or analysis required */
	public abstract boolean isPhilipsDMR();

	/**
	 * Sets the shuffle mode of the entire device
	 * 
	 * @param shuffle
	 */
	public abstract void shuffleAsync(boolean shuffle);

	/**
	 * Sets the repeat all mode for the entire device
	 * 
	 * @param repeat
	 */
	public abstract void repeatAllAsync(boolean repeat);

	/**
	 * Gets shuffle mode
	 * 
	 * @return
	 */
	public abstract boolean isShuffleMode();

	/**
	 * Gets repeat all
	 * 
	 * @return
	 */
	public abstract boolean isRepeatAllMode();

	/**
	 * Returns whether the firmware of the DMR has a newer available
	 * 
	 * @return
	 */
	public abstract boolean newFirmwareAvailable();

	/**
	 * Gets the firmware upgrade url
	 * 
	 * @return
	 */
	public abstract String getFirmwareUpgradeUrl();

	/**
	 * Gets the queue as a list
	 * 
	 * @return
	 */
	public abstract Vector<AirMediaPlayableObject> getQueueAsList();

	/**
	 * Can the current track be played on the device?
	 * 
	 * @param currentTrack
	 * @return
	 */
	public abstract boolean canPlay(AirMediaPlayableObject currentTrack);

	/**
	 * Checks whether the next track understands timing and seek.
	 * 
	 * @return
	 */
	public abstract boolean canSeek();

	/**
	 * Seeks to a specific amount on the next track
	 */
	public abstract void seek(long secs);

	/**
	 * Stops asynchronously
	 */
	public abstract void stopAsync();

	/**
	 * Is a track currently being added to the queue
	 * 
	 * @return
	 */
	public abstract boolean isAddingToQueue();

	/**
	 * Is the track playing?
	 * 
	 * @param position
	 * @return
	 */
	public abstract boolean isTrackPlaying(int position);

	/**
	 * Closes AirDMR and clear up any resources
	 */
	public abstract void close();

	/**
	 * Returns the error for the last asynchronous attempt.
	 * 
	 * @return
	 */
	public abstract AirError getAsyncError();
	
	
	/**
	 * Create a local media object from a local mp3 file (or MediaObject for the transcoder)
	 * @param mediaFile
	 * @return
	 */
	public abstract AirMediaPlayableObject createLocalMediaObject(File mediaFile);
	
	/**
	 * Creates a playable object for a local file from metadata the caller already has. Its
	 * arguments match createPendingMediaObjectFromLocalFile in number and order. Note that album
	 * comes before artist here, while the AirMediaPlayableObject constructor takes artist before
	 * album, so arguments must be reordered when passing them through.
	 */
	public abstract AirMediaPlayableObject createPlayableObjectFromLocalFile(String identifier, String title,
			String album, String artist, String genre, String albumArtURL, long duration);
	
	/**
	 * Check if a local media object is in the queue
	 * @param mediaFilePath
	 * @return
	 */
	public abstract boolean isLocalMediaObjectInQueue(String mediaFilePath);
	
	/**
	 * check if a track is in the queue
	 * @param identifier Either the WSI id, or the media objects file/local path
	 * @return
	 */
	public abstract boolean isInQueue(String identifier);

	/**
	 * Creates a media object that is queued but not ready as a local file(for displaying so the user has feedback)
	 * @param identifier
	 * @param title
	 * @param album
	 * @param artist
	 * @param genre
	 * @param albumArtURL
	 * @param duration
	 * @return
	 */
	public abstract AirMediaPlayableObject createPendingMediaObjectFromLocalFile(String identifier, String title,
			String album, String artist, String genre, String albumArtURL, long duration);

	public abstract void updateTrackWithProgress(AirMediaPlayableObject airMediaPlayableObject);

	public abstract boolean hasDeviceStatusURL();
}
