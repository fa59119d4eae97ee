/*
 * Offers a static log method whose body does nothing, so calls produce no output.
 */
package ads.reward;

public abstract class Logger2 {
    public static void log(String tag, String message) {
        // No-op.
    }
}
