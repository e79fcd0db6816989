/*
 * Part of the stand-in for the in-app billing helper, which no registry serves: the result of a
 * billing operation, response 0 being success.
 */
package com.alsalin.games.worldship.util;

public class IabResult {

    private final int mResponse;
    private final String mMessage;

    /**
     * Keeps the message as given, whereas the sample's version adds the response's description.
     */
    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public boolean isSuccess() {
        return mResponse == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
