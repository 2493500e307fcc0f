/*
 * Tests DeviceUtils' UI dumps, which go through UiController, against a Robolectric activity.
 * Setup plays the accessibility manager so that a UiAutomation can register and get connected. It
 * then shows a vertical layout of four text widgets, one of them invisible, and records the three
 * visible ones in order. The tests compare the flat dumpLayout list and the dumpWindowNodes tree
 * with the views' own screen bounds, and check that stopUiDevice unregisters and drops the
 * controller singleton.
 */
package com.zalrezo.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.IAccessibilityServiceClient;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.IAccessibilityManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrezo.automation.UiController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class UiDumpTest {
    /**
     * Set by the accessibility proxy when the UiAutomation unregisters.
     */
    private final AtomicBoolean unregistered = new AtomicBoolean();
    /**
     * The visible widgets in the order they were added; dumpLayout is expected to list exactly
     * these, in this order.
     */
    private final List<View> shown = new ArrayList<>();

    @Before
    public void showActivityAndPlayAccessibilityService() {
        // The accessibility service answers the registration of a UiAutomation by connecting it.
        IAccessibilityManager accessibility = HostServices.play(IAccessibilityManager.class, (proxy, method, args) -> {
            // The client, passed as the second argument, is initialised with connection id 1 and a
            // connection proxy that answers every call with null, false or 0.
            if (method.getName().equals("registerUiTestAutomationService")) {
                IAccessibilityServiceConnection connection =
                        HostServices.play(IAccessibilityServiceConnection.class, (p, m, a) -> null);
                ((IAccessibilityServiceClient) args[1]).init(connection, 1, null);
            } else if (method.getName().equals("unregisterUiTestAutomationService")) {
                unregistered.set(true);
            }
            return null;
        });
        // Registered under the accessibility service name, where the UiAutomation looks up this
        // proxy.
        ShadowServiceManager.addBinderService(Context.ACCESSIBILITY_SERVICE, IAccessibilityManager.class, accessibility);

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        Activity activity = controller.get();
        activity.setTheme(android.R.style.Theme_Material_NoActionBar);
        controller.setup();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The padding of 10 left and 20 top moves the widgets away from the layout's corner.
        layout.setPadding(10, 20, 0, 0);
        TextView label = new TextView(activity);
        label.setText("Name");
        EditText field = new EditText(activity);
        field.setText("Alice");
        TextView hidden = new TextView(activity);
        hidden.setText("Hidden");
        // The invisible view still takes up space, so SAVE sits below it, but it is expected to be
        // absent from both dumps.
        hidden.setVisibility(View.INVISIBLE);
        Button button = new Button(activity);
        button.setText("SAVE");
        for (View view : Arrays.asList(label, field, hidden, button)) {
            layout.addView(view);
        }
        activity.setContentView(layout);
        // Runs the pending main looper work so that layout is done and sizes and positions are set
        // before any dump.
        shadowOf(Looper.getMainLooper()).idle();
        shown.addAll(Arrays.asList(label, field, button));
    }

    @After
    public void stop() {
        // Disconnects after each test, so the next test's setup does not reuse a controller
        // connected to an earlier proxy.
        DeviceUtils.stopUiDevice();
    }

    @Test
    public void dumpLayoutListsVisibleWidgetsWithCentre() throws Exception {
        JSONArray widgets = new JSONArray(DeviceUtils.dumpLayout());

        // The dump itself is the failure message, so a wrong count shows what was listed.
        assertEquals(widgets.toString(), shown.size(), widgets.length());
        for (int i = 0; i < shown.size(); i++) {
            View view = shown.get(i);
            JSONObject widget = widgets.getJSONObject(i);
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            // Right and bottom are the screen-space left and top plus the view's size.
            int right = location[0] + view.getWidth();
            int bottom = location[1] + view.getHeight();
            assertEquals(view.getClass().getName(), widget.getString("class"));
            assertEquals(((TextView) view).getText().toString(), widget.getString("text"));
            assertEquals(Arrays.asList(location[0], location[1], right, bottom), Arrays.asList(
                    widget.getInt("left"), widget.getInt("top"), widget.getInt("right"), widget.getInt("bottom")));
            // The centre uses integer division; for example, left 10 and right 115 give an x of
            // 62.
            assertEquals(new JSONArray(Arrays.asList((location[0] + right) / 2, (location[1] + bottom) / 2)).toString(),
                    widget.getJSONArray("pos").toString());
        }
    }

    @Test
    public void dumpWindowNodesNestsTheVisibleWidgets() throws Exception {
        // The dump is expected to be a JSON array of window trees whose nodes nest under
        // "children".
        JSONArray windows = new JSONArray(DeviceUtils.dumpWindowNodes());

        List<String> texts = new ArrayList<>();
        for (int i = 0; i < windows.length(); i++) {
            collectTexts(windows.getJSONObject(i), texts);
        }
        // The texts come from a pre-order walk: Hidden and the untexted layout are absent, and the
        // order is that of the views.
        assertEquals(Arrays.asList("Name", "Alice", "SAVE"), texts);
    }

    @Test
    public void stopUiDeviceDisconnectsAndDropsTheController() {
        // The dump connects the controller first, so that there is a connection for stopUiDevice
        // to end.
        DeviceUtils.dumpLayout();
        UiController used = UiController.getInstance();

        DeviceUtils.stopUiDevice();

        assertTrue(unregistered.get());
        // A different object from getInstance shows that the static instance was cleared and built
        // again.
        assertNotSame(used, UiController.getInstance());
    }

    /**
     * Walks the tree depth first, and checks pos against the bounds of each node that has text.
     */
    private static void collectTexts(JSONObject node, List<String> texts) throws Exception {
        if (!node.optString("text").isEmpty()) {
            texts.add(node.getString("text"));
            assertEquals(Arrays.asList((node.getInt("left") + node.getInt("right")) / 2, (node.getInt("top") + node.getInt("bottom")) / 2),
                    Arrays.asList(node.getJSONArray("pos").getInt(0), node.getJSONArray("pos").getInt(1)));
        }
        JSONArray children = node.optJSONArray("children");
        // A node with no children array ends the loop at once.
        for (int i = 0; children != null && i < children.length(); i++) {
            collectTexts(children.getJSONObject(i), texts);
        }
    }
}
