/*
 * A DMRSource for a network source. The shorter constructors assign a random UUID as the id, and
 * createCopy reuses the current name, icon URL and id.
 */
package com.syriren.philips.airstack;

import java.util.UUID;

public class NetworkSource extends DMRSource {
	public NetworkSource(String name, String iconURLString, String id) {
		super(name, iconURLString, id);
	}
	
	public NetworkSource(String name, String iconURLString) {
		this(name, iconURLString, UUID.randomUUID().toString());
	}

	public NetworkSource(String name) {
		this(name, null, UUID.randomUUID().toString());
	}

	@Override
	public NetworkSource createCopy() {
		return new NetworkSource(getName(), getIconURL(), getID());
	}	
}
