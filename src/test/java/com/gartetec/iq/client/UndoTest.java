/*
 * Builds two undo actions on one project, then checks the lines the host receives on undo, the
 * stored objects after undo and after redo, the undo settings, and the refusal after sign-out.
 * Every server reply reaches the host through HostExample, and drain returns what it collected.
 */
package com.gartetec.iq.client;

import static com.gartetec.iq.example.HostExample.changeObject;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gartetec.iq.example.HostExample;

import java.util.List;

import org.junit.jupiter.api.Test;

class UndoTest {

    /**
     * Announces an upload with postObjects, writes the lines through HostExample and waits for the
     * client's jobs, so the next query sees the stored objects.
     */
    static void post(RestClient c, String... lines) throws Exception {
        c.postObjects();
        assertEquals(12, HostExample.write(List.of(lines).stream().map(HostExample::changeObject).toList()));
        HostExample.waitForJobs(c);
    }

    @Test
    void undoAndRedoTheLastAction() throws Exception {
        final RestClient c = StandIn.signedIn();
        c.init(StandIn.FREEZE_CODE, StandIn.CLASS_INFOS);
        final String label = StandIn.newProject(c);
        post(c, StandIn.part(label, "B000000001", "\"count\":1"));
        // The server records each request as one action per project, so this post changes
        // B000000001 and adds B000000002 in a single action that one undo must revert.
        post(c, StandIn.part(label, "B000000001", "\"count\":2"), StandIn.part(label, "B000000002", "\"count\":7"));
        // Kept to compare against after redo.
        final List<String> newest = ObjectsTest.query(c, label);

        // the host reads from 0 at once: a finished query there must not be taken for the undo
        c.executeQuery("/objects?path=" + label + ".Z000000001");
        assertEquals(new HostExample.Result(3, List.of()), HostExample.drain());
        // Undo applies the action's changes in reverse order, so B000000002 comes first with an
        // empty @w because it had no earlier state, and B000000001 returns to count 1.
        c.undoAction(label);
        assertEquals(new HostExample.Result(3, List.of(
            "{\"@\":\"11\",\"@p\":\"" + label + ".B000000002\",\"@w\":{}}",
            "{\"@\":\"11\",\"@p\":\"" + label + ".B000000001\",\"@w\":{\"count\":1}}")), HostExample.drain());
        assertEquals(List.of("{\"@\":\"11\",\"@w\":{\"count\":1}}"), ObjectsTest.query(c, label));

        // Redo applies the after states again, giving back exactly what newest held.
        c.redoAction(label);
        assertEquals(3, HostExample.drain().finish());
        assertEquals(newest, ObjectsTest.query(c, label));

        // The finally block restores the server's starting values, activated true and limit 20, so
        // other tests on the shared server still record actions.
        try {
            assertEquals("{\"activated\":false,\"undoLimit\":5}", c.changeUrSetting(false, 5));
            assertEquals("{\"activated\":false,\"undoLimit\":5}", c.urSetting());
        } finally {
            c.changeUrSetting(true, 20);
        }

        // signed out: the refusal is written where the host reads first
        c.logout();
        c.undoAction(label);
        assertEquals(14, HostExample.drain().finish());
        // Without a session the server answers 401.
        assertEquals(Errors.HTTP_ERROR, HostExample.waitForJobs(c).getErrorNumber());
    }
}
