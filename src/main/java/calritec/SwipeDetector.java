package calritec;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Detects a quick left-to-right swipe that starts in the top-left corner. It fires at most once
 * per touch.
 */
public class SwipeDetector extends GestureDetector.SimpleOnGestureListener {
    
    private static final int    SWIPE_MAX_OFF_PATH_PX          = 250;
    private static final int    SWIPE_MIN_DISTANCE_PX          = 80;
    private static final int    MAX_EVENT_TIME_MS              = 300; // max duration for a swipe

    private boolean             m_InSwipe                      = false;

    // Last start X seen during the current swipe; a smaller one ends the swipe
    private float               m_MinX                         = -1;

    public SwipeDetector() {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if(!m_InSwipe) {
            return false;
        }
        // m_MinX is -1 after onDown, so the first scroll of a touch always passes. A start X lower
        // than the last one ends the swipe for this touch.
        if(e1.getX() < m_MinX) {
            m_InSwipe = false;
            return false;
        }
        m_MinX = e1.getX();

        // return false if the swipe started too far right
        if(e1.getX() >  Utils.dpToPixel(40)) {
            return false;
        }
        // return false if the swipe did not start in the top area 
        if(e1.getY() > Utils.dpToPixel(50)) {
            return false;
        }
        
        // Ignore the swipe if it lasts more than 300 ms
        if(e2.getEventTime() - e1.getEventTime() > MAX_EVENT_TIME_MS) {
            return false;
        }
        
        // The user should not move his finger too far in y direction during the swipe
        if(Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH_PX) {
            // Too much vertical drift cancels the whole touch. The other rejections return false
            // but allow later scroll events of the same touch to match.
            m_InSwipe = false;
            return false;
        }
        
        if(e2.getX() - e1.getX() < SWIPE_MIN_DISTANCE_PX){
            return false;
        }
        
        // left to right swipe
        ToNative.SlideMenuGestureDetected();
        // Cleared so that the remaining scroll events of this touch report nothing more. Only
        // onDown re-arms detection.
        m_InSwipe = false;
        return true;
    }
    @Override
    public boolean onDown(MotionEvent e) {
        m_InSwipe = true;
        m_MinX = -1;
        return false;
    }
}
