package com.syriren.philips.airstudiopluslite;

// Stores app build configurations here

public class Config 
{
	// ERROR LOGGING
	public static final boolean LOGGING = true;
	// BUILD STATUS
	public static final String BUILDCONFIG = "dev";
	
	// VERSIONS
	public static final int BUILDNUM = 0;
}
