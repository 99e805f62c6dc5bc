/*
 * Runs unityMainActivity from the command line for inspection and prints what it did. start copies
 * the prefs property into the PlayerPrefs file and launches through launch. It then invokes each
 * no-argument method named in the calls property, running the main looper after each one. Finally
 * it prints the player view's children and every activity started. RecommendedAppTest also uses
 * launch to get an activity whose delayed look has finished.
 */
package leqi.app.children.edu;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Launches unityMainActivity as Android would, with Robolectric as the host:
 * mvn -q test -Dtest=Start [-Dprefs=KEY=VALUE,...] [-Dcalls=method,...]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // Routes Log output to standard out, so the activity's logs show in the run.
        ShadowLog.stream = System.out;
        // The game's scripts write the PlayerPrefs file before the activity reads it
        SharedPreferences.Editor prefs = RuntimeEnvironment.getApplication().getSharedPreferences("leqi.app.children.edu.v2.playerprefs", Context.MODE_PRIVATE).edit();
        // Each item splits at its first '=', so a value may itself contain '='. Items without '='
        // are skipped; for example, "A=1,B" stores only A as "1".
        for (String pref : System.getProperty("prefs", "").split(",")) {
            if (pref.contains("=")) {
                prefs.putString(pref.substring(0, pref.indexOf('=')), pref.substring(pref.indexOf('=') + 1));
            }
        }
        // commit writes synchronously, so the activity's first read already sees these values.
        prefs.commit();
        unityMainActivity activity = launch();
        for (String call : System.getProperty("calls", "").split(",")) {
            if (!call.isEmpty()) {
                System.out.println("call " + call);
                // getDeclaredMethod finds only methods declared in unityMainActivity itself that
                // take no arguments. An unknown name throws NoSuchMethodException and fails the
                // run.
                unityMainActivity.class.getDeclaredMethod(call).invoke(activity);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // Glide shows the icon from its own thread
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup player = unityMainActivity.mUnityPlayer1;
        for (int i = 0; i < player.getChildCount(); i++) {
            // A hosted ad activity's view holds its banner
            View content = player.getChildAt(i).findViewById(android.R.id.content);
            // This cast assumes the hosted content's first child is a TextView, as AdActivity's
            // banner is.
            System.out.println("player child: " + player.getChildAt(i) + (content == null ? "" : " showing " + ((TextView) ((ViewGroup) content).getChildAt(0)).getText()));
        }
        // Each call takes one intent, so the loop prints every started intent in start order.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + started.toUri(0));
        }
    }

    // Launches the activity and lets the look for a recommended app, 20 s after the start, end
    static unityMainActivity launch() throws InterruptedException {
        ExecutorService background = Executors.newSingleThreadExecutor();
        // AsyncTasks run on this single thread instead of waiting in the paused looper, so the
        // network request really runs and can be awaited.
        ShadowPausedAsyncTask.overrideExecutor(background);
        unityMainActivity activity = Robolectric.buildActivity(unityMainActivity.class).setup().get();
        // Advances the main looper's clock 21 seconds, one past the 20 s delay, so the delayed
        // look starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        background.shutdown();
        // shutdown lets tasks already queued finish, and awaitTermination waits up to 30 s for
        // them.
        background.awaitTermination(30, TimeUnit.SECONDS);
        // Runs the main-thread work that the finished task posted, such as showing the icon or
        // starting the store.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
