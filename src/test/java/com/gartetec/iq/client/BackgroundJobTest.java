/*
 * Checks that a query the server refuses ends the shared buffer with state 14 and leaves an HTTP
 * error for waitForJobs. That error is handed out only once, and no server thread keeps running.
 */
package com.gartetec.iq.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.gartetec.iq.example.HostExample;

import org.junit.jupiter.api.Test;

class BackgroundJobTest {

    @Test
    void aRefusedQueryLeavesItsErrorBehind() throws Exception {
        final RestClient c = StandIn.signedIn();
        c.executeQuery("/nothing?here=1");
        assertEquals(14, HostExample.drain().finish());
        assertEquals(Errors.HTTP_ERROR, HostExample.waitForJobs(c).getErrorNumber());
        assertEquals(0, c.activeServerThreads());
        assertNull(c.pollAsyncException());
    }
}
