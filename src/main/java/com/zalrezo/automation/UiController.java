package com.zalrezo.automation;

import android.app.UiAutomation;
import android.app.UiAutomationConnection;
import android.os.HandlerThread;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * UI automation for a root or shell process, which has no instrumentation: a UiAutomation of its
 * own, on its own handler thread, connected to the accessibility service.
 */
public class UiController {
    public static UiController instance;

    public UiAutomation uiAutomation;
    public HandlerThread handlerThread;
    public UiAutomationConnection automationConnection;
    public boolean connected;

    /**
     * Built once, on the first call; if instance is later set back to null, the next call builds a
     * new controller.
     */
    public static synchronized UiController getInstance() {
        if (instance == null) {
            instance = new UiController();
        }
        return instance;
    }

    /**
     * Repeated calls return at once, so a controller owns one handler thread and one connection.
     */
    public synchronized void connect() {
        if (connected) {
            return;
        }
        handlerThread = new HandlerThread("UiController");
        // The thread must be started before getLooper, which gives null for a thread that is not
        // alive.
        handlerThread.start();
        automationConnection = new UiAutomationConnection();
        uiAutomation = new UiAutomation(handlerThread.getLooper(), automationConnection);
        uiAutomation.connect();
        // Set only after connect() returns, so a connect that throws leaves it false and the next
        // call tries again.
        connected = true;
    }

    /**
     * The root of the active window and of every other window, each once.
     */
    public List<AccessibilityNodeInfo> getWindowRoots() {
        connect();
        List<AccessibilityNodeInfo> roots = new ArrayList<>();
        AccessibilityNodeInfo activeRoot = uiAutomation.getRootInActiveWindow();
        if (activeRoot != null) {
            roots.add(activeRoot);
        }
        for (AccessibilityWindowInfo window : uiAutomation.getWindows()) {
            AccessibilityNodeInfo root = window.getRoot();
            // contains goes by AccessibilityNodeInfo.equals, so the active window's root, listed
            // again among the windows, is kept once, first.
            if (root != null && !roots.contains(root)) {
                roots.add(root);
            }
        }
        return roots;
    }
}
