package com.syriren.philips.airstudiopluslite;

import java.util.Vector;

/**
 * A vector of browse results that may arrive out of order: add(index, object) pads with nulls up
 * to index and replaces what stands there.
 */
public class AirMediaObjectVector<E> extends Vector<E> {

	private static final long serialVersionUID = 1L;

	@Override
	public synchronized void add(int index, E object) {
		while (size() <= index) {
			super.add(null);
		}
		set(index, object);
	}

	/** The number of slots, nulls included. */
	public synchronized int getIndexOfLastObject() {
		return size();
	}

	/** The number of non-null entries. */
	public synchronized int getIndexOfLastNonNullObject() {
		int count = 0;
		for (E object : this) {
			if (object != null) {
				count++;
			}
		}
		return count;
	}

	/** The n-th non-null entry, or null. */
	public synchronized E getNonNullObjectAtPosition(int position) {
		for (E object : this) {
			if (object != null && position-- == 0) {
				return object;
			}
		}
		return null;
	}
}
