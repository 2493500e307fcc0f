package com.zalrezo.mobileanjian.ipc;

import com.zalrezo.mqsdk.BuildConfig;

/**
 * The client's one service object: its own package name and the input method ids that the caller
 * configures.
 */
public class ClientService {
    public static String packageName = BuildConfig.APPLICATION_ID;

    private static ClientService instance;

    public final InputHelper inputHelper = new InputHelper();

    /**
     * One instance per class loader, so inputHelper.config is shared by all callers; its ids stay
     * null until a caller sets them.
     */
    public static synchronized ClientService getInstance() {
        if (instance == null) {
            instance = new ClientService();
        }
        return instance;
    }

    public static class InputHelper {
        public final Config config = new Config();
    }

    public static class Config {
        /** The phone's own input method. */
        public String systemImeId;
        /** The client's input method. */
        public String appImeId;
    }
}
