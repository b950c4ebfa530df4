// Stand-in for the axet android library (not served): resolves a theme attribute to its colour.
package com.github.axet.androidlibrary.widgets;

import android.content.Context;
import android.util.TypedValue;

public final class c {
    public static int a(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }
}
