/*
 * Static helpers that drive an Android device from a privileged process, through hidden system
 * service interfaces and shell `settings` commands: switching the input method, killing,
 * force-stopping and clearing apps, reading screen state, rotation and the foreground process, and
 * turning the accessibility tree into JSON strings. The layout dumps take roots from UiController
 * under the class lock and walk them recursively: fillNodeInfo builds a nested tree, while
 * collectVisibleWidgets builds a flat list of basic widgets. clearAppData blocks on a
 * ClearDataObserver until the system reports completion. sendRequest writes a string to a local
 * TCP port and returns the whole reply. Most failures are printed or logged and turned into a
 * default return value instead of being thrown.
 */
package com.zalrezo.device;

import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.content.pm.IPackageDataObserver;
import android.graphics.Rect;
import android.os.Build;
import android.os.IPowerManager;
import android.os.Process;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.IWindowManager;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.IInputMethodManager;
import com.zalrezo.automation.UiController;
import com.zalrezo.mobileanjian.ipc.ClientService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUtils {
    /**
     * On API 29 and above this uses two shell commands run as root when ProcessUtils reports root:
     * it overwrites enabled_input_methods with exactly the system and app IME ids from the shared
     * config, which drops any other enabled IME from that list, then sets the default. Below 29 it
     * calls the input method service over binder. Either path pauses 500 ms before returning.
     */
    public static void setInputMethod(String target) {
        Log.d("InputKb", "InputKb - setInputMethod:" + target);
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                StringBuilder sb = new StringBuilder();
                sb.append("settings put secure enabled_input_methods ");
                // The setting holds a colon-separated list of IME ids, so the two configured ids
                // are joined with ':'.
                sb.append(ClientService.getInstance().inputHelper.config.systemImeId);
                sb.append(":");
                sb.append(ClientService.getInstance().inputHelper.config.appImeId);

                ShellUtils.execCommand(sb.toString(), ProcessUtils.isRootUser(), 0);

                StringBuilder sb4 = new StringBuilder();
                sb4.append("settings put secure default_input_method ");
                // The target is quoted so that an id with spaces or quotes reaches `settings` as
                // one argument.
                sb4.append(shellQuote(target));

                ShellUtils.execCommand(sb4.toString(), ProcessUtils.isRootUser(), 0);
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            // If the service is missing, asInterface yields null and the call below throws; the
            // broad catch prints it and the switch simply does not happen.
            IInputMethodManager inputMethodManager = IInputMethodManager.Stub.asInterface(ServiceManager.getService("input_method"));
            try {
                inputMethodManager.setInputMethod(null, target);
                Thread.sleep(500L);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }
    /**
     * Runs the same two settings commands as the API 29 branch of setInputMethod, but with no
     * pause afterwards.
     */
    private static void setInputMethodBySettings(String target) {
        StringBuilder sb = new StringBuilder();
        sb.append("settings put secure enabled_input_methods ");
        sb.append(ClientService.getInstance().inputHelper.config.systemImeId);
        sb.append(":");
        sb.append(ClientService.getInstance().inputHelper.config.appImeId);

        ShellUtils.execCommand(sb.toString(), ProcessUtils.isRootUser(), 0);

        StringBuilder sb22 = new StringBuilder();
        sb22.append("settings put secure default_input_method ");
        sb22.append(shellQuote(target));

        ShellUtils.execCommand(sb22.toString(), ProcessUtils.isRootUser(), 0);
    }
    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen), e.g. it's becomes 'it'\''s'. A null value becomes the text null via
     * String.valueOf.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }
    /**
     * Writes the node's attributes into jsonObject only when it is visible, but always descends
     * into its children. Only visible children are added, so in practice only the top node can
     * lack attributes. Nested objects go under "children", which is present whenever the node has
     * any children, even if none of them is visible. Each child is recycled after its subtree is
     * written; the node passed in stays owned by the caller.
     */
    private static void fillNodeInfo(JSONObject jsonObject, AccessibilityNodeInfo node) {
        if (node.isVisibleToUser()) {
            Rect rect = new Rect();
            node.getBoundsInScreen(rect);
            JSONArray bounds = new JSONArray();
            bounds.put(rect.left);
            bounds.put(rect.top);
            bounds.put(rect.right);
            bounds.put(rect.bottom);

            JSONArray pos = new JSONArray();
            // The centre of the bounds on screen. For bounds 100,200,300,260 the result is
            // [200, 230].
            pos.put((rect.left + rect.right) / 2);
            pos.put((rect.top + rect.bottom) / 2);

            try {
                // Null ids, text, package and description become empty strings so that every key
                // is present.
                jsonObject.put("resource-id", node.getViewIdResourceName() == null ? "" : node.getViewIdResourceName());
                jsonObject.put("class", node.getClassName().toString());
                jsonObject.put("text", node.getText() == null ? "" : node.getText());
                jsonObject.put("package", node.getPackageName() == null ? "" : node.getPackageName());
                jsonObject.put("content-desc", node.getContentDescription() == null ? "" : node.getContentDescription());
                jsonObject.put("checkable", node.isCheckable());
                jsonObject.put("checked", node.isChecked());
                jsonObject.put("clickable", node.isClickable());
                jsonObject.put("enabled", node.isEnabled());
                jsonObject.put("focusable", node.isFocusable());
                jsonObject.put("focused", node.isFocused());
                jsonObject.put("scrollable", node.isScrollable());
                jsonObject.put("long-clickable", node.isLongClickable());
                jsonObject.put("password", node.isPassword());
                jsonObject.put("selected", node.isSelected());
                jsonObject.put("left", rect.left);
                jsonObject.put("top", rect.top);
                jsonObject.put("right", rect.right);
                jsonObject.put("bottom", rect.bottom);
                jsonObject.put("bounds", bounds);
                jsonObject.put("pos", pos);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        int index;
        int childCount = node.getChildCount();
        if (childCount > 0) {
            JSONArray children = new JSONArray();

            for(index = 0; index < childCount; ++index) {
                AccessibilityNodeInfo child = node.getChild(index);
                if (child != null && child.isVisibleToUser()) {
                    JSONObject childObject = new JSONObject();
                    fillNodeInfo(childObject, child);
                    // The JSON already holds the copied values, so the child can go back to the
                    // pool; it must not be touched after this.
                    child.recycle();
                    children.put(childObject);
                }
            }

            try {
                jsonObject.put("children", children);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Exact class-name match against five framework classes only. Subclasses do not match, e.g. a
     * node of class android.widget.ImageButton is not counted.
     */
    private static boolean isBasicWidget(AccessibilityNodeInfo node) {
        CharSequence className = node.getClassName();
        return className.equals(View.class.getName()) || className.equals(TextView.class.getName()) || className.equals(Button.class.getName()) || className.equals(ImageView.class.getName()) || className.equals(EditText.class.getName());
    }
    /**
     * Depth-first, pre-order and flat: a node adds an entry only when it is a basic widget and
     * visible. The walk descends only through visible children, so widgets under an invisible
     * container are never reached. Each entry is shorter than fillNodeInfo's, with no state flags
     * and no bounds array.
     */
    private static void collectVisibleWidgets(JSONArray jsonArray, AccessibilityNodeInfo node) {
        int childCount = node.getChildCount();
        if (isBasicWidget(node) && node.isVisibleToUser()) {
            JSONObject jsonObject = new JSONObject();
            Rect rect = new Rect();
            node.getBoundsInScreen(rect);

            try {
                jsonObject.put("resource-id", node.getViewIdResourceName() == null ? "" : node.getViewIdResourceName());
                jsonObject.put("class", node.getClassName().toString());
                jsonObject.put("text", node.getText() == null ? "" : node.getText());
                jsonObject.put("left", rect.left);
                jsonObject.put("top", rect.top);
                jsonObject.put("right", rect.right);
                jsonObject.put("bottom", rect.bottom);
                JSONArray pos = new JSONArray();
                // The centre of the bounds on screen, as in fillNodeInfo.
                pos.put((rect.left + rect.right) / 2);
                pos.put((rect.top + rect.bottom) / 2);
                jsonObject.put("pos", pos);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            jsonArray.put(jsonObject);
        }

        for(int index = 0; index < childCount; ++index) {
            AccessibilityNodeInfo child = node.getChild(index);
            if (child != null && child.isVisibleToUser()) {
                collectVisibleWidgets(jsonArray, child);
                child.recycle();
            }
        }

    }
    /**
     * Binder callback for clearAppData. Both fields are written while holding the observer's
     * monitor, and notifyAll wakes the thread waiting in clearAppData. succeeded keeps the result
     * the system reported.
     */
    static final class ClearDataObserver extends IPackageDataObserver.Stub {
        boolean finished;
        boolean succeeded;

        ClearDataObserver() {
        }

        @Override
        public final void onRemoveCompleted(String packageName, boolean succeeded) {
            synchronized (this) {
                this.finished = true;
                this.succeeded = succeeded;
                this.notifyAll();
            }
        }
    }

    /**
     * Skips any process whose name contains the client's own package name, and any process with
     * importance at or below 200, which covers foreground and visible processes. For example, a
     * process at importance 300 has every package in its pkgList killed, while one at 100 is left
     * alone. Binder failure stops the scan and is only printed.
     */
    public static void killBackgroundApps() {
        try {
            IActivityManager am = ActivityManagerNative.getDefault();
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) {
                int index = 0;
                while (index < processes.size()) {
                    ActivityManager.RunningAppProcessInfo info = processes.get(index);
                    if (!(info.processName.contains(ClientService.packageName) || info.importance <= 200)) {
                        String[] pkgList = info.pkgList;
                        int pkgCount = pkgList.length;
                        for (int i = 0; i < pkgCount; ++i) {
                            am.killBackgroundProcesses(pkgList[i], Process.myUid());
                        }
                    }
                    ++index;
                }
            }
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * Reads the hidden processState field by reflection. If the lookup fails, the field is null,
     * getInt throws, and that process is treated as having no state. Returns the process name of
     * the first process with importance 100 and processState 2. For a multi-process app this name
     * can carry a ":suffix". The string "Refused!" is returned when nothing matches or the binder
     * call fails.
     */
    public static String getForegroundPackage() {
        Field processStateField;
        try {
            processStateField = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
        }
        catch (Exception e) {
            e.printStackTrace();
            processStateField = null;
        }
        IActivityManager am = ActivityManagerNative.getDefault();
        try {
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.importance == 100) {
                    Integer processState;
                    try {
                        processState = processStateField.getInt(info);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        processState = null;
                    }
                    if (processState != null && processState == 2) {
                        return info.processName;
                    }
                }
            }
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
        return "Refused!";
    }
    /**
     * Binder failures are printed and swallowed, so the caller cannot tell whether the package was
     * stopped.
     */
    public static void forceStopPackage(String packageName) {
        IActivityManager am = ActivityManagerNative.getDefault();
        try {
            am.forceStopPackage(packageName, Process.myUid());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * API levels below 28 use the three-argument overload, and 28 and above use the four-argument
     * one with false as the extra flag. The method then blocks until the observer reports
     * completion. There is no timeout, and interrupts are swallowed so the wait resumes.
     */
    public static void clearAppData(String packageName) {
        ClearDataObserver observer = new ClearDataObserver();
        IActivityManager am = ActivityManagerNative.getDefault();
        try {
            if (Build.VERSION.SDK_INT < 28) {
                am.clearApplicationUserData(packageName, observer, Process.myUid());
            } else {
                am.clearApplicationUserData(packageName, false, observer, Process.myUid());
            }
            // finished is checked under the same lock the callback takes, so a callback that
            // arrives before this point is not missed and the loop exits without waiting.
            synchronized (observer) {
                while (!observer.finished) {
                    try {
                        observer.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Below API 20 this uses isScreenOn, otherwise isInteractive. It returns false if the binder
     * call fails.
     */
    public static boolean isScreenInteractive() {
        boolean interactive = false;
        try {
            IPowerManager powerManager = IPowerManager.Stub.asInterface(ServiceManager.getService("power"));
            if (Build.VERSION.SDK_INT < 20) {
                interactive = powerManager.isScreenOn();
            } else {
                interactive = powerManager.isInteractive();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return interactive;
    }

    /**
     * Returns "[]" below API 21 or when no active-window root is found. Holds the class lock,
     * which it shares with dumpWindowNodes, so the two dumps never use UiController at the same
     * time.
     */
    public static String dumpLayout() {
        JSONArray jsonArray = new JSONArray();
        if (Build.VERSION.SDK_INT < 21)
            return jsonArray.toString();
        synchronized (DeviceUtils.class) {
            int nullIndex = 0;
            AccessibilityNodeInfo windowRoot = null;
            // Up to 100 tries, each sleeping 5 ms and reconnecting before asking for the root.
            // That is at least 500 ms of sleep before giving up. The logged count is the number of
            // failed tries, so it is 0 when the first try succeeds.
            while (nullIndex < 100) {
                try {
                    TimeUnit.MILLISECONDS.sleep(5L);
                    UiController controller = UiController.getInstance();
                    controller.connect();
                    windowRoot = controller.uiAutomation.getRootInActiveWindow();
                    if (windowRoot != null) break;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                nullIndex++;
            }
            Log.i("dumpLayout", "now i is: " + nullIndex);
            if (windowRoot != null)
                collectVisibleWidgets(jsonArray, windowRoot);
        }
        Log.i("dumpLayout", "now jsonArray is: " + jsonArray.toString());
        return jsonArray.toString();
    }

    /**
     * One nested tree per window root, produced by fillNodeInfo. Unlike dumpLayout, it returns an
     * empty string rather than "[]" below API 21.
     */
    public static String dumpWindowNodes() {
        JSONArray jsonArray = new JSONArray();
        if (Build.VERSION.SDK_INT < 21)
            return "";
        synchronized (DeviceUtils.class) {
            List<AccessibilityNodeInfo> windowNodes = UiController.getInstance().getWindowRoots();
            for (AccessibilityNodeInfo windowNode : windowNodes) {
                JSONObject jsonObject = new JSONObject();
                fillNodeInfo(jsonObject, windowNode);
                jsonArray.put(jsonObject);
            }
        }
        return jsonArray.toString();
    }

    /**
     * Tries getRotation first and falls back to getDefaultDisplayRotation when it throws or is
     * absent. NoSuchMethodError is an Error, not an Exception, so it is caught explicitly. The
     * result is 0 if both calls fail, including when the window service is missing.
     */
    public static int getRotation() {
        IWindowManager wm = IWindowManager.Stub.asInterface(ServiceManager.getService("window"));
        int rotation = 0;
        try {
            rotation = wm.getRotation();
        } catch (Exception | NoSuchMethodError e) {
            e.printStackTrace();
            try {
                rotation = wm.getDefaultDisplayRotation();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return rotation;
    }

    /**
     * Acts only when a handler thread exists. It disconnects the automation connection, clears the
     * controller's connection state and clears the shared static instance reference.
     */
    public static void stopUiDevice() {
        Log.i("stopUiDevice", "stopUiDevice");
        UiController controller = UiController.getInstance();
        if(controller.handlerThread != null){
            controller.automationConnection.disconnect();
            controller.connected = false;
            controller.uiAutomation = null;
            controller.handlerThread = null;
            UiController.instance = null;
        }
    }


    public static String sendRequest(int port, String data) {
        Log.e("SELENDROID", "dumpFullLayout" + SystemClock.currentThreadTimeMillis());
        Socket socket;
        try {
            socket = new Socket("127.0.0.1", port);
            Log.e("SELENDROID", "socket=" + socket.toString());
        } catch (Exception e) {
            Log.e("SELENDROID", "e=" + e.toString());
            return "";
        }
        // 连接socket后传输数据
        OutputStream out = null;
        PrintWriter printWrite = null;
        InputStream in = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        String responseData = "";
        try {
            if (data == null){
                data = "";
            }
            out = socket.getOutputStream();
            printWrite = new PrintWriter(out);
            printWrite.write(data);
            printWrite.flush();
            // 不能关闭OutputStream，否则会造成socket关闭
            socket.shutdownOutput();
            // 从服务器获取返回的数据
            in = socket.getInputStream();
            isr = new InputStreamReader(in);
            br = new BufferedReader(isr);
            String line;
            // 循环读取，读取完毕后会返回null
            while ((line = br.readLine()) != null) {
                Log.e("SELENDROID", "dumpFullLayout");
                // readLine strips line terminators, so line breaks in the reply are lost here.
                responseData += line;
            }
            socket.shutdownInput();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("SELENDROID", "e=" + e.toString());
        } finally {
            try {
                // 释放资源
                if (br != null) br.close();
                if (isr != null) isr.close();
                if (in != null) in.close();
                if (printWrite != null) printWrite.close();
                if (out != null) out.close();
                socket.close();
            } catch (Exception e) {
                Log.e("SELENDROID", "dumpFullLayout");
                Log.e("SELENDROID", "finally e=" + e.toString());
            }
        }
        Log.e("SELENDROID", "dumpFullLayout" + SystemClock.currentThreadTimeMillis());
        Log.e("SELENDROID", "dumpFullLayout viewsJson:" + responseData);
        return responseData;
    }

}
