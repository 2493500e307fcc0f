package com.zalrezo.device;

import android.os.Process;

public class ProcessUtils {
    /**
     * True when this process runs as root (uid 0), as it does when the client is started through su.
     */
    public static boolean isRootUser() {
        // An adb shell process, uid 2000, gives false.
        return Process.myUid() == 0;
    }
}
