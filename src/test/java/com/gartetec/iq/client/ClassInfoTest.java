/*
 * Checks init. Loading class records for a freeze code fills Optimizer.classNames by key, a later
 * init with the code alone reuses them, and short or unknown input answers 0.
 */
package com.gartetec.iq.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ClassInfoTest {

    @Test
    void initLoadsTheClassInfosOfAFreezeCode() {
        final RestClient c = StandIn.signedIn();
        assertEquals(StandIn.FREEZE_CODE, c.init(StandIn.FREEZE_CODE, StandIn.CLASS_INFOS));
        assertEquals("Part", Optimizer.classNames[65]);
        // The one-argument init answers the freeze code loaded above without the records being
        // passed again.
        assertEquals(StandIn.FREEZE_CODE, c.init(StandIn.FREEZE_CODE));
        // fewer than three records leave the client uninitialised
        assertEquals(0, c.init(301, "{\"name\":\"Part\",\"field\":\"@self\",\"key\":\"65\",\"info\":{}}"));
        // Freeze code 302 was never loaded, so it also answers 0.
        assertEquals(0, c.init(302));
        // a field record whose info names no class is passed over
        assertEquals(400, c.init(400, "{\"name\":\"Customer\",\"field\":\"@self\",\"key\":\"70\",\"info\":{}}\n"
            + "{\"name\":\"Order\",\"field\":\"@self\",\"key\":\"71\",\"info\":{}}\n"
            + "{\"name\":\"Invoice\",\"field\":\"@self\",\"key\":\"72\",\"info\":{}}\n"
            + "{\"name\":\"Customer\",\"field\":\"email\",\"key\":\"e\",\"info\":{}}\n"));
        // All three class records are taken, although the email record is passed over.
        assertEquals("Customer", Optimizer.classNames[70]);
        assertEquals("Invoice", Optimizer.classNames[72]);
    }
}
