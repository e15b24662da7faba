package com.syriren.philips.airstack;

public interface AirDMSActions {
	/**
	 * Synchronous browse, loop to preserve order when 'adding' to device
	 * 
	 * @param path
	 * @param airDMSBrowseListener
	 */
	public boolean browseSynchronous(String path,
			AirDMSBrowseListener airDMSBrowseListener, int position, int count,
			long loopTimeout);

	public boolean browse(String path, AirDMSBrowseListener airDMSBrowseListener);
	
	/**
	 * Same as browse(path, listener), but limited to count entries starting at position.
	 */
	public boolean browse(String path, AirDMSBrowseListener airDMSBrowseListener, int position, int count);
}
