package viewtags;

import androidx.lifecycle.n_2;

/**
 * Type of the owner object that ViewTags.setOwner stores on a view.
 */
public interface ViewOwner extends n_2{
    StateRegistry getOwner();
}
