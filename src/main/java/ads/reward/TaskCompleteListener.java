/*
 * Abstract base implementing the raw OnCompleteListener, leaving onComplete to subclasses.
 */
package ads.reward;

import com.google.android.gms.tasks.OnCompleteListener;

public abstract class TaskCompleteListener implements OnCompleteListener {
}
