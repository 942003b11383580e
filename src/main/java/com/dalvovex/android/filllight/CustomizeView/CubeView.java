/*
 * A FrameLayout tile for one light or a group of lights: an ImageView icon over a two-line label,
 * scaled by setLevel and animated by connection state. setState picks the icon and idle animation,
 * and each animation stores its AnimatorSet in curset so clearAnimation can cancel it before the
 * next one starts. Touches in the central 40% of the tile go to a GestureDetector whose scrolls
 * move the view's margins and whose taps, long presses and drag ends are reported to a
 * GestureCallback. A group tile holds shrunken SUB copies of its members made by addCube, which
 * ignore touches and state display. init() must run after layout params are set, since it reads
 * their size and margins.
 */
package com.dalvovex.android.filllight.CustomizeView;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvovex.android.filllight.R;
import com.dalvovex.android.filllight.bluetooth.MyDevice;
import com.dalvovex.android.filllight.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class CubeView extends FrameLayout implements View.OnTouchListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

    /**
     * Group roles held in gstate: SUB marks a shrunken member inside a group tile, COMBINE a
     * group, and small() sets DISABLE.
     */
    public static final int DISABLE = 0, NORMAL = 1, COMBINE = 2, SUB = 3;
    /**
     * Connection states held in state; they are ordered, so the code tests state >= CONNECTED to
     * mean connected or on.
     */
    public static final int  UNCONNECT = 0, CONNECTING = 1, CONNECTED = 2, ON = 3;
    private int gstate;
    public int id;
    public String name;
    public long gid;
    public int bright, temper;
    /**
     * Member tiles shown inside this group tile, filled by addCube; a non-empty list is what lets
     * onLongPress reach the callback.
     */
    public List<CubeView> list = new ArrayList<>();
    /**
     * Size level; setLevel turns it into the base scale oscale, and addCube raises a member by
     * getV of the member's level.
     */
    int level;
    public int state;
    /**
     * Animation currently running, kept so clearAnimation can cancel it; end listeners reset it to
     * null.
     */
    AnimatorSet curset;
    public Context context;
    TextView label;
    ImageView img;
    public MyDevice peri;
    public boolean exist, isNew = true;
    /**
     * Set by moveTo and never cleared in this class.
     */
    public boolean isMove;
    public GestureDetector gestureDetector;


    public GestureCallback getCallback() {
        return callback;
    }

    public void setCallback(GestureCallback callback) {
        this.callback = callback;
    }

    GestureCallback callback;

    public interface GestureCallback {
        boolean longPress(CubeView view);

        boolean dragEnd(CubeView cubeView);

        boolean singleTap(CubeView cubeView);
        boolean doubleTap(CubeView cubeView);
    }

    /**
     * Base scale from setLevel that every animation scales relative to; it stays 0 until setLevel
     * runs, since init assigns level directly.
     */
    float oscale;
    public int pos;

    public CubeView(Context context) {
        super(context);
        init(context);
    }

    public int getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        label.setText(name);
    }

    public int getState() {
        return state;
    }

    /**
     * The state is stored even on SUB tiles, but they keep their disabled icon; otherwise the icon
     * and idle animation are chosen here. ON only swaps the icon and leaves the running animation
     * alone.
     */
    public void setState(int state) {
        this.state = state;
        if (gstate == SUB)
            return;
        if (state == UNCONNECT) {
            fadeIn();
            img.setImageResource(R.drawable.button_connected_1);
        } else if (state == CONNECTING) {
            img.setImageResource(R.drawable.button_connected_off_1);
            connecting();
        } else if (state == CONNECTED) {
            img.setImageResource(R.drawable.button_connected_off_1);
            breathe();
        } else if (state == ON) {
            img.setImageResource(R.drawable.button_connected_on_1);
        }
    }

    public int getGstate() {
        return gstate;
    }

    /**
     * COMBINE promotes an unconnected state to CONNECTED by assignment, not through setState, so
     * no icon change or animation follows.
     */
    public void setGstate(int gstate) {
        this.gstate = gstate;
        if (gstate == SUB) {
            label.setText("");
            img.setImageResource(R.drawable.disable);

        } else if (gstate == COMBINE && state == UNCONNECT)
            state = CONNECTED;
    }

    /**
     * Builds the icon and label children, starts at NORMAL, level 5 and bright 20, and routes this
     * view's touches through onTouch to a gesture detector that also reports double taps.
     */
    private void init(Context context) {

        this.context = context;
        img = new ImageView(context);
        img.setImageResource(R.drawable.button_connected_off_1);
        addView(img);
        TextView label = new TextView(context);
        label.setText("光源xxxx1");
        label.setTextColor(0xffffffff);
        label.setTextSize(13);
        addView(label);
        label.setLines(2);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        this.label = label;
        gstate = NORMAL;
        level = 5;
        exist = true;
        bright = 20;
        setOnTouchListener(this);
        gestureDetector = new GestureDetector(context, this);
        gestureDetector.setOnDoubleTapListener(this);
    }

    /**
     * State is assigned directly, so no icon or animation changes, while level goes through
     * setLevel so the scale follows; the name is not pushed to the label.
     */
    public void clone(CubeView cube) {
        state = cube.state;
        name = cube.name;
        peri = cube.peri;
        gid = cube.gid;
        id = cube.id;
        this.setLevel(cube.level);
        this.temper = cube.temper;
        this.bright = cube.bright;
    }

    /**
     * Adds a shrunken SUB copy of cube inside this tile, positioned from this tile's layout
     * params, which must already be set. Example with 1 dp = 1 px and a 200x200 tile: leftMargin
     * is 100 - 8 minus a random offset, and for level 5 topMargin is 100 + 10 - 5 - 15 = 90 minus
     * a random amount up to getV(10).
     */
    public void addCube(CubeView cube) {
        // sub cubes alternate left and right of the center by a random offset
        int offset1 = getV(20), offset3 = (list.size() % 2 > 0) ? -Utils.random(offset1) : Utils.random(offset1);
        int size = getV(15);
        CubeView cv = new CubeView(context);
        FrameLayout.LayoutParams params = (LayoutParams) getLayoutParams();
        int leftMargin = params.width / 2 - getV(8) - offset3;
        int topMargin = params.height / 2 + getV(10) - getV(cube.level) - size - Utils.random(getV(10));
        addView(cv);
        params = (LayoutParams) cv.getLayoutParams();
        params.leftMargin = leftMargin;
        params.topMargin = topMargin;
        params.width = size;
        params.height = size;
        cv.label.setText("");
        cv.clone(cube);
        cv.setLayoutParams(params);
        cv.setGstate(SUB);
        // A member that is ON turns the whole group ON.
        if (cube.state == ON)
            this.setState(ON);
        list.add(cv);
        // Links the member back to this group tile.
        cv.parent = this;
        // Moves the group's label down to start at half the tile height.
        params = (LayoutParams) label.getLayoutParams();
        params.topMargin = getLayoutParams().height / 2;
        label.setLayoutParams(params);

    }

    /**
     * Converts dp to pixels for this view's context.
     */
    public int getV(float i) {
        return Utils.dip2px(context, i);
    }

    public void addCubes(List<CubeView> list) {
        for (int i = 0; i < list.size(); i++) {
            addCube(list.get(i));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Places the label over the middle 40% of the width, starting 8 dp above the vertical center
     * with 20% of the height, and records the current margins in oPos as the rest position a
     * rejected drag returns to.
     */
    public void init() {
        FrameLayout.LayoutParams params = (LayoutParams) label.getLayoutParams();
        params.topMargin = (getLayoutParams().height / 2 - Utils.dip2px(context, 8));
        params.leftMargin = (int) ((getLayoutParams().width * 0.3));
        params.width = (int) ((getLayoutParams().width * 0.4));
        params.height = (int) ((getLayoutParams().height * 0.2));
        label.setLayoutParams(params);
        oPos.x = ((LayoutParams) getLayoutParams()).leftMargin;
        oPos.y = ((LayoutParams) getLayoutParams()).topMargin;
    }

    /**
     * Rest position as margins; init, restore and moveTo update it, and a rejected drag snaps back
     * to it.
     */
    Point oPos = new Point();
    /**
     * True once onScroll has moved the view in the current gesture; ACTION_UP checks and clears
     * it.
     */
    boolean isDrag = false;

    public CubeView parent;

    /**
     * Makes the dragged position the new rest position.
     */
    private void restore() {
        FrameLayout.LayoutParams params = (LayoutParams) getLayoutParams();
        oPos.x = params.leftMargin;
        oPos.y = (params.topMargin);
    }

    /**
     * Fires only after the detector has ruled out a double tap.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (callback != null)
            callback.singleTap(this);
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (callback != null)
            callback.doubleTap(this);
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    /**
     * Shrinks the tile through oscale down to zero over one second, then removes it from its
     * parent.
     */
    public void small() {

        // Sets gstate to DISABLE so the shrinking view is no longer treated as a group or sub
        // view.
        gstate = DISABLE;
        clearAnimation();
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(this, "scaleX", 1f, oscale, 0f);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(this, "scaleY", 1f, oscale, 0f);

        animatorX.setDuration(1000);
        animatorY.setDuration(1000);
        AnimatorSet set = new AnimatorSet();
        set.setDuration(1000);
        set.playTogether(animatorX, animatorY);
        set.start();
        curset = set;
        set.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // An AnimatorSet also calls onAnimationEnd after a cancel, so a later
                // clearAnimation still removes the view.
                ViewGroup parent = (ViewGroup) getParent();
                if (parent != null) {
                    parent.removeView(CubeView.this);
                }
                curset = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Grows the tile from nothing to oscale while alpha goes from 0 to 1 over one second; setState
     * runs it for UNCONNECT.
     */
    public void fadeIn() {


        clearAnimation();
        ObjectAnimator animatorA = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f);
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(this, "scaleX", 0f, oscale);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(this, "scaleY", 0f, oscale);
        animatorA.setDuration(1000);
        animatorX.setDuration(1000);
        animatorY.setDuration(1000);
        AnimatorSet set = new AnimatorSet();
        set.setDuration(1000);
        set.playTogether(animatorA, animatorX, animatorY);
        set.start();
        curset = set;
        set.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                curset = null;

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Shrinks to 60% of oscale, then fades alpha to 0, and removes the view from its parent when
     * both steps are done.
     */
    public void fadeOut() {

        clearAnimation();
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(this, "scaleX", getScaleX(), oscale * .6f);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(this, "scaleY", getScaleX(), oscale * .6f);
        ObjectAnimator animatorA = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f);
        animatorX.setDuration(1000);
        animatorA.setDuration(1000);
        animatorY.setDuration(1000);
        AnimatorSet set = new AnimatorSet();
        // A set's duration overrides each child's, so this scale step takes 2 s rather than 1.
        set.setDuration(2000);
        set.playTogether(animatorX, animatorY);
        curset = set;
        set = new AnimatorSet();
        // Scale first, fade after.
        set.play(curset).before(animatorA);
        set.start();

        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                curset = null;
                ViewGroup parent = (ViewGroup) getParent();
                if (parent != null) {
                    parent.removeView(CubeView.this);

                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Resets alpha to 1 and cancels the tracked animation; the scale stays where the animation
     * stopped, and each animation sets its own starting scale.
     */
    public void clearAnimation() {
        setAlpha(1f);
        if (curset != null) {
            curset.cancel();

        }
    }


    /**
     * Animates to margin position p through translation over one second. Example: leftMargin 50
     * and p.x 120 animate translationX to 70, and the end listener then sets leftMargin to 120 and
     * translation back to 0.
     */
    public void moveTo(Point p) {
        isMove = true;
        clearAnimation();
        FrameLayout.LayoutParams l = (LayoutParams) getLayoutParams();
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(this, "translationX", getTranslationX(), p.x - l.leftMargin);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(this, "translationY", getTranslationY(), p.y - l.topMargin);
        animatorX.setDuration(1000);
        animatorY.setDuration(1000);
        AnimatorSet set = new AnimatorSet();
        set.setDuration(1000);
        set.playTogether(animatorX, animatorY);
        set.start();
        curset = set;
        set.addListener(new Animator.AnimatorListener() {
            boolean isCancel = false;

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // commit the translation into the layout margins, so even a cancelled move rests
                // at p, where oPos already points
                setTranslationX(0);
                setTranslationY(0);

                l.leftMargin = p.x;
                l.topMargin = p.y;

                setLayoutParams(l);
                // A cancelled move leaves the idle animation to the method that cancelled it.
                if (isCancel)
                    return;

                // Resumes the idle animation the state calls for; an unconnected tile is left
                // still.
                if (state >= CONNECTED)
                    breathe();
                else if (state == CONNECTING)
                    connecting();

            }

            @Override
            public void onAnimationCancel(Animator animation) {
                isCancel = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // oPos moves to p at once, so a drag released mid-move snaps back to p.
        oPos = p;
    }

    /**
     * One-shot half-second grow from 95% of oscale to oscale; it is not stored in curset, so
     * clearAnimation can't cancel it.
     */
    public void zoomOut1() {
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(this, "scaleX", oscale * .95f, oscale);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(this, "scaleY", oscale * .95f, oscale);
        animatorX.setDuration(500);
        animatorY.setDuration(500);
        AnimatorSet set = new AnimatorSet();
        set.setDuration(500);
        set.playTogether(animatorX, animatorY);
        set.start();
    }

    /**
     * Endless pulse from oscale down to 95% and back, one cycle per second, tracked in curset.
     */
    public void zoomIn1() {
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(this, "scaleX", oscale, oscale * .95f, oscale);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(this, "scaleY", oscale, oscale * .95f, oscale);
        animatorX.setDuration(1000);
        animatorY.setDuration(1000);
        animatorX.setRepeatMode(ValueAnimator.RESTART);
        animatorY.setRepeatMode(ValueAnimator.RESTART);
        animatorX.setRepeatCount(ValueAnimator.INFINITE);
        animatorY.setRepeatCount(ValueAnimator.INFINITE);
        AnimatorSet set = new AnimatorSet();
        set.setDuration(1000);
        set.playTogether(animatorX, animatorY);
        set.start();
        curset = set;
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                curset = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

    }

    /**
     * Grows from 60% of oscale back to oscale, then breathes if connected and not cancelled.
     */
    public void zoomOut() {
        clearAnimation();
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(this, "scaleX", oscale * 0.6f, oscale);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(this, "scaleY", oscale * 0.6f, oscale);
        // Only scales back up from 60%; alpha stays at the 1 that clearAnimation set.
        animatorX.setDuration(1000);
        // The set's duration also applies to animatorY, which has none of its own.
        AnimatorSet set = new AnimatorSet();
        set.setDuration(1000);
        set.playTogether(animatorX, animatorY);
        set.start();
        curset = set;
        set.addListener(new Animator.AnimatorListener() {
            boolean isCancel = false;

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {

                curset = null;
                if (state >= CONNECTED && !isCancel)
                    breathe();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                isCancel = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Endless two-second cycle for CONNECTING: scale goes 60%, 100%, 60% of oscale while alpha
     * goes 0, 1, 0, so the tile blinks in and out.
     */
    public void connecting() {
        clearAnimation();
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(this, "scaleX", oscale * 0.6f, oscale, oscale * 0.6f);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(this, "scaleY", oscale * 0.6f, oscale, oscale * 0.6f);
        ObjectAnimator animatorA = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f, 0f);
        animatorX.setDuration(2000);
        animatorA.setDuration(2000);
        animatorY.setDuration(2000);
        AnimatorSet set = new AnimatorSet();
        animatorX.setRepeatMode(ValueAnimator.RESTART);
        animatorA.setRepeatMode(ValueAnimator.RESTART);
        animatorY.setRepeatMode(ValueAnimator.RESTART);
        animatorX.setRepeatCount(ValueAnimator.INFINITE);
        animatorA.setRepeatCount(ValueAnimator.INFINITE);
        animatorY.setRepeatCount(ValueAnimator.INFINITE);
        set.setDuration(2000);
        curset = set;
        set.playTogether(animatorX, animatorY, animatorA);
        set.start();

    }

    /**
     * Endless two-second breathe between oscale and 95% of it at full opacity, used for CONNECTED
     * and after moves and zooms of connected tiles.
     */
    public void breathe() {
        clearAnimation();
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(this, "scaleX", oscale, oscale * 0.95f, oscale);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(this, "scaleY", oscale, oscale * 0.95f, oscale);
        animatorX.setDuration(2000);
        animatorY.setDuration(2000);
        setAlpha(1f);
        AnimatorSet set = new AnimatorSet();
        animatorX.setRepeatMode(ValueAnimator.RESTART);
        animatorY.setRepeatMode(ValueAnimator.RESTART);
        animatorX.setRepeatCount(ValueAnimator.INFINITE);
        animatorY.setRepeatCount(ValueAnimator.INFINITE);
        set.setDuration(2000);
        set.playTogether(animatorX, animatorY);
        set.start();
        curset = set;

    }

    /**
     * Example: level 5 gives 5 * 1.2 / 10 + 0.4 = 1.0; level 0 gives 0.4 and level 10 gives 1.6.
     * The scale is applied at once and kept as the animation base.
     */
    public void setLevel(int level) {
        this.level = level;
        float scale = (float) ((level * 1.2 / 10) + .4);
        oscale = scale;
        setScaleX(scale);
        setScaleY(scale);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the event unconsumed.
        if (gstate == SUB)
            return false;
        // ACTION_UP is handled anywhere in the tile, so a drag that ends outside the central zone
        // still settles.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (isDrag) {
                // The drag is over. It is kept only when the callback accepts it; otherwise the
                // view goes back to oPos.
                isDrag = false;
                if (callback != null && callback.dragEnd(this)) {
                    restore();

                } else {
                    FrameLayout.LayoutParams params = (LayoutParams) getLayoutParams();
                    params.leftMargin = oPos.x;
                    params.topMargin = oPos.y;
                    setLayoutParams(params);
                }
            }
            // The up event also reaches the detector so taps and double taps complete.
            gestureDetector.onTouchEvent(event);
            return true;
        }
        // only the central area of the view reacts to gestures
        if (event.getX() > 0.3 * getWidth() && event.getX() < 0.7 * getWidth() && event.getY() > 0.3 * getHeight() && event.getY() < 0.7 * getHeight()) {
            gestureDetector.onTouchEvent(event);
            return true;
        }
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Unconnected cubes can't be dragged.
        if (state == UNCONNECT)
            return false;
        // e1 is the down event; both points are relative to the view, which earlier scrolls have
        // already moved, so each scroll moves it by the finger's step and it follows the finger.
        float x = e1.getX() - e2.getX();
        float y = e1.getY() - e2.getY();
        FrameLayout.LayoutParams params = (LayoutParams) getLayoutParams();
        // Example: the finger moved 12 px right since the last step, so x is -12 and leftMargin
        // grows by 12.
        params.leftMargin = (int) (params.leftMargin - x);
        params.topMargin = (int) (params.topMargin - y);
        setLayoutParams(params);
        isDrag = true;
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // Only group tiles, those with members, report long presses.
        if (list.size() == 0)
            return;
        if (callback != null)
            callback.longPress(this);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}
