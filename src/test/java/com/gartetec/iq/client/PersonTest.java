/*
 * Checks the person side of a project. Candidates, whether created directly or posted through the
 * shared buffer, come back from queryPerson as JSON lines, and posting an empty list fails.
 */
package com.gartetec.iq.client;

import static com.gartetec.iq.example.HostExample.plainObject;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.gartetec.common.RestResource;
import com.gartetec.iq.example.HostExample;

import java.util.List;

import org.junit.jupiter.api.Test;

class PersonTest {

    static final String ANN = "{\"@\":\"10\",\"@w\":{\"name\":\"Ann\",\"email\":\"ann@example.com\"}}";
    static final String BEN = "{\"@\":\"10\",\"@w\":{\"name\":\"Ben\"}}";

    @Test
    void queryAllPersonsAndOne() {
        final RestClient c = StandIn.signedIn();
        c.init(StandIn.FREEZE_CODE, StandIn.CLASS_INFOS);
        final String label = StandIn.newProject(c);
        c.candidateController.createCandidate(label, List.of(StandIn.json(ANN).get("@w"), StandIn.json(BEN).get("@w")));

        c.queryPerson(label);
        assertEquals(new HostExample.Result(3, List.of(ANN, BEN)), HostExample.drain());
        // Ann's label is taken from "@p" of the first line of the persons list filtered by
        // project.
        final String ann = StandIn.json(c.listCollectionResources(RestResource.persons, "project", label).split("\n")[0]).get("@p").asText();
        c.queryPerson(label, ann);
        assertEquals(new HostExample.Result(3, List.of(ANN)), HostExample.drain());
    }

    @Test
    void postCandidatesFromTheBuffer() throws Exception {
        final RestClient c = StandIn.signedIn();
        c.init(StandIn.FREEZE_CODE, StandIn.CLASS_INFOS);
        final String label = StandIn.newProject(c);
        c.postCandidates(label);
        // fields that are no candidate attributes stay behind
        assertEquals(12, HostExample.write(List.of(
            plainObject("{\"@\":\"10\",\"@w\":{\"name\":\"Cy\",\"jobTitle\":\"QA\",\"shoeSize\":44}}"))));
        assertNull(HostExample.waitForJobs(c));
        c.candidateController.createCandidate(label, List.of(StandIn.json(BEN).get("@w")));
        c.queryPerson(label);
        // Cy, posted first, comes before Ben, and only the fields kept by the post appear.
        assertEquals(List.of("{\"@\":\"10\",\"@w\":{\"name\":\"Cy\",\"jobTitle\":\"QA\"}}", BEN), HostExample.drain().objects());

        c.postCandidates(label);
        // With no objects the finish code is 14, and the job leaves EMPTY_CANDIDATE_LIST.
        assertEquals(14, HostExample.write(List.of()));
        assertEquals(Errors.EMPTY_CANDIDATE_LIST, HostExample.waitForJobs(c).getErrorNumber());
    }
}
