/*
 * Checks executeQuery into the shared buffer against testExecuteQuery. This includes a field whose
 * key and value travel in a different form, and a class filter whose result carries paths.
 */
package com.gartetec.iq.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gartetec.iq.example.HostExample;

import java.util.List;

import org.junit.jupiter.api.Test;

class QueryTest {

    @Test
    void executeQueryIntoTheBuffer() throws Exception {
        final RestClient c = StandIn.signedIn();
        // Note's field "author" travels as the key "a" with a label for its value
        c.init(311, StandIn.CLASS_INFOS + "{\"name\":\"Note\",\"field\":\"author\",\"key\":\"a\",\"info\":{\"class\":\"Person\"}}\n");
        final String label = StandIn.newProject(c);
        // testPostObjects posts the upload lines given as a JSON array, and waitForJobs waits
        // until they are stored.
        c.testPostObjects("objects", false, "[" + StandIn.part(label, "B000000001", "\"name\":\"Wheel\"") + ","
            + "{\"@\":\"12\",\"@p\":\"" + label + ".N000000001\",\"@m\":1,\"@w\":{\"a\":\"A000000009\",\"text\":\"hi\"}}]");
        HostExample.waitForJobs(c);

        final List<String> expected = List.of("{\"@\":\"11\",\"@w\":{\"name\":\"Wheel\"}}",
            "{\"@\":\"12\",\"@w\":{\"author\":{\"@\":\"1\",\"@v\":\"A000000009\"},\"text\":\"hi\"}}");
        c.executeQuery("/objects?path=" + label);
        assertEquals(new HostExample.Result(3, expected), HostExample.drain());
        assertEquals(expected, c.testExecuteQuery("/objects?path=" + label).stream().map(HostExample::toJson).toList());

        // With true the bodies hold paths, so toJson adds "@p", and class=11 leaves only the part.
        c.executeQuery("/objects?path=" + label + "&class=11", true);
        assertEquals(new HostExample.Result(3, List.of("{\"@\":\"11\",\"@p\":\"" + label + ".B000000001\",\"@w\":{\"name\":\"Wheel\"}}")),
            HostExample.drain());
    }
}
