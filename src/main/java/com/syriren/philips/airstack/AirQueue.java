package com.syriren.philips.airstack;

import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * Base Airstack class to queue playable media objects.
 */
public class AirQueue
{
	/**
	 * A map containing the same media objects as the list, by key.
	 * All additions to the LinkedHashMap must be synchronous 
	 * between the Vector and this LinkedHashMap.
	 */
	protected LinkedHashMap<String,AirMediaPlayableObject> mMap = null;
	/**
	 * A list containing media objects to be queued or de-queued
	 * for playback.
	 * IMPORTANT - All additions to the Vector must be synchronous 
	 * between the LinkedHashMap and this Vector.
	 */	
	protected Vector<AirMediaPlayableObject> mList = null;

	/**
	 * Empty Constructor
	 */
	public AirQueue()
	{
		if(mMap == null)
		{
			// Capacity 1, load factor 1, accessOrder false, so iteration follows insertion order,
			// not access order.
			mMap = new LinkedHashMap<String, AirMediaPlayableObject>( 1, 1, false );
		}
		if(mList == null)
		{
			mList = new Vector<AirMediaPlayableObject>();
		}
	}
	
	/**
	 * Get the number of items in the queue
	 * 
	 * @return The number of items in the queue. Returns 0 if there is no queue.
	 */
	public int getCount()
	{
		int retValue = 0;
		if(mList != null)
		{
			// Locks the Vector itself. Code that iterates or changes mList must hold the same
			// lock.
			synchronized (mList)
			{
				retValue = mList.size();
			}
		}
		return retValue;
	}
	/**
	 * Get the complete list of tracks that have been queued
	 * 
	 * @return The vector reference to the trackList
	 */
	public Vector<AirMediaPlayableObject> getSharelist()
	{
		// Returns the live Vector, not a copy. Changes through it bypass mMap.
		return mList;
	}
	
	/**
	 * Responds true if the track is in this queue
	 * 
	 * @param key - the key of the track in this queue to query.
	 * 
	 * @return - true or false indicating if the track is in this queue
	 */
	public boolean isInQueue(String key)
	{
		boolean ret = false;
		if(mMap != null)
		{
			synchronized (mMap)
			{
				ret = mMap.containsKey(key);
			}
		}
		return ret;
	}
}
