/*
 * A DMRSource for a local source. Constructors without an id draw a random UUID, while createCopy
 * passes the existing id so the copy keeps the same identity.
 */
package com.syriren.philips.airstack;

import java.util.UUID;

public class LocalSource extends DMRSource {

	public LocalSource(String name, String iconURLString, String id) {
		super(name, iconURLString, id);
	}

	public LocalSource(String name, String iconURLString) {
		this(name, iconURLString, UUID.randomUUID().toString());
	}

	public LocalSource(String name) {
		this(name, null, UUID.randomUUID().toString());
	}

	@Override
	public LocalSource createCopy() {
		return new LocalSource(getName(), getIconURL(), getID());
	}
	

}
