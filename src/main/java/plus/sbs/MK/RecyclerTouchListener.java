/*
 * Reports single taps on RecyclerView children to an OnItemClickListener, along with the tapped view and
 * a position. The GestureDetector returns true only on a single tap up, so only taps trigger
 * onItemClick. onInterceptTouchEvent always returns false, so touches still reach the children and
 * scrolling keeps working.
 */
package plus.sbs.MK;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    private OnItemClickListener clickListener;

    GestureDetector gestureDetector;

    public RecyclerTouchListener(Context context, OnItemClickListener clickListener) {
        this.clickListener = clickListener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true here is what makes onTouchEvent on the detector report a
                // completed tap.
                return true;
            }

        });
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

        View child = rv.findChildViewUnder(e.getX(), e.getY());

        // All three checks are needed: a touch in empty space, a missing listener, or a gesture
        // that is not a tap produces no click.
        if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
            clickListener.onItemClick(child, rv.getChildAdapterPosition(child));
        }

        // Never claims the touch stream, so the RecyclerView and its rows handle it as usual.
        return false;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
