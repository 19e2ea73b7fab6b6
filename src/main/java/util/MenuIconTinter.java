/*
 * Colors a menu item's icon with a color resource; an item without an icon is left as it is.
 */
package util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;

public class MenuIconTinter {
    public static void tint(Context context, MenuItem item, int colorRes) {
        Drawable icon = item.getIcon();
        if (icon == null) return;
        // mutate gives this icon its own state, so the filter does not recolor other drawables
        // that share it.
        icon = icon.mutate();
        icon.setColorFilter(ContextCompat.getColor(context, colorRes), PorterDuff.Mode.SRC_IN);
        item.setIcon(icon);
    }
}
