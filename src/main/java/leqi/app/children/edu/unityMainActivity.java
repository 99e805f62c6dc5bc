/*
 * Hosts the Unity player and lays ads and an app-recommendation icon over it. Calls such as
 * showAds and hideAds post message codes to mHandler. mHandler picks an ad variant from the
 * "ShowAdType" preference and embeds an AdActivity window into the player through the
 * LocalActivityManager created in onCreate. Broadcasts with action "command.erwoads" report ad
 * results and remove that view; a click also stores the minute and sets the "ShowBaiduAd"
 * preference to "0" until CheckAdTimerRestart sets it back. Message 5 checks permissions, and 20
 * seconds later message 6 runs NewAppTask, whose chosen entry reaches mNewAppHandler.
 */
package leqi.app.children.edu;

import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.leqi.englishcard.CommonConfig;
import com.leqi.englishcard.ConvertUtil;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class unityMainActivity extends com.unity3d.player.UnityPlayerActivity {
    /**
     * Static copies of this activity, set in onCreate; saveLocalPara and getLocalPara read
     * _static_context, so they must not run before onCreate has set it.
     */
    static Context _static_context = null;
    public static boolean isQQAdShow;
    /**
     * The single embedded ad view now in the player, or null; showAdActivity, hideBaiDuAd and the
     * broadcast receiver each set it back to null after removing it.
     */
    public static View mBaiDuAdView = null;
    static Context mContext = null;
    static unityMainActivity mThis = null;
    static UnityPlayer mUnityPlayer1 = null;
    Context _context = this;
    /**
     * Created in onCreate and fed this activity's resume and pause events, so the embedded ad
     * activities follow its lifecycle.
     */
    LocalActivityManager mLocalActivityManager;
    ImageView newAppView_1;
    ImageView newAppView_2;
    ImageView newAppView_3;
    /**
     * Filled by NewAppTask on a background thread from the chosen list entry and read on the main
     * thread by mNewAppHandler after message 1.
     */
    String apk_url = "";
    String apk_name = "";
    String icon_file = "";
    String apk_desImage = "";
    String force_list = "";
    String block_list = "";
    String target_packageName = "";
    /**
     * Set when the entry's force list names com.qimeng.englishcard; message 1 then opens apk_url
     * at once and shows no icon.
     */
    boolean force_flag = false;
    /**
     * Acts only on message 1 and only when apk_url is not empty; any other message is just passed
     * to the base Handler.
     */
    Handler mNewAppHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1 && unityMainActivity.this.apk_url.length() > 0) {
                if (unityMainActivity.this.force_flag) {
                    unityMainActivity.goToMarket(unityMainActivity.this._context, unityMainActivity.this.apk_url);
                    return;
                }
                // Show the recommended app's icon in the top right corner of the player
                unityMainActivity.this.newAppView_1 = new ImageView(unityMainActivity.mContext);
                // A 250x250 pixel icon, 20 pixels from the top and right edges.
                FrameLayout.LayoutParams LayoutParams_control = new FrameLayout.LayoutParams(250, 250);
                LayoutParams_control.gravity = Gravity.TOP | Gravity.RIGHT;
                LayoutParams_control.setMargins(0, 20, 20, 0);
                if (unityMainActivity.this.newAppView_1 != null) {
                    // mUnityPlayer is the player view from the Unity superclass, so the icon
                    // becomes a child of the game view.
                    unityMainActivity.this.mUnityPlayer.addView(unityMainActivity.this.newAppView_1, LayoutParams_control);
                }
                // Glide fetches the icon from the icon_file URL in the background and sets it into
                // the view when loaded.
                Glide.with(unityMainActivity.mContext).load(unityMainActivity.this.icon_file).into(unityMainActivity.this.newAppView_1);
                unityMainActivity.this.newAppView_1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e("click to market", unityMainActivity.this.target_packageName);
                        if (unityMainActivity.this.newAppView_1 != null) {
                            // The icon is hidden, not removed, so it stays in the view tree;
                            // nothing in this class makes it visible again.
                            unityMainActivity.this.newAppView_1.setVisibility(View.GONE);
                        }
                        // goToOppoMarket opens the same apk_url with an extra caller parameter;
                        // otherwise the plain view intent is used.
                        if (CommonConfig.isOppo) {
                            unityMainActivity.goToOppoMarket(unityMainActivity.mContext, unityMainActivity.this.apk_url);
                        } else {
                            unityMainActivity.goToMarket(unityMainActivity.mContext, unityMainActivity.this.apk_url);
                        }
                    }
                });
            }
        }
    };
    /**
     * Main-thread dispatcher: 1 shows an ad, 2 hides it, 3 does nothing, 5 starts the permission
     * check and the recommendation timer, 6 runs the recommendation fetch; other codes go to the
     * base Handler.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // "ShowAdType" defaults to "1". For example, type "2" with "ShowBaiduAd" at
                    // "1" shows the "TencentBaidu" variant, and with "0" the "BaiduTencent" one.
                    String adType = unityMainActivity.getLocalPara("ShowAdType", "1");
                    if (adType.contentEquals("1")) {
                        Log.e("ShowAd", "baidu");
                        unityMainActivity.this.showBaiDuAd();
                        return;
                    }
                    if (adType.contentEquals("2")) {
                        Log.e("ShowAd", "tencent");
                        // Runs first so that a click pause whose delay has passed is lifted before
                        // "ShowBaiduAd" is read below.
                        unityMainActivity.CheckAdTimerRestart();
                        if (unityMainActivity.getLocalPara("ShowBaiduAd", "1").contentEquals("1")) {
                            unityMainActivity.this.showTencentBaiduAdActivity();
                            return;
                        } else {
                            unityMainActivity.this.showBaiduTencentAdActivity();
                            return;
                        }
                    }
                    // Type "3" shows only while readyShowAd is true, which
                    // checkAndRequestPermission clears while permissions are missing; any other
                    // type value shows nothing.
                    if (adType.contentEquals("3") && unityMainActivity.this.readyShowAd) {
                        Log.e("ShowAd", "tencent1");
                        unityMainActivity.this.showTencentAdActivity2();
                        return;
                    }
                    return;
                case 2:
                    // Every variant lives in the same mBaiDuAdView, so each close path calls
                    // hideBaiDuAd; with type "3" and readyShowAd false, nothing is removed.
                    String closeType = unityMainActivity.getLocalPara("ShowAdType", "1");
                    if (closeType.contentEquals("1")) {
                        Log.e("CloseAd", "baidu");
                        unityMainActivity.this.hideBaiDuAd();
                        return;
                    }
                    if (closeType.contentEquals("2")) {
                        Log.e("CloseAd", "baidu");
                        unityMainActivity.this.hideBaiDuAd();
                        return;
                    } else {
                        if (closeType.contentEquals("3") && unityMainActivity.this.readyShowAd) {
                            Log.e("CloseAd", "baidu");
                            unityMainActivity.this.hideBaiDuAd();
                            return;
                        }
                        return;
                    }
                case 3:
                    return;
                default:
                    super.handleMessage(msg);
                    return;
                case 5:
                    // Below Android M there are no runtime permission prompts, so ads are marked
                    // ready at once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        unityMainActivity.this.checkAndRequestPermission();
                    } else {
                        unityMainActivity.this.readyShowAd = true;
                    }
                    // Look for a recommended app after a delay
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            unityMainActivity.this.mHandler.sendEmptyMessage(6);
                        }
                    }, 20000L);
                    return;
                case 6:
                    unityMainActivity.this.NewAppTaskCammand();
                    return;
            }
        }
    };
    /**
     * Time in ms of the last Back press that armed the exit; 0 until the first press.
     */
    long mkeyTime = 0;
    /**
     * Id under which the latest ad activity was started; adActivityNum grows by one per call,
     * giving AdActivity0, AdActivity1 and so on.
     */
    private String mCurActivityId = "";
    private int adActivityNum = 0;
    /**
     * True until checkAndRequestPermission finds a permission missing, and set again only when
     * request 1024 is fully granted.
     */
    Boolean readyShowAd = true;

    /**
     * showAds, hideAds and checkUpdate only post a code to mHandler, so the work runs on the
     * thread that created it, whichever thread calls them.
     */
    public void showAds() {
        this.mHandler.sendEmptyMessage(1);
    }

    public void hideAds() {
        this.mHandler.sendEmptyMessage(2);
    }

    public void checkUpdate() {
        this.mHandler.sendEmptyMessage(3);
    }

    public void StartLevel(String levelName) {
    }

    public void FinishLevel(String levelName) {
    }

    public void GoToMovie() {
    }

    /**
     * Asks the Unity GameObject "loading_bg" to run its returnMainCallBack method with an empty
     * argument.
     */
    public static void ReturnMain() {
        UnityPlayer.UnitySendMessage("loading_bg", "returnMainCallBack", "");
    }

    /**
     * The fetch runs only when "StopNewApp" contains "1", its default; storing a value without "1"
     * turns recommendations off.
     */
    public void NewAppTaskCammand() {
        Log.e("location", "GetLocationViaIP138");
        if (getLocalPara("StopNewApp", "1").contains("1")) {
            new NewAppTask().execute();
        }
    }

    // Fetches the recommended app list and offers the first one that is not installed
    public class NewAppTask extends AsyncTask<Void, Integer, Integer> {
        @Override
        protected void onPreExecute() {
        }

        public NewAppTask() {
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                // The base URL comes from the "RecommendServer" preference, so it can be changed
                // without a rebuild; the query asks for the android list with ad_type 0.
                HttpURLConnection con = (HttpURLConnection) new URL(getLocalPara("RecommendServer", "https://api.recommend.example") + "/api/recommendApp?sys=android&ad_type=0").openConnection();
                con.setUseCaches(false);
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = con.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder response = new StringBuilder();
                    // Collects the whole body, adding "\n" after each line, before parsing it as
                    // one JSON object.
                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        response.append(line + "\n");
                    }
                    reader.close();
                    con.disconnect();
                    // A missing "data" array or malformed JSON throws into the catch below, and
                    // the task then returns null.
                    JSONObject jsonObject = new JSONObject(response.toString());
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    int n = 0;
                    // Walks entries in order and takes the first one that has android_show equal
                    // to 1 and a package that is not installed and not blocked. For example, A
                    // installed, B blocked and C not installed gives C.
                    while (true) {
                        if (n < jsonArray.length()) {
                            JSONObject _obj = jsonArray.getJSONObject(n);
                            if (_obj.has("android_show")) {
                                if (_obj.getInt("android_show") != 1) {
                                    n++;
                                    continue;
                                }
                                if (_obj.has("package")) {
                                    String packageName = _obj.getString("package");
                                    Log.e("packageName", packageName);
                                    // Overwritten for every entry with a package, so after the
                                    // loop it holds the last one checked, not only the chosen one.
                                    unityMainActivity.this.target_packageName = packageName;
                                    if (unityMainActivity.this.isAvilible(unityMainActivity.mContext, packageName)) {
                                        Log.e("installed", "installed");
                                    } else {
                                        Log.e("notinstall", "notinstalled");
                                        // These fields are written before the block-list check, so
                                        // a blocked entry's values stay until a later entry
                                        // overwrites them; only a posted message 1 makes them act.
                                        unityMainActivity.this.apk_url = _obj.getString("url");
                                        unityMainActivity.this.apk_name = _obj.getString("name");
                                        unityMainActivity.this.icon_file = _obj.getString("icon");
                                        unityMainActivity.this.apk_desImage = _obj.getString("pics");
                                        unityMainActivity.this.force_list = _obj.getString("force_update_list");
                                        unityMainActivity.this.block_list = _obj.getString("block_list");
                                        // An entry whose block_list names com.qimeng.englishcard
                                        // is passed over; force_update_list naming it sets
                                        // force_flag before the icon message is posted.
                                        if (!unityMainActivity.this.block_list.contains("com.qimeng.englishcard")) {
                                            if (unityMainActivity.this.force_list.contains("com.qimeng.englishcard")) {
                                                unityMainActivity.this.force_flag = true;
                                            }
                                            // The message is posted once for the first suitable
                                            // entry, and the task returns immediately so later
                                            // entries are not examined.
                                            unityMainActivity.this.mNewAppHandler.sendEmptyMessage(1);
                                            return 0;
                                        }
                                    }
                                }
                            }
                            n++;
                        } else {
                            break;
                        }
                    }
                    // 0 is returned whether or not an entry was posted; null means a non-200 reply
                    // or an exception, and onPostExecute ignores both.
                    return 0;
                } else {
                    con.disconnect();
                    Log.e("提示", "网络连接异常，无法获取IP地址！");
                }
            } catch (Exception e) {
                Log.e("提示", "获取IP地址时出现异常，异常信息是：" + e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
        }
    }

    /**
     * Opens url with ACTION_VIEW; if no installed activity handles it, the
     * ActivityNotFoundException is caught and only its stack trace is printed.
     */
    public static void goToMarket(Context context, String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void goToOppoMarket(Context context, String url) {
        Uri uri = Uri.parse(url + "&caller=leqi.app.children.edu");
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Names an exact store app component; if that app is absent, startActivity throws
     * ActivityNotFoundException, which is caught and printed.
     */
    public static void goToSamsungappsMarket(Context context, String pkgName) {
        Uri uri = Uri.parse("http://www.samsungapps.com/appquery/appDetail.as?appId=" + pkgName);
        Intent intent = new Intent();
        intent.setClassName("com.sec.android.app.samsungapps", "com.sec.android.app.samsungapps.Main");
        intent.setData(uri);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects every installed package name and tests membership; a null list gives an empty set
     * and so false.
     */
    private boolean isAvilible(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        List<String> pName = new ArrayList<>();
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                pName.add(pn);
            }
        }
        return pName.contains(packageName);
    }

    /**
     * Stops at the first installed package whose name equals the literal; a null package list
     * yields false.
     */
    public boolean isQQClientAvailable() {
        List<PackageInfo> packageInfos = mContext.getPackageManager().getInstalledPackages(0);
        if (packageInfos != null) {
            for (int i = 0; i < packageInfos.size(); i++) {
                if (packageInfos.get(i).packageName.equals("com.tencent.mobileqq")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps a static copy of the player view that the Unity superclass created in its
        // onCreate.
        mUnityPlayer1 = this.mUnityPlayer;
        // With singleMode true, the manager keeps only one embedded activity resumed at a time.
        this.mLocalActivityManager = new LocalActivityManager(this, true);
        // Lets the manager restore the state of embedded activities from savedInstanceState; it
        // must run before any ad activity is started.
        this.mLocalActivityManager.dispatchCreate(savedInstanceState);
        isQQAdShow = true;
        _static_context = this;
        mContext = this;
        mThis = this;
        this._context = this;
        // The receiver is created here for the life of the activity and listens only for action
        // "command.erwoads".
        registerReceiver(new AdsCommandBroadcastReciver(), new IntentFilter("command.erwoads"));
        ADSetting.getInstance().GetAdSetting();
    }

    public void initUmeng() {
    }

    void GoToEnglish() {
        // AppStoreName is compared exactly with "OPPO" and "SAMSUMG"; any other value opens the
        // generic market link.
        if (CommonConfig.AppStoreName.equals("OPPO")) {
            goToOppoMarket(this, "market://details?id=com.qimeng.englishcard");
        } else if (CommonConfig.AppStoreName.equals("SAMSUMG")) {
            goToSamsungappsMarket(this, "com.qimeng.englishcard");
        } else {
            goToMarket(this, "market://details?id=com.qimeng.englishcard");
        }
    }

    void GotoMath() {
        if (CommonConfig.AppStoreName.equals("OPPO")) {
            goToOppoMarket(this, "market://details?id=com.qimeng.qmmath");
        } else if (CommonConfig.AppStoreName.equals("SAMSUMG")) {
            goToSamsungappsMarket(this, "com.qimeng.qmmath");
        } else {
            goToMarket(this, "market://details?id=com.qimeng.qmmath");
        }
    }

    void GoToChineseWord() {
        if (CommonConfig.AppStoreName.equals("OPPO")) {
            goToOppoMarket(this, "market://details?id=com.qimeng.chineseword");
        } else if (CommonConfig.AppStoreName.equals("SAMSUMG")) {
            goToSamsungappsMarket(this, "com.qimeng.chineseword");
        } else {
            goToMarket(this, "market://details?id=com.qimeng.chineseword");
        }
    }

    // Re-enables the Baidu ad once the configured delay (in minutes) since the last ad click has passed
    static void CheckAdTimerRestart() {
        // Acts only while "ShowBaiduAd" is "0". Times are whole minutes since the epoch: a click
        // at 1000 with delay 30 stays off at 1025 and is turned back on at 1030.
        String ShowBaiduAd = getLocalPara("ShowBaiduAd", "1");
        if (ShowBaiduAd.contentEquals("0")) {
            String stime = getLocalPara("AdClickedTime", "0");
            long t1 = ConvertUtil.convertToLong(stime, 0L);
            Log.e("SavedSystemTime", " " + t1);
            if (t1 != 0) {
                long t2 = System.currentTimeMillis() / 60000;
                Log.e("SystemTime", " " + t2);
                if (t2 - t1 >= ConvertUtil.convertToInt(getLocalPara("AdDelayTime", "30"), 2)) {
                    saveLocalPara("ShowBaiduAd", "1");
                    return;
                }
                return;
            }
            // A stored click time of 0 means no click was recorded, so the ad is turned back on at
            // once.
            saveLocalPara("ShowBaiduAd", "1");
        }
    }

    public void showBaiDuAd() {
        showBaiduAdActivity();
    }

    /**
     * Removes the view and destroys the manager's current activity; when no ad view is shown,
     * nothing happens.
     */
    public void hideBaiDuAd() {
        if (mBaiDuAdView != null) {
            this.mUnityPlayer.removeViewFromPlayer(mBaiDuAdView);
            this.mLocalActivityManager.destroyActivity(this.mLocalActivityManager.getCurrentId(), true);
            mBaiDuAdView = null;
        }
    }

    /**
     * FirstLoginTime is in ms and AdDelayShow in minutes; elapsed time is floored to whole
     * minutes, so with delay 10, 9.9 minutes gives false and 10 gives true.
     */
    public static boolean isDelayShowAd() {
        String strFirstLoginTime = getLocalPara("FirstLoginTime", "0");
        long FirstLoginTime = ConvertUtil.convertToLong(strFirstLoginTime, 0L);
        String strDelayTime = getLocalPara("AdDelayShow", "0");
        long DelayTime = ConvertUtil.convertToLong(strDelayTime, 0L);
        long current = System.currentTimeMillis() - FirstLoginTime;
        Log.e("sign", current + "," + DelayTime);
        if (current / 60000 >= DelayTime) {
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.mLocalActivityManager != null) {
            // Forwards the resume to the embedded ad activity, which is not a real activity the
            // system manages.
            this.mLocalActivityManager.dispatchResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.mLocalActivityManager != null) {
            // false means the embedded activities are paused without the activity finishing.
            this.mLocalActivityManager.dispatchPause(false);
        }
    }

    void CheckAppUpdate() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("main", "destroy");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only when IsGame is "0". Otherwise keys go to the Unity player. Two Back presses within
        // 2000 ms end the process, and the first press only arms the timer and shows a long toast.
        if (getLocalPara("IsGame", "0").equals("0") && keyCode == KeyEvent.KEYCODE_BACK) {
            if (System.currentTimeMillis() - this.mkeyTime > 2000) {
                this.mkeyTime = System.currentTimeMillis();
                Toast.makeText(this, "再按一次,退出幼儿园", Toast.LENGTH_LONG).show();
            } else {
                finish();
                System.exit(0);
            }
            return true;
        }
        // Any other key, or Back while "IsGame" is not "0", goes to the Unity player, and its
        // result is returned as handled or not.
        return this.mUnityPlayer.injectEvent(event);
    }

    public void showMsg(String msg) {
        // Shows a dialog with a fixed title, the app icon and no buttons.
        new AlertDialog.Builder(this).setTitle("对话框的标题").setMessage(msg).setIcon(R.drawable.app_icon).create().show();
    }

    public void showBaiduAdActivity() {
        showAdActivity("Baidu");
    }

    public void showTencentAdActivity() {
        showAdActivity("Tencent");
    }

    public void showTencentBaiduAdActivity() {
        showAdActivity("TencentBaidu");
    }

    public void showBaiduTencentAdActivity() {
        showAdActivity("BaiduTencent");
    }

    public void showTencentAdActivity2() {
        showAdActivity("Tencent2");
    }

    // Hosts the ad's activity in the player, one ad view at a time, along its bottom edge at full
    // width. The extra "ad" names the ad asked for.
    private void showAdActivity(String ad) {
        // The previous ad is removed first, so at most one embedded ad sits in the player.
        hideBaiDuAd();
        // activityToView returns null when the manager or window is missing; then nothing is added
        // and mBaiDuAdView stays null.
        mBaiDuAdView = activityToView(this, new Intent(this, AdActivity.class).putExtra("ad", ad));
        if (mBaiDuAdView != null) {
            this.mUnityPlayer.addView(mBaiDuAdView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
    }

    // Starts the activity inside the local activity manager and returns its decor view
    public View activityToView(Context context, Intent intent) {
        View view = null;
        if (this.mLocalActivityManager != null) {
            // A new id each call makes the manager start a fresh AdActivity instead of reusing the
            // one started under an earlier id.
            this.mCurActivityId = "AdActivity" + this.adActivityNum;
            this.adActivityNum++;
            Window window = this.mLocalActivityManager.startActivity(this.mCurActivityId, intent);
            if (window != null) {
                // The window is set to fill its parent, but showAdActivity adds the view with
                // wrap-content height at the bottom.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                view = window.getDecorView();
            }
            if (view != null) {
                view.setVisibility(View.VISIBLE);
                view.setFocusableInTouchMode(true);
                ((ViewGroup) view).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }
        }
        return view;
    }

    public static void saveLocalPara(String key, String value) {
        // The file is the package name plus ".v2.playerprefs", the file Unity's PlayerPrefs uses
        // on Android, so the game and this class share these keys; commit writes synchronously.
        SharedPreferences sp = _static_context.getSharedPreferences(_static_context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Values are read as strings; SharedPreferences throws ClassCastException if the key was
     * stored with another type.
     */
    public static String getLocalPara(String key, String _default) {
        SharedPreferences sp = _static_context.getSharedPreferences(_static_context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
        return sp.getString(key, _default);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void checkAndRequestPermission() {
        List<String> lackedPermission = new ArrayList<>();
        // Each of the three permissions is checked on its own, and only the missing ones are
        // requested.
        for (String permission : new String[]{"android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION"}) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                lackedPermission.add(permission);
            }
        }
        // Ads of type "3" wait for the answer to request code 1024.
        this.readyShowAd = lackedPermission.isEmpty();
        if (!this.readyShowAd) {
            requestPermissions(lackedPermission.toArray(new String[0]), 1024);
        }
    }

    private boolean hasAllPermissionsGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            // An empty array returns true.
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1024:
                if (hasAllPermissionsGranted(grantResults)) {
                    this.readyShowAd = true;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Tests the command extra as substrings in order: "create_sucess" does nothing, "create_fail"
     * and "ad_close" remove the ad, and "ad_clicked" also pauses the ad.
     */
    private class AdsCommandBroadcastReciver extends BroadcastReceiver {
        private AdsCommandBroadcastReciver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("command.erwoads")) {
                String command = intent.getStringExtra("command");
                if (!command.contains("create_sucess")) {
                    if (command.contains("create_fail")) {
                        if (unityMainActivity.mBaiDuAdView != null) {
                            unityMainActivity.this.mUnityPlayer.removeViewFromPlayer(unityMainActivity.mBaiDuAdView);
                            // Only an activity whose id contains "AdActivity" is destroyed, since
                            // the manager's current id may belong to another embedded activity.
                            if (unityMainActivity.this.mLocalActivityManager.getCurrentId().contains("AdActivity")) {
                                unityMainActivity.this.mLocalActivityManager.destroyActivity(unityMainActivity.this.mLocalActivityManager.getCurrentId(), true);
                            }
                            unityMainActivity.mBaiDuAdView = null;
                            return;
                        }
                        return;
                    }
                    if (command.contains("ad_close")) {
                        if (unityMainActivity.mBaiDuAdView != null) {
                            unityMainActivity.this.mUnityPlayer.removeViewFromPlayer(unityMainActivity.mBaiDuAdView);
                            if (unityMainActivity.this.mLocalActivityManager.getCurrentId().contains("AdActivity")) {
                                unityMainActivity.this.mLocalActivityManager.destroyActivity(unityMainActivity.this.mLocalActivityManager.getCurrentId(), true);
                            }
                            unityMainActivity.mBaiDuAdView = null;
                            return;
                        }
                        return;
                    }
                    if (command.contains("ad_clicked") && unityMainActivity.mBaiDuAdView != null) {
                        unityMainActivity.this.mUnityPlayer.removeViewFromPlayer(unityMainActivity.mBaiDuAdView);
                        if (unityMainActivity.this.mLocalActivityManager.getCurrentId().contains("AdActivity")) {
                            unityMainActivity.this.mLocalActivityManager.destroyActivity(unityMainActivity.this.mLocalActivityManager.getCurrentId(), true);
                        }
                        unityMainActivity.mBaiDuAdView = null;
                        // Stored in whole minutes since the epoch, the unit CheckAdTimerRestart
                        // compares against "AdDelayTime".
                        long t2 = System.currentTimeMillis() / 60000;
                        Log.e("SystemTime", " " + t2);
                        unityMainActivity.saveLocalPara("AdClickedTime", String.valueOf(t2));
                        unityMainActivity.saveLocalPara("ShowBaiduAd", "0");
                    }
                }
            }
        }
    }
}
