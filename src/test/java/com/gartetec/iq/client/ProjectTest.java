/*
 * Covers project management: creating a project under a business unit with a new label, refusing a
 * duplicate label, reading, listing, renaming, moving between units, deleting under lock, and
 * locking and unlocking across two sessions.
 */
package com.gartetec.iq.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

class ProjectTest {

    @Test
    void createReadRenameMoveAndDeleteProjects() {
        final RestClient c = StandIn.signedIn();
        final String unit = StandIn.id(c.createBusinessUnit("{\"name\":{\"en\":\"Unit\"}}"));
        final String other = StandIn.id(c.createBusinessUnit("{\"name\":{\"en\":\"Other\"}}"));
        final String label = c.getNewProjectLabel();
        // The label from getNewProjectLabel is also the project's id in the reply.
        final String data = "{\"label\":\"" + label + "\",\"name\":{\"en\":\"Brake\"},\"freezeCode\":300}";
        assertEquals(label, StandIn.id(c.createBusinessUnitProject(data, unit)));
        assertEquals(Errors.CDM_ILLEGAL_STATE_ERROR_LABEL_IN_USE,
            assertThrows(AgentException.class, () -> c.createBusinessUnitProject(data, unit)).getErrorNumber());

        assertEquals("Brake", StandIn.json(c.getBusinessUnitProject(label)).get(0).get("name").get("en").asText());
        final JsonNode listed = StandIn.json(c.getBusinessUnitProjects(unit));
        assertEquals(1, listed.size());
        assertEquals(label, listed.get(0).get("label").asText());

        assertTrue(c.setBusinessUnitProjectName(label, "{\"en\":\"Brake 2\"}"));
        assertTrue(c.moveBusinessUnitProject(label, other));
        // After the move, the old unit lists no project.
        assertEquals(0, StandIn.json(c.getBusinessUnitProjects(unit)).size());
        final JsonNode moved = StandIn.json(c.getBusinessUnitProjects(other)).get(0);
        assertEquals("Brake 2", moved.get("name").get("en").asText());

        // deleting needs the lock
        assertEquals(Errors.CDM_RESPONSE_ERROR_RESOURCE_NOT_LOCKED_IN_SESSION,
            assertThrows(AgentException.class, () -> c.deleteBusinessUnitProject(label)).getErrorNumber());
        c.lockBusinessUnitProject(label);
        c.deleteBusinessUnitProject(label);
        // After deletion, reading the project throws.
        assertThrows(AgentException.class, () -> c.getBusinessUnitProject(label));
    }

    @Test
    void lockAndUnlockProjects() {
        final RestClient c = StandIn.signedIn();
        final String label = StandIn.newProject(c);
        // The first lock answers 0, and a repeated lock from the same session answers 1.
        assertEquals(0, c.lockBusinessUnitProject(label));
        assertEquals(1, c.lockBusinessUnitProject(label));
        assertEquals(StandIn.USER_LABEL, c.getLockingUser(label));
        // another session cannot take it
        final RestClient other = StandIn.signedIn();
        assertEquals(Errors.CDM_ILLEGAL_STATE_ERROR_PROJECT_LOCKED_IN_OTHER_SESSION,
            assertThrows(AgentException.class, () -> other.lockBusinessUnitProject(label)).getErrorNumber());
        // The other session's unlock answers false and leaves the lock in place, so the owner's
        // unlock still succeeds.
        assertEquals(false, other.unlockBusinessUnitProject(label));
        assertTrue(c.unlockBusinessUnitProject(label));
        // With no lock held, getLockingUser answers null.
        assertNull(c.getLockingUser(label));
    }
}
