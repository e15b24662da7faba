/*
 * Adds queue editing on top of AirQueue: inserting at a position, removing by position and
 * clearing. Each operation locks on mMap and does nothing when mMap is null, so it shares that
 * lock with other code using the map.
 */
package com.syriren.philips.airstack;

public class AirStackQueue extends AirQueue {
	public void addMediaObject(int index, AirMediaPlayableObject mediaObject) {
		if ( mMap != null ) {
			synchronized ( mMap ) {

				ALog.d("Queue", "addMediaObject::adding index:" + Integer.toString(index) + " track:" + mediaObject.getTitle());
				// Index 0 into a non-empty list keeps the current head first. Example: list [A,
				// B], addMediaObject(0, C) gives [A, C, B]; on an empty list C goes to index 0.
				if (index == 0 && mList.size() > 0) {
					index++;
				}
                try {
					mList.add(index, mediaObject);
					ALog.d("Queue", "addMediaObject::added index:" + Integer.toString(index) + " track:" + mediaObject.getTitle());
				} catch (Exception e) {
					ALog.d("Queue", "addMediaObject::failed to add at index:" + Integer.toString(index) + ", adding at end of list");
					mList.add(mediaObject);
				}
			}
		}
	}

	public void removeMediaObject(AirMediaPlayableObject mediaObject, int indexInQueue) { 
		if ( mMap != null ) {
			synchronized ( mMap ) {
				mList.remove(indexInQueue);
				if ( mList.indexOf(mediaObject) == -1 ) {
				}
			}
		}
	}
	
	public void clear() {
		if ( mMap != null ) {
			synchronized ( mMap ) {
				mMap.clear();
				mList.clear();
			}
		}
	}
}
