package pro.caltalio.weather.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * ListView whose rows are reordered by dragging a handle. A touch-down on a handle starts the
 * sort; the list then takes the gesture over, moves the row with the finger and, on release,
 * reports the row's old and new adapter positions.
 */
public class SortableListView extends ListView {

    public interface OnOrderChangedListener {
        void onOrderChanged(int from, int to);
    }

    private OnOrderChangedListener orderChangedListener;
    private boolean sorting;
    private int dragFrom;
    private View dragView;
    private float downRawY;

    private final View.OnTouchListener startSortListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getActionMasked() != MotionEvent.ACTION_DOWN)
                return false;
            dragFrom = getPositionForView(v);
            if (dragFrom == INVALID_POSITION)
                return false;
            dragView = getChildAt(dragFrom - getFirstVisiblePosition());
            downRawY = event.getRawY();
            sorting = true;
            return true;
        }
    };

    public SortableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public View.OnTouchListener getListenerForStartingSort() {
        return startSortListener;
    }

    public void setOnOrderChangedListener(OnOrderChangedListener listener) {
        orderChangedListener = listener;
    }

    /**
     * While sorting, the list takes the gesture from the handle. The event that triggers the
     * take-over is not delivered to onTouchEvent, so it is handled here.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (sorting) {
            onTouchEvent(ev);
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!sorting)
            return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                dragView.setTranslationY(ev.getRawY() - downRawY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                sorting = false;
                // Put back first, so the dragged row does not hide the row under the finger.
                dragView.setTranslationY(0);
                int to = pointToPosition((int) ev.getX(), (int) ev.getY());
                // Resets the touch state the list kept from the handle's touch-down.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && to != INVALID_POSITION && to != dragFrom
                        && orderChangedListener != null)
                    orderChangedListener.onOrderChanged(dragFrom, to);
                break;
        }
        return true;
    }
}
