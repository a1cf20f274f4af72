/*
 * Tests the device and files managers through the bridge. The field initializer gives each test a
 * fresh set-up activity, and the folder rule makes and deletes a temporary directory around each
 * test.
 */
package com.alsalio.plugin.api;

import static com.alsalio.plugin.api.RequestManagerTest.bridge;
import static org.junit.Assert.assertEquals;

import com.alsalio.plugin.BuildConfig;
import com.alsalio.plugin.JSBridge;
import com.alsalio.plugin.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DeviceFilesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final JSBridge bridge = bridge(Robolectric.buildActivity(MainActivity.class).setup().get());

    @Test
    public void deviceInfo() {
        // These are the values the app reports on Robolectric's default device; methods lists the
        // device manager's six names in this order.
        assertEquals("robolectric robolectric", bridge.get("device_name"));
        assertEquals("3.6", bridge.get("diagonal"));
        assertEquals(BuildConfig.VERSION_NAME, bridge.get("version"));
        assertEquals("[\"build\",\"device_id\",\"device_mac\",\"device_name\",\"version\",\"diagonal\"]", bridge.methods("device"));
    }

    @Test
    public void filesList() throws IOException {
        File root = folder.getRoot();
        Files.writeString(folder.newFile("b.ts").toPath(), "12345");
        folder.newFile("a.mp4");
        folder.newFolder("c");
        String path = root.getAbsolutePath();
        // The files were created as b, a, c yet are listed in name order, with 0 as a folder's
        // size; a missing directory lists as an empty array.
        assertEquals("[{\"name\":\"a.mp4\",\"path\":\"" + path + "/a.mp4\",\"folder\":false,\"size\":0},"
                + "{\"name\":\"b.ts\",\"path\":\"" + path + "/b.ts\",\"folder\":false,\"size\":5},"
                + "{\"name\":\"c\",\"path\":\"" + path + "/c\",\"folder\":true,\"size\":0}]",
                bridge.get("filesList", path));
        assertEquals("[]", bridge.get("filesList", path + "/none"));
    }
}
