/*
 * Round-trips a file through blob storage: it uploads the file with key, size and project, lists
 * the metadata, loads the blob back into a temporary file, compares bytes and digests, and removes
 * it.
 */
package com.gartetec.iq.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlobTest {

    @Test
    void uploadListLoadAndRemoveBlobs(@TempDir Path dir) throws Exception {
        final RestClient c = StandIn.signedIn();
        final String project = StandIn.newProject(c);
        // The zero and 0xff bytes check that the content passes unchanged as binary.
        final byte[] bytes = {0, 1, 2, (byte) 0xff, 'x'};
        final Path file = Files.write(dir.resolve("drawing.bin"), bytes);
        c.uploadBlobFromFile("{\"key\":\"drawing.bin\",\"size\":5,\"project\":\"" + project + "\"}", file.toString());

        final JsonNode list = StandIn.json(c.getBlobMetaData(project));
        assertEquals(1, list.size());
        // The metadata of a .bin key reports the generic type application/unknown.
        assertEquals("application/unknown", list.get(0).get("mimeType").asText());

        final JsonNode loaded = StandIn.json(c.loadBlobToFile(project, "drawing.bin"));
        final String copy = loaded.get("tmpFile").asText();
        assertArrayEquals(bytes, Files.readAllBytes(Path.of(copy)));
        assertEquals(c.fileDigest(file.toString()), c.fileDigest(copy));

        c.removeKeys(project, new String[] {"drawing.bin"});
        // After removal, loading returns null instead of throwing.
        assertNull(c.loadBlobToFile(project, "drawing.bin"));
        assertEquals(0, StandIn.json(c.getBlobMetaData(project)).size());
    }
}
