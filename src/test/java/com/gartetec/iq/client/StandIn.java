/*
 * Shares one IqServer among all client tests and hands out RestClients already signed in with the
 * seeded user. The server is started on first use on a free loopback port and keeps all its data
 * in memory. The other helpers build request JSON and read identifiers from creation results, so a
 * test can create a business unit with a project under it in one call before it posts objects
 * there.
 */
package com.gartetec.iq.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.gartetec.iq.example.HostExample;
import com.gartetec.iq.stub.IqServer;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Starts the stand-in IQ server once for all tests and signs clients in as the host does.
 */
final class StandIn {

    static final String USER = "alice";
    static final String PASSWORD = "secret";
    static final String USER_LABEL = "Ualice0001";
    static final int FREEZE_CODE = HostExample.FREEZE_CODE;
    static final String CLASS_INFOS = HostExample.CLASS_INFOS;

    /**
     * Nothing here stops it, so every test sees the units, projects and objects that earlier tests
     * left behind.
     */
    private static IqServer server;

    private StandIn() {}

    /**
     * Synchronized so that tests running at once start only one server; port 0 lets the system
     * pick a free port.
     */
    static synchronized String url() {
        try {
            if (server == null) server = IqServer.start(0);
            return server.url();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static RestClient signedIn() {
        final RestClient c = new RestClient(url(), 0);
        // The server only opens a session when the name and password match a user in its
        // seed.json.
        c.login(USER, PASSWORD);
        return c;
    }

    static JsonNode json(String text) {
        try {
            return new ObjectMapper().readTree(text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The identifier in a creation result such as {"id": ".."} or {"label": ".."}. */
    static String id(String created) {
        final JsonNode n = json(created);
        // Falls back to label when id is absent; if neither field is present, get returns null and
        // asText throws a NullPointerException.
        return n.has("id") ? n.get("id").asText() : n.get("label").asText();
    }

    /** An upload line of class Part (key 65, "11") at the path project.label. */
    static String part(String project, String label, String fields) {
        return "{\"@\":\"11\",\"@p\":\"" + project + "." + label + "\",\"@m\":1,\"@w\":{" + fields + "}}";
    }

    /** A new business unit with a project under it, as most jobs need. Returns the project label. */
    static String newProject(RestClient c) {
        final String bu = id(c.createBusinessUnit("{\"name\":{\"en\":\"Unit\"}}"));
        // The label must be issued by the server before the project can be created with it.
        final String label = c.getNewProjectLabel();
        c.createBusinessUnitProject("{\"label\":\"" + label + "\",\"name\":{\"en\":\"P\"},\"freezeCode\":" + FREEZE_CODE + "}", bu);
        return label;
    }
}
