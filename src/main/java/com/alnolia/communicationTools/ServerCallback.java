/*
 * Completion callback for ServerCom requests: one string per outcome.
 */
package com.alnolia.communicationTools;

public interface ServerCallback {
    void onSuccess(String data);
    void onError(String err);
}
