package com.renvafen.fodiye;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /** The resource an attribute of the theme points at, 0 if none. */
    static int getResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true))
        {
            return value.resourceId;
        }
        return 0;
    }

    /** The color an attribute of the theme gives, -1 if none. */
    static int getColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true))
        {
            if (value.resourceId != 0)
            {
                return context.getResources().getColorStateList(value.resourceId, context.getTheme()).getDefaultColor();
            }
            return value.data;
        }
        return -1;
    }

    static Context getThemedContext(Context context, int theme)
    {
        return new ContextThemeWrapper(context, theme);
    }

    /** The theme's primary text color. */
    static int getTextColor(Context context)
    {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text color; when the theme has none, the primary color at half
     * alpha.
     */
    static int getSecondaryTextColor(Context context, int primaryColor)
    {
        int color = getColor(context, android.R.attr.textColorSecondary);
        if (color == -1)
        {
            color = Color.argb(Color.alpha(primaryColor) / 2, Color.red(primaryColor), Color.green(primaryColor), Color.blue(primaryColor));
        }
        return color;
    }
}
