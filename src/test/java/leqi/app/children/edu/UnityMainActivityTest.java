/*
 * Tests unityMainActivity under Robolectric, with the UnityPlayer and AdActivity classes kept in
 * stubs as the player and banner. Each test writes settings into the PlayerPrefs file and launches
 * a fresh activity through launch. It then drives the activity with direct calls, key events,
 * permission results and "command.erwoads" broadcasts, calling idle so that posted work runs.
 * Results are read from the static mBaiDuAdView and mUnityPlayer1 fields, started intents, the
 * "Unity" log tag, toasts and dialogs. CommonConfig.AppStoreName is static and is reset after each
 * test.
 */
package leqi.app.children.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.leqi.englishcard.CommonConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnityMainActivityTest {
    /**
     * The tests below pass permission results in this order, and RecommendedAppTest grants all
     * three before launching.
     */
    static final String[] PERMISSIONS = {"android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION"};
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Same file name as the activity's settings, so values written here are what the activity
     * reads.
     */
    SharedPreferences prefs = app.getSharedPreferences("leqi.app.children.edu.v2.playerprefs", Context.MODE_PRIVATE);
    ActivityController<unityMainActivity> controller;
    unityMainActivity activity;

    // Launches the activity as Android does, after the game's scripts wrote the given settings
    void launch(String... settings) {
        // settings holds key/value pairs, so an odd count throws ArrayIndexOutOfBoundsException
        // when the last key is read.
        for (int i = 0; i < settings.length; i += 2) {
            prefs.edit().putString(settings[i], settings[i + 1]).commit();
        }
        // mBaiDuAdView is static and outlives the previous test's activity, so it is cleared for
        // shownAd to start from null.
        unityMainActivity.mBaiDuAdView = null;
        controller = Robolectric.buildActivity(unityMainActivity.class).setup();
        activity = controller.get();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void command(String command) {
        // This is the same broadcast AdActivity sends, so the activity reacts as it would to a
        // banner's report. idle then delivers it to the receiver.
        activity.sendBroadcast(new Intent("command.erwoads").putExtra("command", command));
        idle();
    }

    // The banner of the ad that the player shows, or null
    String shownAd() {
        if (unityMainActivity.mBaiDuAdView == null) {
            return null;
        }
        // Also checks that the ad view hangs directly in the player.
        assertEquals(unityMainActivity.mUnityPlayer1, unityMainActivity.mBaiDuAdView.getParent());
        // The text is the "ad" extra that AdActivity shows, taken from the hosted window's content
        // view.
        return ((TextView) ((ViewGroup) unityMainActivity.mBaiDuAdView.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    String showAds() {
        activity.showAds();
        idle();
        return shownAd();
    }

    @After
    public void resetStore() {
        // Otherwise storeLinksFollowTheStoreName would leave SAMSUMG set for later tests.
        CommonConfig.AppStoreName = "";
    }

    @Test
    public void launchAsksForThePermissionsThroughMessage5() {
        launch();
        assertEquals(activity, unityMainActivity.mThis);
        // readyShowAd stays false until a permission result arrives.
        assertEquals(1024, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(activity.readyShowAd);
    }

    @Test
    public void storeLinksFollowTheStoreName() {
        launch();
        String[] stores = {"", "OPPO", "SAMSUMG"};
        String[] links = {"market://details?id=%s", "market://details?id=%s&caller=leqi.app.children.edu", "http://www.samsungapps.com/appquery/appDetail.as?appId=%s"};
        String[] apps = {"com.qimeng.englishcard", "com.qimeng.qmmath", "com.qimeng.chineseword"};
        for (int s = 0; s < stores.length; s++) {
            CommonConfig.AppStoreName = stores[s];
            for (int a = 0; a < apps.length; a++) {
                if (a == 0) {
                    activity.GoToEnglish();
                } else if (a == 1) {
                    activity.GotoMath();
                } else {
                    activity.GoToChineseWord();
                }
                Intent started = shadowOf(activity).getNextStartedActivity();
                assertEquals(String.format(links[s], apps[a]), started.getDataString());
                // Only SAMSUMG is expected to name a component, the Samsung store package; the
                // other stores leave it unset.
                assertEquals(s == 2 ? "com.sec.android.app.samsungapps" : null, started.getComponent() == null ? null : started.getComponent().getPackageName());
            }
        }
    }

    @Test
    public void withNoStoreAppNothingOpens() {
        launch();
        // Takes any intent already started during launch, so the check below sees only
        // GoToEnglish's.
        shadowOf(activity).getNextStartedActivity();
        // With checkActivities on, Robolectric throws for intents that no installed activity
        // handles. GoToEnglish is expected to start nothing and throw nothing.
        shadowOf(app).checkActivities(true);
        activity.GoToEnglish();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void returnMainCallsTheLoadingScene() {
        launch();
        unityMainActivity.ReturnMain();
        // The first "Unity" log line is expected to be the message to loading_bg's
        // returnMainCallBack.
        assertTrue(ShadowLog.getLogsForTag("Unity").get(0).msg.contains("loading_bg.returnMainCallBack()"));
    }

    @Test
    public void firstBackPressShowsTheToast() {
        launch();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // The first press only shows the toast; the activity keeps running.
        assertEquals("再按一次,退出幼儿园", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void inGameKeysGoToThePlayer() {
        // With IsGame "1", the back key goes to the player's injectEvent (4 is KEYCODE_BACK) and
        // no toast appears.
        launch("IsGame", "1");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(ShadowToast.getLatestToast());
        assertTrue(ShadowLog.getLogsForTag("Unity").get(0).msg.contains("injectEvent 4"));
    }

    @Test
    public void settingsShareThePlayerPrefsFile() {
        launch("FromGame", "a");
        // saveLocalPara and getLocalPara use the same file the test writes, and a missing key
        // gives the default.
        unityMainActivity.saveLocalPara("FromAndroid", "b");
        assertEquals("a", unityMainActivity.getLocalPara("FromGame", "-"));
        assertEquals("b", prefs.getString("FromAndroid", "-"));
        assertEquals("-", unityMainActivity.getLocalPara("Missing", "-"));
    }

    @Test
    public void adsWaitForTheDelayAfterTheFirstLogin() {
        // FirstLoginTime is 600000 ms back. isDelayShowAd is expected true with AdDelayShow "10"
        // and false once the file holds "11", so the value is read again on each call.
        launch("FirstLoginTime", String.valueOf(System.currentTimeMillis() - 600000), "AdDelayShow", "10");
        assertTrue(unityMainActivity.isDelayShowAd());
        unityMainActivity.saveLocalPara("AdDelayShow", "11");
        assertFalse(unityMainActivity.isDelayShowAd());
    }

    @Test
    public void qqIsFoundOnceInstalled() {
        launch();
        assertFalse(activity.isQQClientAvailable());
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        // A package named com.tencent.mobileqq in the package manager is enough to turn the check
        // true.
        shadowOf(app.getPackageManager()).installPackage(qq);
        assertTrue(activity.isQQClientAvailable());
    }

    @Test
    public void showMsgShowsADialog() {
        launch();
        activity.showMsg("hello");
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("hello", dialog.getMessage().toString());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void adTypeOneShowsBaiduAlongTheBottom() {
        launch();
        // The default ShowAdType shows the Baidu banner at full width along the bottom of the
        // player.
        assertEquals("Baidu", showAds());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) unityMainActivity.mBaiDuAdView.getLayoutParams();
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(Gravity.BOTTOM, params.gravity);
        // One ad view at a time
        assertEquals("Baidu", showAds());
        // A second showAds replaces the view rather than adding one.
        assertEquals(1, unityMainActivity.mUnityPlayer1.getChildCount());
    }

    @Test
    public void adTypeTwoTurnsAfterAClickAndBackAfterTheDelay() {
        // ShowAdType 2 first shows TencentBaidu. A click removes the ad, sets ShowBaiduAd "0" and
        // stores AdClickedTime, which swaps the order to BaiduTencent. Moving AdClickedTime 30
        // minutes back restores TencentBaidu and sets ShowBaiduAd "1".
        launch("ShowAdType", "2");
        assertEquals("TencentBaidu", showAds());
        command("ad_clicked");
        assertNull(shownAd());
        assertEquals("0", prefs.getString("ShowBaiduAd", "-"));
        // AdClickedTime is in minutes since the epoch, allowed to be off by one in case the minute
        // turns between click and check.
        assertEquals(System.currentTimeMillis() / 60000, Long.parseLong(prefs.getString("AdClickedTime", "-")), 1);
        assertEquals("BaiduTencent", showAds());
        prefs.edit().putString("AdClickedTime", String.valueOf(System.currentTimeMillis() / 60000 - 30)).commit();
        assertEquals("TencentBaidu", showAds());
        assertEquals("1", prefs.getString("ShowBaiduAd", "-"));
    }

    @Test
    public void adTypeThreeWaitsForEveryPermission() {
        launch("ShowAdType", "3");
        assertNull(showAds());
        // One denied permission, here the second, keeps ShowAdType 3 from showing anything. Only
        // all three granted shows Tencent2.
        activity.onRequestPermissionsResult(1024, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertNull(showAds());
        activity.onRequestPermissionsResult(1024, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("Tencent2", showAds());
    }

    @Test
    public void grantedPermissionsAreNotAskedAgain() {
        // Granted before launch, so no request is made and readyShowAd is true at once.
        shadowOf(app).grantPermissions(PERMISSIONS);
        launch();
        assertTrue(activity.readyShowAd);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void hideAdsTakesTheAdAwayAndDestroysIt() {
        launch();
        showAds();
        // The banner is an activity hosted by mLocalActivityManager. Hiding must remove its view
        // from the player and destroy that activity.
        Activity hosted = activity.mLocalActivityManager.getCurrentActivity();
        activity.hideAds();
        idle();
        assertNull(shownAd());
        assertEquals(0, unityMainActivity.mUnityPlayer1.getChildCount());
        assertTrue(hosted.isDestroyed());
    }

    @Test
    public void adCommandsCloseTheAd() {
        launch();
        // Each round shows a fresh ad first. Only create_sucess leaves the banner shown and alive;
        // the other three remove it and destroy the hosted activity.
        for (String command : new String[]{"create_sucess", "create_fail", "ad_close", "ad_clicked"}) {
            showAds();
            Activity hosted = activity.mLocalActivityManager.getCurrentActivity();
            command(command);
            assertEquals(command.equals("create_sucess"), shownAd() != null);
            assertEquals(!command.equals("create_sucess"), hosted.isDestroyed());
        }
    }

    @Test
    public void hostedAdFollowsThePlayer() {
        launch();
        showAds();
        Activity hosted = activity.mLocalActivityManager.getCurrentActivity();
        // Pausing and resuming the activity is expected to pause and resume the hosted banner
        // activity with it.
        controller.pause();
        assertFalse(hosted.isResumed());
        controller.resume();
        assertTrue(hosted.isResumed());
    }
}
