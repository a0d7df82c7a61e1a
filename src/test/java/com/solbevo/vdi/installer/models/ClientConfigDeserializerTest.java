/*
 * Checks, through Gson, how ClientConfigDeserializer turns a JSON object's name and value array
 * into a ClientConfig, and what it returns for other JSON shapes.
 */
package com.solbevo.vdi.installer.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.jupiter.api.Test;

import java.util.List;

class ClientConfigDeserializerTest {

    /**
     * Registering the adapter routes every fromJson call for ClientConfig through
     * ClientConfigDeserializer.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(ClientConfig.class, new ClientConfigDeserializer()).create();

    @Test
    void readsNameAndValues() {
        ClientConfig config = gson.fromJson("{\"name\": \"codecs\", \"value\": [true, \"h264\", 7]}", ClientConfig.class);
        assertEquals("codecs", config.getName());
        // The whole number 7 is expected back as a Long, so the list must use 7L to be equal.
        assertEquals(List.of(true, "h264", 7L), config.getValue());
    }

    @Test
    void skipsNonPrimitivesTruncatesNumbersAndAnswersNullForNonObjects() {
        ClientConfig config = gson.fromJson("{\"name\": \"n\", \"value\": [2.7, null, [1], {\"a\": 1}, false]}",
                ClientConfig.class);
        // 2.7 is expected as 2L (truncated); null, the nested array and the object are dropped.
        assertEquals(List.of(2L, false), config.getValue());
        // A top-level array, even of valid objects, is expected to give null.
        assertNull(gson.fromJson("[{\"name\": \"n\", \"value\": []}]", ClientConfig.class));
        assertNull(gson.fromJson("\"n\"", ClientConfig.class));
    }
}
