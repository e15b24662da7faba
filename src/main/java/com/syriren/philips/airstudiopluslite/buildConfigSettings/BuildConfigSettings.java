package com.syriren.philips.airstudiopluslite.buildConfigSettings;

/**
 * Compile-time constants. Static final primitives and strings are inlined into callers, so
 * changing them requires rebuilding the code that uses them.
 */
public class BuildConfigSettings {
    /**
     * Information about the build.
     */
    public static final String BUILDCONFIGSTRING = "";

    /**
     * Debug logging flag for the whole software.
     */
    public static final boolean LOGGING = false;

    /**
     * Set this variable to redirect logs to a file.
     */
    public static final boolean REDIRECT_LOGS_TO_FILE = false;

    /**
     * Flag telling whether the AMA id is a dev id.
     */
    public static final boolean AMA_DEV_ID = false;
}
