// Stand-in for the Cocos2d-x engine's activity. The engine (its GL view, GL thread and JS runtime)
// is not built here: a task for the GL thread runs at once on the thread that hands it over.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

    public void runOnGLThread(Runnable runnable) {
        runnable.run();
    }
}
