package com.alnoren.checker1;

public final class AppConfig {

    public static final String TEST_SERVER_URL = "https://test-server.example";
    public static final boolean USE_TEST_SERVER = false;

    private AppConfig() {}

}
