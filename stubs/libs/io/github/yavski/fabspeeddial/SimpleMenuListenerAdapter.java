// Stand-in for FabSpeedDial's SimpleMenuListenerAdapter: a listener that handles nothing.
package io.github.yavski.fabspeeddial;

import android.view.MenuItem;

public class SimpleMenuListenerAdapter implements FabSpeedDial.MenuListener {
    @Override
    public boolean onMenuItemSelected(MenuItem menuItem) {
        return false;
    }
}
