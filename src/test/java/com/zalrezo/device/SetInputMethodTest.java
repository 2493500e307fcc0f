/*
 * Checks that DeviceUtils.setInputMethod, with the two ids set on the ClientService singleton's
 * config, writes the enabled input method list and the default input method as files in the secure
 * folder under the SETTINGS_DIR directory.
 */
package com.zalrezo.device;

import static org.junit.Assert.assertEquals;

import com.zalrezo.mobileanjian.ipc.ClientService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetInputMethodTest {
    @Test
    public void writesEnabledListThenQuotedDefault() throws Exception {
        ClientService.Config config = ClientService.getInstance().inputHelper.config;
        config.systemImeId = "com.android.inputmethod.latin/.LatinIME";
        config.appImeId = "com.zalrezo.mqsdk/.Keyboard";
        // SETTINGS_DIR must be set in the environment, and the two files are deleted first so that
        // the assertions read only what this call writes.
        Path secure = Paths.get(System.getenv("SETTINGS_DIR"), "secure");
        Files.deleteIfExists(secure.resolve("enabled_input_methods"));
        Files.deleteIfExists(secure.resolve("default_input_method"));

        // The apostrophe in the id checks that the value reaches the file unchanged.
        DeviceUtils.setInputMethod("com.zalrezo.mqsdk/.Key'Board");

        // The enabled list is expected to be the system id, then the client's id, joined by a
        // colon.
        assertEquals("com.android.inputmethod.latin/.LatinIME:com.zalrezo.mqsdk/.Keyboard",
                new String(Files.readAllBytes(secure.resolve("enabled_input_methods")), StandardCharsets.UTF_8));
        assertEquals("com.zalrezo.mqsdk/.Key'Board",
                new String(Files.readAllBytes(secure.resolve("default_input_method")), StandardCharsets.UTF_8));
    }
}
