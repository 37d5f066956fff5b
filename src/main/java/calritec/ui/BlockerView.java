/*
 * A clickable view; being clickable, it consumes the touches it receives, so they do not reach
 * views behind it.
 */
package calritec.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

public class BlockerView extends View {

    public BlockerView(Context context) {
        super(context);
        setClickable(true);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }
}
