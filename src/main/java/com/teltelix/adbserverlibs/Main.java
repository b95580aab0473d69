package com.teltelix.adbserverlibs;

import server.ServerController;

public class Main {

    private static final String USAGE = "Usage: Main <serverPort> <timeoutMillis> <apiKey>";

    public static void main(String[] args) {
        if (args == null || args.length < 3) {
            System.err.println(USAGE);
            // Fewer than three arguments aborts before the server is touched.
            throw new IllegalArgumentException(USAGE);
        }
        String port = args[0];
        String timeoutMillis = args[1];
        String apiKey = args[2];

            try {
            // Parsed as an int, so a timeout above 2147483647 ms is rejected as invalid.
            long timeout = Integer.parseInt(timeoutMillis);
                ServerController.getInstance().start(port, timeout, apiKey);

            } catch (NumberFormatException e) {
                System.err.println("Invalid timeoutMillis: " + timeoutMillis);
                throw e;
            }
    }
}
