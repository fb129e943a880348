/*
 * Exercises business units through RestClient: creation under the root or under a given parent,
 * reading, renaming in several languages, moving, deleting, and the error numbers of refused
 * requests.
 */
package com.gartetec.iq.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.entity.StringEntity;
import org.junit.jupiter.api.Test;

class BusinessUnitTest {

    /**
     * getBusinessUnit answers with a JSON array, and the single unit is its first element.
     */
    static JsonNode unit(RestClient c, String id) {
        return StandIn.json(c.getBusinessUnit(id)).get(0);
    }

    @Test
    void createReadRenameMoveAndDeleteUnits() {
        final RestClient c = StandIn.signedIn();
        final String rootId = StandIn.json(c.getRootBusinessUnit()).get(0).get("id").asText();
        final String plant = StandIn.id(c.createBusinessUnit("{\"name\":{\"en\":\"Plant\"}}"));
        final String line = StandIn.id(c.createBusinessUnit("{\"name\":{\"en\":\"Line\"}}", plant));
        // Without a parent id, the unit is created under the root unit.
        assertEquals(rootId, unit(c, plant).get("parentId").asText());
        assertEquals(plant, unit(c, line).get("parentId").asText());
        assertTrue(c.getBusinessUnits().contains(line));

        assertTrue(c.setBusinessUnitName(line, "{\"en\":\"Line 2\",\"de\":\"Linie 2\"}"));
        assertEquals("Linie 2", unit(c, line).get("name").get("de").asText());
        assertTrue(c.setBusinessUnitParent(line, rootId));
        assertEquals(rootId, unit(c, line).get("parentId").asText());

        c.deleteBusinessUnit(line);
        // Reading a deleted unit fails with this error number instead of returning an empty array.
        assertEquals(Errors.UNEXPECTED_SERVER_ERROR_RESPONSE,
            assertThrows(AgentException.class, () -> c.getBusinessUnit(line)).getErrorNumber());
    }

    @Test
    void refusedUnits() throws Exception {
        final RestClient c = StandIn.signedIn();
        // "xx" is not accepted as a language code, so the multilanguage name is refused.
        assertEquals(Errors.CLIENT_PARAMETER_ERROR_MULTILANGUAGE_WRONG_LANGUAGE_CODE, assertThrows(AgentException.class,
            () -> c.createBusinessUnit("{\"name\":{\"xx\":\"Plant\"}}")).getErrorNumber());
        // a unit that still holds another one stays
        final String plant = StandIn.id(c.createBusinessUnit("{\"name\":{\"en\":\"Plant\"}}"));
        c.createBusinessUnit("{\"name\":{\"en\":\"Line\"}}", plant);
        assertEquals(Errors.CDM_BADREQUEST_EXCEPTION,
            assertThrows(AgentException.class, () -> c.deleteBusinessUnit(plant)).getErrorNumber());
        // a success reply without content
        final HttpPatch patch = Http.createHttpPatch(c.restMetaApiUrl + "/bus", plant);
        patch.setEntity(new StringEntity("{\"name\":{\"en\":\"Plant\"}}", Http.PATCH_CONTENT_TYPE));
        // The PATCH is sent with the client's own httpClient, so the raw response reaches
        // readSuccessResponseContent, which throws when a success reply carries no body.
        try (CloseableHttpResponse r = c.httpClient.execute(patch)) {
            assertEquals(Errors.CDM_SUCCESS_RESPONSE_WITHOUT_MANDATORY_CONTENT,
                assertThrows(AgentException.class, () -> Http.readSuccessResponseContent(r)).getErrorNumber());
        }
    }
}
