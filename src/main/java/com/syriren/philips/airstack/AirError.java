/*
 * Error record whose error, description and code are fixed at construction; only the optional
 * context object can change, through setData, and it is null until set.
 */
package com.syriren.philips.airstack;

/**
 * Custom error messaging system
 */
public class AirError {
    private String mError;
    private String mDescription;
    private String mCode;
    private Object mData;

    public AirError(String error, String description, String code) {
        mError = error;
        mDescription = description;
        mCode = code;
    }

    public String getError() {
        return mError;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getCode() {
        return mCode;
    }

    public Object getData() {
        return mData;
    }

    /**
     * Optional data for context which caused the error.
     * 
     * @param data
     */
    public void setData(Object data) {
        mData = data;
    }
}
