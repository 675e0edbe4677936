// Stand-in for the FabSpeedDial view: one floating button whose click pops up the menu named by
// the layout attribute app:fabMenu; the chosen item goes to the MenuListener.
package io.github.yavski.fabspeeddial;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

public class FabSpeedDial extends LinearLayout {
    /**
     * Only item selection is reported here; the library's MenuListener also has onPrepareMenu and
     * onMenuClosed.
     */
    public interface MenuListener {
        boolean onMenuItemSelected(MenuItem menuItem);
    }

    private MenuListener menuListener;

    public FabSpeedDial(Context context, AttributeSet attrs) {
        super(context, attrs);
        int attr = getResources().getIdentifier("fabMenu", "attr", getContext().getPackageName());
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {attr});
        int menuRes = a.getResourceId(0, 0);
        a.recycle();
        FloatingActionButton fab = new FloatingActionButton(context);
        fab.setImageResource(android.R.drawable.ic_input_add);
        fab.setOnClickListener(v -> {
            PopupMenu popup = new PopupMenu(context, v);
            popup.inflate(menuRes);
            popup.setOnMenuItemClickListener(item -> menuListener != null && menuListener.onMenuItemSelected(item));
            popup.show();
        });
        addView(fab);
    }

    public void setMenuListener(MenuListener menuListener) {
        this.menuListener = menuListener;
    }
}
