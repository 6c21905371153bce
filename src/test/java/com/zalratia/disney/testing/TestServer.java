package com.zalratia.disney.testing;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.Consumer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalratia.disney.tokyo.infrastructure.attraction.StreamProvider;

import stubserver.ParkApiServer;

/**
 * One stand-in API server per test JVM, on a free loopback port, over a temp copy of parks.json.
 * Robolectric loads this class again in each sandbox, so the state lives in system properties:
 * "parks.api.url" (read by the app's ApiClient), "parks.test.data" (the copy) and a switch object.
 * Call url() or freshStart() before the app's ApiClient is first used.
 */
public final class TestServer {
    private static final String URL = "parks.api.url";
    private static final String DATA = "parks.test.data";
    /** A Consumer<Boolean> (a JDK type, so every sandbox can call it) that stops or restarts the server. */
    private static final String SWITCH = "parks.test.server";

    private TestServer() {
    }

    public static String url() {
        synchronized (System.getProperties()) {
            String url = System.getProperty(URL);
            if (url != null) {
                return url;
            }
            try {
                File source = new File(System.getProperty("parks.data", "stubs/server/parks.json"));
                File copy = File.createTempFile("parks", ".json");
                copy.deleteOnExit();
                Files.copy(source.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                final ParkApiServer server = new ParkApiServer(copy);
                final int port = server.start(0);
                Consumer<Boolean> running = new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean run) {
                        server.stop();
                        if (run) {
                            try {
                                server.start(port);
                            } catch (IOException e) {
                                throw new IllegalStateException(e);
                            }
                        }
                    }
                };
                System.getProperties().put(SWITCH, running);
                System.setProperty(DATA, copy.getAbsolutePath());
                System.setProperty(URL, server.url());
                return server.url();
            } catch (IOException e) {
                throw new IllegalStateException("cannot start the stand-in server", e);
            }
        }
    }

    /**
     * Before a test that loads park data: the server runs over the data file as shipped, and the
     * app's process-wide stream provider starts afresh (it would hand out the last test's streams).
     */
    public static void freshStart() throws Exception {
        File source = new File(System.getProperty("parks.data", "stubs/server/parks.json"));
        Files.copy(source.toPath(), dataFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
        Field instance = StreamProvider.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public static File dataFile() {
        url();
        return new File(System.getProperty(DATA));
    }

    /** The data file as the server reads it now. */
    public static JsonObject readData() throws IOException {
        return new JsonParser().parse(new String(Files.readAllBytes(dataFile().toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Replaces the data file; the server serves it on its next call. */
    public static void writeData(JsonObject data) throws IOException {
        Files.write(dataFile().toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * false stops the server (calls then fail to connect); true starts it again on the same port,
     * with no device or guest ids known.
     */
    @SuppressWarnings("unchecked")
    public static void setRunning(boolean running) {
        url();
        ((Consumer<Boolean>) System.getProperties().get(SWITCH)).accept(running);
    }
}
