package com.touchmenotapps.widget.radialmenu.semicircularmenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the third-party semicircular radial menu, which no registry serves: a small working
 * replacement written from the app's calls. A tap on the half-round button at the bottom centre
 * opens the items, in the order added, from left to right on a semicircle above it; a tap in an
 * item's slice of the semicircle calls that item's listener and closes the menu.
 */
public class SemiCircularRadialMenu extends View {

    private final List<SemiCircularRadialMenuItem> items = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private boolean open;

    public SemiCircularRadialMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * density);
    }

    public void addMenuItem(String id, SemiCircularRadialMenuItem item) {
        items.add(item);
        invalidate();
    }

    public void dismissMenu() {
        open = false;
        invalidate();
    }

    private float buttonRadius() {
        return Math.min(getWidth() / 2f, getHeight()) / 3;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight(), button = buttonRadius();
        paint.setColor(Color.GRAY);
        canvas.drawCircle(cx, cy, button, paint);
        paint.setColor(Color.WHITE);
        canvas.drawText("Menu", cx, cy - button / 3, paint);
        if (!open) {
            return;
        }
        float radius = button * 2, half = 16 * density;
        for (int i = 0; i < items.size(); i++) {
            double angle = Math.PI * (i + 0.5) / items.size();
            int x = (int) (cx - radius * Math.cos(angle)), y = (int) (cy - radius * Math.sin(angle));
            SemiCircularRadialMenuItem item = items.get(i);
            item.icon.setBounds((int) (x - half), (int) (y - half), (int) (x + half), (int) (y + half));
            item.icon.draw(canvas);
            canvas.drawText(item.text, x, y + half + paint.getTextSize(), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_UP) {
            return true;
        }
        float dx = event.getX() - getWidth() / 2f, dy = getHeight() - event.getY();
        if (Math.hypot(dx, dy) < buttonRadius()) {
            open = !open;
        } else if (open && !items.isEmpty()) {
            int index = (int) (Math.atan2(dy, -dx) / Math.PI * items.size());
            open = false;
            SemiCircularRadialMenuItem item = items.get(Math.max(0, Math.min(items.size() - 1, index)));
            if (item.listener != null) {
                item.listener.onMenuItemPressed();
            }
        }
        invalidate();
        return true;
    }
}
