package leqi.app.children.edu;

/**
 * Sets the ad set-up of the running activity going: message 5 asks for the permissions and, after
 * a delay, looks for a recommended app.
 */
public class ADSetting {
    private static ADSetting mInstance = null;

    public static ADSetting getInstance() {
        if (mInstance == null) {
            mInstance = new ADSetting();
        }
        return mInstance;
    }

    public void GetAdSetting() {
        unityMainActivity.mThis.mHandler.sendEmptyMessage(5);
    }
}
