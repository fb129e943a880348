package com.gartetec.iq.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ClassInfoTest {

    @Test
    void initLoadsTheClassInfosOfAFreezeCode() {
        final RestClient c = StandIn.signedIn();
        assertEquals(StandIn.FREEZE_CODE, c.init(StandIn.FREEZE_CODE, StandIn.CLASS_INFOS));
        assertEquals("Part", Optimizer.classNames[65]);
        assertEquals(StandIn.FREEZE_CODE, c.init(StandIn.FREEZE_CODE));
        // fewer than three records leave the client uninitialised
        assertEquals(0, c.init(301, "{\"name\":\"Part\",\"field\":\"@self\",\"key\":\"65\",\"info\":{}}"));
        assertEquals(0, c.init(302));
    }
}
