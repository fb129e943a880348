/*
 * Checks password sign-in and logout, including a refused second login and a refused wrong
 * password, and how hasValidCookie judges the session cookie.
 */
package com.gartetec.iq.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.jupiter.api.Test;

class SessionTest {

    @Test
    void passwordSignInAndLogout() {
        final RestClient c = new RestClient(StandIn.url(), 0);
        assertTrue(c.isPasswordLoginAvailable());
        // A new client holds no session cookie until login.
        assertFalse(c.hasValidCookie());
        assertTrue(c.login(StandIn.USER, StandIn.PASSWORD));
        assertTrue(c.hasValidCookie());
        assertTrue(StandIn.json(c.getServerInfo()).has("version"));
        // a second login while the session lives is refused
        assertEquals(Errors.SESSION_ALREADY_EXISTS, assertThrows(AgentException.class,
            () -> c.login(StandIn.USER, StandIn.PASSWORD)).getErrorNumber());
        assertTrue(c.logout());
        // After logout, requests fail as not authenticated.
        assertEquals(Errors.NOT_AUTHENTICATED, assertThrows(AgentException.class, c::getServerInfo).getErrorNumber());
        // a session cookie without an expiry date
        final RestClient d = new RestClient(StandIn.url(), 0);
        // A cookie that carries only the session name and no expiry counts as valid.
        d.cookieStore.addCookie(new BasicClientCookie(Auth.CDM_SERVER_SESSION_COOKIE_NAME, "s"));
        assertTrue(d.hasValidCookie());
    }

    @Test
    void wrongPasswordIsRefused() {
        final RestClient c = new RestClient(StandIn.url(), 0);
        assertThrows(AgentException.class, () -> c.login(StandIn.USER, "wrong"));
        // A failed login leaves no session cookie behind.
        assertFalse(c.hasValidCookie());
        assertEquals(Errors.NOT_AUTHENTICATED, assertThrows(AgentException.class, c::getServerInfo).getErrorNumber());
    }
}
