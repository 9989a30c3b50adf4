/*
 * Callback that receives both the previous and the next Activity when one is switched for another.
 */
package unnamed;

import android.app.Activity;

public interface ActivityChangeListener {
    void onActivitySwitched(Activity oldActivity, Activity newActivity);
}
