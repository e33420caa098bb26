/*
 * Checks two ServerCom behaviours. An association the server refuses clears the stored auth token.
 * extractLastConfid returns the lastConfid field of a JSON answer, or an empty string when the
 * field is absent or the body is not JSON.
 */
package com.alnolia.communicationTools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ServerComTest extends WithEventServer {

    @Test
    public void refusedAssociationClearsTheToken() throws Exception {
        // A push id the server has never registered makes it refuse the association.
        SharedData.setRegid("not-registered");
        SharedData.setConfid("demo");
        SharedData.setAuthToken("token-1");
        ServerCom.associateRegid();
        idleUntil(() -> SharedData.getAuthToken().isEmpty());
    }

    @Test
    public void lastConfidIsReadFromJsonOrEmpty() {
        assertEquals("demo", ServerCom.extractLastConfid("{\"status\":\"OK\",\"lastConfid\":\"demo\"}"));
        assertEquals("", ServerCom.extractLastConfid("{\"status\":\"OK\"}"));
        assertEquals("", ServerCom.extractLastConfid("<html>"));
    }
}
