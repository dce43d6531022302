/*
 * Callbacks for the start and end of a motion period; MotionTask calls motionEndEvent when its
 * delay runs out.
 */
package motion;

public interface MotionEventListener {
    void motionStartEvent();

    void motionEndEvent();
}
