/*
 * Checks, under Robolectric, how the launched activity handles the app list that a local HTTP
 * server process returns. Each test writes entries built by entry into a fresh temporary
 * directory. It then stores the server's address and the StopNewApp flag in the PlayerPrefs file
 * and launches through Start.launch, so the delayed look has already finished. Results are read
 * from the player view's first child, which is the recommended icon, and from the next activity
 * started. The server process starts before each test and is destroyed after it, and the static
 * CommonConfig.isOppo is reset at the same point.
 */
package leqi.app.children.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.leqi.englishcard.CommonConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Runs the look for a recommended app against the stand-in server on 127.0.0.1
@RunWith(RobolectricTestRunner.class)
public class RecommendedAppTest {
    Path dir;
    Process server;
    String address;
    unityMainActivity activity;

    @Before
    public void startServer() throws Exception {
        dir = Files.createTempDirectory("recommend");
        // Port 0 lets the system pick a free port. The server reads list.json from disk on every
        // request, so the file can be written later by launch.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RecommendServer.java", dir.resolve("list.json").toString(), "0").redirectErrorStream(true).start();
        // Blocks until the server prints its first line, which ends in the bound port. For
        // example, "RecommendServer on port 54321" yields the text after the last space, 54321.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        address = "http://127.0.0.1:" + line.substring(line.lastIndexOf(' ') + 1);
    }

    @After
    public void stopServer() {
        server.destroy();
        // isOppo is static, so it would stay true into later tests after oppoTapAddsTheCaller.
        CommonConfig.isOppo = false;
    }

    String entry(String packageName, String show, String forceList, String blockList) {
        return "{\"android_show\":" + show + ",\"package\":\"" + packageName + "\",\"name\":\"n\",\"url\":\"market://details?id=" + packageName
                + "\",\"icon\":\"" + address + "/icon.png\",\"pics\":\"\",\"force_update_list\":\"" + forceList + "\",\"block_list\":\"" + blockList + "\"}";
    }

    // Launches the activity with the given list served
    void launch(String stopNewApp, String... entries) throws Exception {
        Files.writeString(dir.resolve("list.json"), "{\"data\":[" + String.join(",", entries) + "]}");
        // The icon goes beside the list so the server answers /icon.png from the same directory.
        // Files.copy throws if the target already exists, so launch runs at most once per test.
        Files.copy(Path.of("stubs/recommend/icon.png"), dir.resolve("icon.png"));
        RuntimeEnvironment.getApplication().getSharedPreferences("leqi.app.children.edu.v2.playerprefs", Context.MODE_PRIVATE).edit()
                .putString("RecommendServer", address).putString("StopNewApp", stopNewApp).commit();
        // Granted, so that the only intents started are the look's
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(UnityMainActivityTest.PERMISSIONS);
        activity = Start.launch();
    }

    ImageView icon() {
        // getChildAt returns null when the player has no children, which forcedEntryOpensAtOnce
        // and stopNewAppAsksNothing rely on.
        return (ImageView) unityMainActivity.mUnityPlayer1.getChildAt(0);
    }

    String opened() {
        // Each call takes the oldest started intent not yet taken, so a later call sees only later
        // starts.
        android.content.Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : started.getDataString();
    }

    @Test
    public void iconShowsTopRightAndATapOpensTheStore() throws Exception {
        launch("1", entry("com.example.first", "1", "", ""));
        assertEquals(Gravity.TOP | Gravity.RIGHT, ((FrameLayout.LayoutParams) icon().getLayoutParams()).gravity);
        assertNull(opened());
        icon().performClick();
        // The tap is expected to hide the icon as well as open the entry's store link.
        assertEquals(View.GONE, icon().getVisibility());
        assertEquals("market://details?id=com.example.first", opened());
    }

    @Test
    public void oppoTapAddsTheCaller() throws Exception {
        CommonConfig.isOppo = true;
        launch("1", entry("com.example.first", "1", "", ""));
        icon().performClick();
        assertEquals("market://details?id=com.example.first&caller=leqi.app.children.edu", opened());
    }

    @Test
    public void forcedEntryOpensAtOnce() throws Exception {
        // An entry whose force_update_list names com.qimeng.englishcard is expected to open at
        // launch, with no icon shown.
        launch("1", entry("com.example.first", "1", "com.qimeng.englishcard", ""));
        assertEquals("market://details?id=com.example.first", opened());
        assertNull(icon());
    }

    @Test
    public void installedBlockedAndHiddenEntriesArePassedOver() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        // Only the fourth entry qualifies: the first is installed, the second's block_list names
        // com.qimeng.englishcard, and the third has android_show 0.
        launch("1", entry("com.example.installed", "1", "", ""), entry("com.example.blocked", "1", "", "com.qimeng.englishcard"),
                entry("com.example.hidden", "0", "", ""), entry("com.example.fourth", "1", "", ""));
        icon().performClick();
        assertEquals("market://details?id=com.example.fourth", opened());
    }

    @Test
    public void stopNewAppAsksNothing() throws Exception {
        // StopNewApp "0" is expected to skip the look entirely, while the other tests pass "1".
        launch("0", entry("com.example.first", "1", "", ""));
        assertNull(icon());
        assertNull(opened());
    }
}
