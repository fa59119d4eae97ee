// Stand-in for the Cocos2d-x engine's JS bridge. There is no JS runtime here: the script the game
// would run is printed, so a person sees what the game receives.
package org.cocos2dx.lib;

public class Cocos2dxJavascriptJavaBridge {

    public static void evalString(String value) {
        System.out.println(value);
    }
}
