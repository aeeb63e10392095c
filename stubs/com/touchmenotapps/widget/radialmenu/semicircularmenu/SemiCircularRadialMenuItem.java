package com.touchmenotapps.widget.radialmenu.semicircularmenu;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for the third-party radial menu's item, which no registry serves: an id, an icon, a
 * text and the listener that the menu calls when the item is tapped.
 */
public class SemiCircularRadialMenuItem {

    final String id;
    final Drawable icon;
    final String text;
    OnSemiCircularRadialMenuPressed listener;

    public interface OnSemiCircularRadialMenuPressed {
        void onMenuItemPressed();
    }

    public SemiCircularRadialMenuItem(String id, Drawable icon, String text) {
        this.id = id;
        this.icon = icon;
        this.text = text;
    }

    public String getMenuID() {
        return id;
    }

    public void setOnSemiCircularRadialMenuPressed(OnSemiCircularRadialMenuPressed listener) {
        this.listener = listener;
    }
}
