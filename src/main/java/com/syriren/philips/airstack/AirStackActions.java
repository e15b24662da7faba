/*
 * Declares start and stop methods that implementing classes must provide.
 */
package com.syriren.philips.airstack;

public interface AirStackActions {
	void start();
	void stop();
}
