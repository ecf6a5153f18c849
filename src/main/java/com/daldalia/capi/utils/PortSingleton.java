/*
 * Finds a free TCP port by briefly binding a ServerSocket to port 0 and caches it in a static
 * field. If binding or closing fails, 61505 is used instead.
 */
package com.daldalia.capi.utils;

import java.io.IOException;
import java.net.ServerSocket;

public class PortSingleton {

    private static final int DEFAULT_PORT = 61505;

    /**
     * Holds 0 until getNextPort has run.
     */
    private static int port;

    public static int getPort() {
        return port;
    }

    /**
     * Each call binds a new socket, so the port it returns can differ from the previous call's
     * port.
     */
    public static int getNextPort() {
        ServerSocket server = null;
        try {
            // Port 0 lets the system pick a free port.
            server = new ServerSocket(0);
            server.setReuseAddress(true);
            port = server.getLocalPort();
        } catch (Exception e) {
            CapiTrace.WriteError(e, "Failed to create a ServerSocket in order to find a free port. Using the default port.");
            port = DEFAULT_PORT;
        } finally {
            try {
                if (server != null) {
                    server.close();
                }
            } catch (IOException e) {
                // A close failure discards the port already found and falls back to the default.
                CapiTrace.WriteError(e, "Could not close the ServerSocket used to find an unused port. Using the default port.");
                port = DEFAULT_PORT;
            }
        }
        CapiTrace.WriteInfo(String.format("Next free port to use with Jetty determined to be %d.", port));
        return port;
    }
}
