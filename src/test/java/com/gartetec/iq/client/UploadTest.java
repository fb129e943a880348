/*
 * Uploads a project into a new business unit with object lines written through HostExample, then
 * reads back the project's name and its objects. It also checks that a blank project name is
 * refused with a client error.
 */
package com.gartetec.iq.client;

import static com.gartetec.iq.example.HostExample.changeObject;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.gartetec.iq.example.HostExample;

import java.util.List;

import org.junit.jupiter.api.Test;

class UploadTest {

    @Test
    void uploadProjectFromTheBuffer() throws Exception {
        final RestClient c = StandIn.signedIn();
        c.init(StandIn.FREEZE_CODE, StandIn.CLASS_INFOS);
        final String unit = StandIn.id(c.createBusinessUnit("{\"name\":{\"en\":\"Unit\"}}"));
        final String label = c.getNewProjectLabel();
        c.uploadProject("{\"en\":\"Uploaded\"}", label, StandIn.FREEZE_CODE, unit);
        assertEquals(12, HostExample.write(List.of(
            changeObject(StandIn.part(label, "B000000001", "\"name\":\"Wheel\"")),
            changeObject(StandIn.part(label, "B000000002", "\"name\":\"Axle\"")))));
        // A null result from waitForJobs means the upload job reported no error.
        assertNull(HostExample.waitForJobs(c));

        assertEquals("Uploaded", StandIn.json(c.getBusinessUnitProject(label)).get(0).get("name").get("en").asText());
        // The server returns objects in sorted path order, so index 1 is B000000002, the Axle.
        final List<byte[]> found = c.testExecuteQuery("/objects?path=" + label);
        assertEquals("{\"@\":\"11\",\"@w\":{\"name\":\"Axle\"}}", HostExample.toJson(found.get(1)));

        // getNewProjectLabel runs before uploadProject, so the refusal comes from the blank name
        // and not from a missing label.
        assertEquals(Errors.CLIENT_PARAMETER_MUST_NOT_BE_NULL_OR_EMPTY, assertThrows(AgentException.class,
            () -> c.uploadProject(" ", c.getNewProjectLabel(), StandIn.FREEZE_CODE, unit)).getErrorNumber());
    }
}
