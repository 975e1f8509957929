/*
 * Reads the test-server switch and URL from JVM system properties once at class load; by default
 * the test server is off.
 */
package com.alnoren.checker1;

public final class AppConfig {

    public static final String TEST_SERVER_URL =
            System.getProperty("checker1.testServerUrl", "https://test-server.example");
    public static final boolean USE_TEST_SERVER =
            Boolean.parseBoolean(System.getProperty("checker1.useTestServer", "false"));

    private AppConfig() {}

}
