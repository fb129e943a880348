/*
 * Reads the current user and generic collection resources by kind, id and filter, and checks that
 * a filter name without a value is refused.
 */
package com.gartetec.iq.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.gartetec.common.RestResource;

import org.junit.jupiter.api.Test;

class ResourceTest {

    @Test
    void currentUserAndCollectionResources() {
        final RestClient c = StandIn.signedIn();
        // The current user comes back as a JSON array holding only the user's label.
        assertEquals("[\"" + StandIn.USER_LABEL + "\"]", c.getCurrentUser());

        final JsonNode auditors = StandIn.json(c.listCollectionResources(RestResource.groups, "divisionId", "div-2"));
        assertEquals(1, auditors.size());
        assertEquals("Auditors", auditors.get(0).get("name").asText());
        assertEquals("Editor", StandIn.json(c.getCollectionResource(RestResource.roles, "role-1")).get(0).get("name").asText());
        // Without a filter, all three permission assignments are listed.
        assertEquals(3, StandIn.json(c.listCollectionResources(RestResource.permAssigns)).size());

        assertEquals(Errors.ILLEGAL_ARGUMENT_EXCEPTION, assertThrows(AgentException.class,
            () -> c.listCollectionResources(RestResource.groups, "divisionId")).getErrorNumber());
    }
}
