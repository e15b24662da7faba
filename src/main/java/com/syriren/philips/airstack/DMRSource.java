/*
 * Base class for a renderer's source, holding a fixed name and ID and a changeable icon URL;
 * subclasses supply createCopy.
 */
package com.syriren.philips.airstack;

import java.util.UUID;

public abstract class DMRSource {
	private String name;
	
	private String mIconURL;
	private String mID;

    public DMRSource(String name, String iconURL, String id) {
		this.name = name;
		mIconURL = iconURL;
        // A null ID is replaced by a random UUID string, so every source has a non-null ID.
        mID = (id != null) ? id : UUID.randomUUID().toString();
	}
	
	
	public String getName() {
		return name;
	}

	public String getIconURL()  {
		return mIconURL;
	}

    public void setIconURL(String url) {
        mIconURL = url;
    }

    public String getID() {
		return mID;
	}

    public abstract DMRSource createCopy();
}
