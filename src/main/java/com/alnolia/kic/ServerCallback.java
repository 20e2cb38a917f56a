/*
 * Reports the outcome of a ServerCom call: onSuccess receives the response text, onError a
 * message.
 */
package com.alnolia.kic;

public interface ServerCallback {
    public void onSuccess(String serverResponse);
    public void onError(String errorMessage);
}
