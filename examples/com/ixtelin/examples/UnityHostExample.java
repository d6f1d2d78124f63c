package com.ixtelin.examples;

import android.app.Activity;
import android.os.Looper;

import com.ixtelin.apxorunityplugin.IxtelinUnityPlugin;

import java.time.Duration;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Unity game's part under Robolectric: its player activity runs, and it calls each
 * IxtelinUnityPlugin method as the game would. Run it against the stub backend (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void playTheGame() throws Exception {
        // The activity is created, started and resumed before the plugin is initialized, as a
        // running game's player activity would be.
        ActivityController<Activity> player = Robolectric.buildActivity(Activity.class).create().start().resume();
        IxtelinUnityPlugin plugin = IxtelinUnityPlugin.getInstance();
        plugin.initialize("example-app", player.get());
        // Gives initialization two seconds of both Robolectric clock and real time before the
        // first event is logged.
        run(2000);

        for (int level = 1; level <= 20; level++) {
            plugin.logAppEvent("level_started");
        }
        plugin.setUserIdentifier("player-42");
        HashMap<String, String> info = new HashMap<>();
        info.put("team", "red");
        plugin.setUserCustomInfo(info);
        // The player plays on for a while.
        run(16000);

        // The game comes back from an overlay.
        player.pause();
        // 200 ms between pause and resume, so the activity never stops as it does in the
        // background case below.
        run(200);
        player.resume();
        run(500);

        for (int level = 1; level <= 15; level++) {
            HashMap<String, String> attributes = new HashMap<>();
            attributes.put("level", String.valueOf(level));
            plugin.logAppEvent("level_completed", attributes);
        }
        plugin.reportCustomError("asset_missing");
        HashMap<String, String> details = new HashMap<>();
        details.put("asset", "boss.png");
        plugin.reportCustomError("asset_missing", details);
        run(500);

        // The game goes to the background.
        player.pause().stop();
        // Five seconds after stop let the work that going to the background sets off run before
        // the test ends.
        run(5000);
    }

    /** Lets Robolectric's clock and main looper, and the SDK's own threads, run for a while. */
    private static void run(long millis) throws InterruptedException {
        // Steps of 50 ms advance Robolectric's clock and wall time together, so main-looper tasks
        // and the SDK's real threads keep roughly in step; run(2000) is 40 steps.
        for (long spent = 0; spent < millis; spent += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
