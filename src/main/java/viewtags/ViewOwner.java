/*
 * A lifecycle owner that also supplies a SavedStateRegistry through getOwner.
 */
package viewtags;

import androidx.lifecycle.LifecycleOwner;
import androidx.savedstate.SavedStateRegistry;

public interface ViewOwner extends LifecycleOwner{
    SavedStateRegistry getOwner();
}
