/*
 * The handler keeps two GestureState objects: start, filled by the callback each time the set of
 * fingers changes, and current, written on each move and handed back. anchor takes that new
 * baseline on down, pointer down and pointer up, so offsets and ratios are measured from there and
 * the object does not jump when a finger is added or lifted. Calls to the callback follow a fixed
 * order: getObjectAt, then selectObject, then getPositionAndScale, then setPositionAndScale on
 * each move, then selectObject again on release.
 */
package com.telmeno.naologger.views;

import android.view.MotionEvent;

/**
 * Turns touch events into pan, zoom and rotate gestures on one object. On touch down the callback
 * names the object and gives its current scale and angle; every move then hands it the offset of
 * the first finger from where it went down, and with two fingers the scale and angle changed by
 * the spread and turn of the fingers since the second one went down.
 */
public class TouchHandler {

    /**
     * When getObjectAt returns null, anchor and every move are skipped until the next down.
     */
    public interface Callback {
        Object getObjectAt(TouchState state);

        void selectObject(Object object, TouchState state);

        boolean setPositionAndScale(Object object, GestureState gesture, TouchState state);

        void getPositionAndScale(Object object, GestureState gesture);
    }

    /**
     * Only the handler sets these two flags; callbacks only read them.
     */
    public static class TouchState {
        private boolean down;
        private boolean multiTouch;

        public boolean isDown() {
            return down;
        }

        public boolean isMultiTouch() {
            return multiTouch;
        }
    }

    public static class GestureState {
        private float offsetX;
        private float offsetY;
        /**
         * Starts at 1 so that an unset scale leaves size unchanged.
         */
        private float scale = 1f;
        private float angle;

        /**
         * Offsets are always overwritten; scale and angle change only when their update flags are
         * true.
         */
        public void set(float x, float y, boolean updateScale, float scale, boolean updateScaleXY, float scaleX, float scaleY, boolean updateAngle, float angle) {
            this.offsetX = x;
            this.offsetY = y;
            if (updateScale) {
                this.scale = scale;
            }
            if (updateAngle) {
                this.angle = angle;
            }
        }

        public float getOffsetX() {
            return offsetX;
        }

        public float getOffsetY() {
            return offsetY;
        }

        public float getScale() {
            return scale;
        }

        public float getAngle() {
            return angle;
        }
    }

    private final Callback callback;
    private final TouchState state = new TouchState();
    /**
     * Receives the object's scale and angle from getPositionAndScale at the last anchor.
     */
    private final GestureState start = new GestureState();
    private final GestureState current = new GestureState();
    private Object selected;
    private float downX;
    private float downY;
    /**
     * Distance and angle between pointers 0 and 1 at the last anchor; the zoom and rotate steps
     * divide by or subtract these.
     */
    private float startSpread;
    private float startTurn;

    public TouchHandler(Callback callback) {
        this.callback = callback;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                state.down = true;
                state.multiTouch = false;
                selected = callback.getObjectAt(state);
                callback.selectObject(selected, state);
                // anchor must run after selected is set, because it returns early when nothing is
                // selected.
                anchor(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // On a pointer up the lifting finger is still counted, hence the minus one: 3
                // fingers with one lifting give 2, still multi-touch; 2 with one lifting give 1,
                // back to a single finger.
                state.multiTouch = event.getPointerCount() - (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? 1 : 0) > 1;
                anchor(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (selected == null) {
                    break;
                }
                // With one finger the object keeps its start scale and angle and is only moved.
                float scale = start.getScale();
                float angle = start.getAngle();
                // A zero start spread, with two fingers on one spot, would divide by zero, so
                // scale and angle are left alone.
                if (state.multiTouch && event.getPointerCount() > 1 && startSpread > 0) {
                    // E.g. start scale 2, spread 100 px at anchor and 150 px now gives 2 × 150 /
                    // 100 = 3; angles are in radians from atan2.
                    scale = start.getScale() * spread(event) / startSpread;
                    angle = start.getAngle() + turn(event) - startTurn;
                }
                current.set(event.getX(0) - downX, event.getY(0) - downY, true, scale, false, scale, scale, true, angle);
                callback.setPositionAndScale(selected, current, state);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                state.down = false;
                state.multiTouch = false;
                // The release is reported with down false, and clearing selected makes later moves
                // do nothing.
                callback.selectObject(selected, state);
                selected = null;
                break;
            default:
                break;
        }
        // Every event is consumed, so the view keeps getting the rest of the gesture.
        return true;
    }

    /**
     * Takes the object's current scale and angle and the fingers' positions as the new start.
     */
    private void anchor(MotionEvent event) {
        if (selected == null) {
            return;
        }
        callback.getPositionAndScale(selected, start);
        // When pointer 0 is the one lifting, the finger that stays down is at index 1 in this
        // event.
        int first = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
        downX = event.getX(first);
        downY = event.getY(first);
        // On a pointer up the earlier spread and turn are kept, since one of the two pointers may
        // be the one leaving.
        if (event.getPointerCount() > 1 && event.getActionMasked() != MotionEvent.ACTION_POINTER_UP) {
            startSpread = spread(event);
            startTurn = turn(event);
        }
    }

    private static float spread(MotionEvent event) {
        // Only pointers 0 and 1 are measured; a third finger changes neither zoom nor rotation.
        float dx = event.getX(1) - event.getX(0);
        float dy = event.getY(1) - event.getY(0);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private static float turn(MotionEvent event) {
        return (float) Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0));
    }
}
