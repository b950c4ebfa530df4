/*
 * Stores a ViewOwner on a view as its tag under the key ViewIds.value.
 */
package viewtags;

import android.view.View;

public abstract class ViewTags {
    public static final void setOwner(View view, ViewOwner owner) {
        view.setTag(ViewIds.value, owner);
    }
}
