// Stand-in for the engine's start and the game script's side of the JS bridge. It starts the app
// as Android would (AppActivity created and resumed, under Robolectric), then reads standard input:
// each line "EVENT_TYPE JSON" goes to PlatFormMgr.handleGameEvent, as the game's bridge calls it.
// After each line the main looper runs what is due, and each activity the app started is printed;
// evalString prints what the game receives. End of input ends the program.
package org.cocos2dx.lib;

import android.content.Intent;

import com.torvelor.PlatFormMgr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Cocos2dxStart {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Cocos2dxStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws IOException {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            String[] event = line.trim().split("\\s+", 2);
            if (event[0].isEmpty()) {
                continue;
            }
            PlatFormMgr.handleGameEvent(event[0], event.length > 1 ? event[1] : "");
            ShadowLooper.idleMainLooper();
            // The shadow hands out the most recent start first.
            Deque<String> started = new ArrayDeque<>();
            for (Intent intent; (intent = shadow.getNextStartedActivity()) != null; ) {
                started.push("started activity: " + intent.toUri(0));
            }
            started.forEach(System.out::println);
        }
    }
}
