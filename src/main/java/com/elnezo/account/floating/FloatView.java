/*
 * A TextView added straight to the activity's WindowManager as a small application window with
 * top-left gravity, so its x and y are pixel offsets from the top-left corner. Touches are handled
 * here rather than by TextView. A press records its start, a move past the touch slop drags the
 * window, and a release either saves the new place or, if the ball never moved, acts as a click
 * that opens FloatingActivity. keepOnScreen clamps the position before showing and at each drag
 * step.
 */
package com.elnezo.account.floating;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.TextView;

import com.elnezo.account.floating.utils.PreferebceManager;
import com.elnezo.util.Utils;

/**
 * The floating ball over the game: it can be dragged, keeps its last place (float_x / float_y in
 * PreferebceManager) and a tap opens the user centre.
 */
public class FloatView extends TextView {

    /** Set by the game when it hides the navigation bar: the ball may then use the full screen. */
    public static boolean sHideNavigantion;

    private final WindowManager mWindowManager;
    private final WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();
    private final PreferebceManager mPreferences;
    /**
     * How far, in pixels, a finger may stray before a press turns into a drag.
     */
    private final int mTouchSlop;
    /**
     * Raw screen coordinates of the press, used to work out the drag offset.
     */
    private float mDownX, mDownY;
    /**
     * Window position at press time; each drag step adds the finger offset to these.
     */
    private int mStartX, mStartY;
    /**
     * Once set, it stays true until the next press, so a drag that comes back near its start is
     * not treated as a click.
     */
    private boolean mMoved;

    FloatView(Activity activity) {
        super(activity);
        mWindowManager = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
        mPreferences = new PreferebceManager(activity);
        mTouchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        setText("个人\n中心");
        setTextSize(11);
        setGravity(Gravity.CENTER);
        setTextColor(0xFFFFFFFF);
        setBackgroundResource(Utils.getDrawable(activity, "floating_ball"));
        // 56dp converted to pixels, used for both width and height; keepOnScreen subtracts it from
        // the screen size.
        int size = Utils.dip2px(activity, 56);
        mParams.type = WindowManager.LayoutParams.LAST_APPLICATION_WINDOW;
        mParams.format = PixelFormat.RGBA_8888;
        // Not focusable, so key input stays with the game; not touch modal, so touches outside the
        // ball reach the game.
        mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        mParams.gravity = Gravity.TOP | Gravity.LEFT;
        mParams.width = size;
        mParams.height = size;
        // Saved positions are floats and are truncated toward zero here.
        mParams.x = (int) mPreferences.getFloatX();
        mParams.y = (int) mPreferences.getFloatY();
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(new Intent(getContext(), FloatingActivity.class).putExtra("type", "个人中心"));
            }
        });
    }

    void show() {
        // Clamps first, because a place saved on a larger screen or in another orientation could
        // lie off this one.
        keepOnScreen();
        // Adding the same view twice throws, and FloatManager.createView avoids that by building a
        // view only when none is held.
        mWindowManager.addView(this, mParams);
    }

    void hide() {
        try {
            // Removed immediately, so the view is gone before hide returns.
            mWindowManager.removeViewImmediate(this);
        } catch (RuntimeException e) {
            // already gone: the system removes an activity's windows when it is destroyed
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getRawX();
                mDownY = event.getRawY();
                mStartX = mParams.x;
                mStartY = mParams.y;
                mMoved = false;
                // Consuming the press is what makes the later move and release events arrive here.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Offsets are measured from the press point, not the last event, so rounding does
                // not build up; a press at raw x 100 followed by a move to 130 gives dx 30.
                float dx = event.getRawX() - mDownX, dy = event.getRawY() - mDownY;
                // Either axis past the slop starts the drag; with a slop of 24, dx 30 moves the
                // ball but dx 20 with dy 10 does not.
                if (Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop) {
                    mMoved = true;
                }
                if (mMoved) {
                    mParams.x = mStartX + (int) dx;
                    mParams.y = mStartY + (int) dy;
                    // Clamped at every step, so the ball stops at the screen edge.
                    keepOnScreen();
                    mWindowManager.updateViewLayout(this, mParams);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mMoved) {
                    // Only a drag is saved, and the clamped place is what gets stored.
                    mPreferences.setFloatX(mParams.x);
                    mPreferences.setFloatY(mParams.y);
                } else {
                    // Runs the click listener set in the constructor.
                    performClick();
                }
                return true;
        }
        // Other actions, such as cancel, go to TextView; a cancel after a drag leaves the ball
        // moved but its new place unsaved.
        return super.onTouchEvent(event);
    }

    private void keepOnScreen() {
        Point screen = new Point();
        // The real size includes the navigation bar area, while getSize leaves it out.
        if (sHideNavigantion) {
            mWindowManager.getDefaultDisplay().getRealSize(screen);
        } else {
            mWindowManager.getDefaultDisplay().getSize(screen);
        }
        // Clamps to the range 0 to screen minus ball size; with a 1080 px screen and a 168 px
        // ball, x 1000 becomes 912 and x -20 becomes 0.
        mParams.x = Math.max(0, Math.min(mParams.x, screen.x - mParams.width));
        mParams.y = Math.max(0, Math.min(mParams.y, screen.y - mParams.height));
    }
}
