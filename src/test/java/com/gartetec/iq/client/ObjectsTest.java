/*
 * Posts part objects through the shared buffer and checks them by querying: a first upload, a
 * batch with a change and a delete, and project settings stored under their own path.
 */
package com.gartetec.iq.client;

import static com.gartetec.iq.example.HostExample.changeObject;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gartetec.iq.example.HostExample;

import java.util.List;

import org.junit.jupiter.api.Test;

class ObjectsTest {

    static List<String> query(RestClient c, String path) throws Exception {
        // testExecuteQuery returns bodies directly, and toJson turns them into the same lines that
        // drain would give.
        return c.testExecuteQuery("/objects?path=" + path).stream().map(HostExample::toJson).toList();
    }

    @Test
    void postObjectsAndSettingsFromTheBuffer() throws Exception {
        final RestClient c = StandIn.signedIn();
        c.init(StandIn.FREEZE_CODE, StandIn.CLASS_INFOS);
        final String label = StandIn.newProject(c);
        // postObjects starts the job first; write then feeds the bodies and must return 12.
        c.postObjects();
        assertEquals(12, HostExample.write(List.of(
            changeObject(StandIn.part(label, "B000000001", "\"count\":1")),
            changeObject(StandIn.part(label, "B000000002", "\"count\":5")))));
        HostExample.waitForJobs(c);
        assertEquals(2, query(c, label).size());

        // a change and a delete
        c.postObjects();
        assertEquals(12, HostExample.write(List.of(
            changeObject(StandIn.part(label, "B000000001", "\"count\":2")),
            HostExample.deleteObject(label, "B000000002"))));
        HostExample.waitForJobs(c);
        // Only B000000001 remains, and its fields now hold the count from the change.
        assertEquals(List.of("{\"@\":\"11\",\"@w\":{\"count\":2}}"), query(c, label));

        c.postProjectSettings();
        assertEquals(12, HostExample.write(List.of(changeObject(StandIn.part(label, "S000000001", "\"units\":\"mm\"")))));
        HostExample.waitForJobs(c);
        // The settings are read back by querying the path of the settings object itself.
        assertEquals(List.of("{\"@\":\"11\",\"@w\":{\"units\":\"mm\"}}"), query(c, label + ".S000000001"));
    }
}
