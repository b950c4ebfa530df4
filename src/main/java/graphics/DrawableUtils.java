/*
 * Tints a drawable with one colour, skipping a null drawable.
 */
package graphics;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public final class DrawableUtils {
    private DrawableUtils() {
    }

    public static void tint(Drawable drawable, int color) {
        if (drawable != null) {
            // mutate keeps the filter off other drawables that share this one's state.
            drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
}
