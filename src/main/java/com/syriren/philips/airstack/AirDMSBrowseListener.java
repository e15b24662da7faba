/*
 * Callback contract for a media-server browse: start, update, cancel and finish events, each media
 * object found, the container size and a failure, plus two integer error codes.
 */
package com.syriren.philips.airstack;

public interface AirDMSBrowseListener {
	public final static int ERROR_BROWSEFAILED = 0;
	public final static int ERROR_DMSERROR = 1;

	public abstract void onBrowseStarted();
	
	public abstract void onBrowseUpdated();

	public abstract void onBrowseCancelled();

	public abstract void onBrowseFinished();
	
	public abstract void addMediaObject(AirMediaObject object, int keepAliveRef);

	public abstract void onPlayableMediaObjectDetected();

	public abstract void onContainerSizeDetected(int size);

	public abstract void onBrowseFailed(String error, int keepAliveRef);
}
