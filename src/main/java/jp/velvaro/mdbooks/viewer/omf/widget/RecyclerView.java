/*
 * Exposes the support RecyclerView's touch state to a subclass that runs its own touch handling.
 * Values that would otherwise stay inside the support class are copied into protected fields as
 * they change. These are the layout manager, the scroll state, the four edge glows caught from the
 * effect factory, and the item touch listeners. Two package-private methods of the support class
 * are looked up once by reflection and called through invoke. Item touch dispatch, the pointer-up
 * handover and touch cancel are built on these copies.
 */
package jp.velvaro.mdbooks.viewer.omf.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.EdgeEffect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The served RecyclerView, opened to a subclass that handles touches itself: it keeps the touch
 * state, the edge glows and the item touch listeners where the subclass can reach them, and calls
 * the served class's package-private scroll members.
 */
public class RecyclerView extends android.support.v7.widget.RecyclerView {

    /**
     * Looked up when the class loads. If the support class lacks either method, the
     * IllegalStateException from hidden makes the class fail to initialise, so the problem shows
     * at first use rather than in the middle of a gesture.
     */
    private static final Method SET_SCROLL_STATE = hidden("setScrollState", int.class);
    private static final Method SCROLL_BY_INTERNAL =
            hidden("scrollByInternal", int.class, int.class, MotionEvent.class);

    protected EdgeEffect mLeftGlow, mTopGlow, mRightGlow, mBottomGlow;
    protected LayoutManager mLayout;
    protected VelocityTracker mVelocityTracker;
    protected int mScrollPointerId = -1;
    protected int mInitialTouchX, mInitialTouchY, mLastTouchX, mLastTouchY;
    protected int mScrollState;
    protected final int mTouchSlop;
    protected final int mMaxFlingVelocity;

    private final List<OnItemTouchListener> itemTouchListeners = new ArrayList<>();
    private OnItemTouchListener activeItemTouchListener;

    /**
     * Told of scroll state changes with this class as the view.
     */
    public abstract static class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }
    }

    public RecyclerView(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mMaxFlingVelocity = getMaxFlingVelocity();
        // The served view makes its glows through this factory, so the same glows are kept here.
        setEdgeEffectFactory(new EdgeEffectFactory() {
            @Override
            protected EdgeEffect createEdgeEffect(android.support.v7.widget.RecyclerView view, int direction) {
                EdgeEffect glow = super.createEdgeEffect(view, direction);
                switch (direction) {
                    case DIRECTION_LEFT: mLeftGlow = glow; break;
                    case DIRECTION_TOP: mTopGlow = glow; break;
                    case DIRECTION_RIGHT: mRightGlow = glow; break;
                    // The default branch takes DIRECTION_BOTTOM, the only direction left; each new
                    // glow replaces the field for its edge.
                    default: mBottomGlow = glow; break;
                }
                return glow;
            }
        });
    }

    private static Method hidden(String name, Class<?>... types) {
        try {
            Method method = android.support.v7.widget.RecyclerView.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object invoke(Method method, Object... args) {
        try {
            return method.invoke(this, args);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            // The reflected method's own exception is unwrapped and becomes the cause of a
            // RuntimeException, so callers see what the support class threw.
            throw new RuntimeException(e.getCause());
        }
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        mLayout = layout;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        mScrollState = state;
    }

    public void setOnScrollListener(final OnScrollListener listener) {
        // The wrapper passes this class as the view. listener must not be null, as the wrapper
        // calls it on every state change.
        super.setOnScrollListener(new android.support.v7.widget.RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(android.support.v7.widget.RecyclerView view, int newState) {
                listener.onScrollStateChanged(RecyclerView.this, newState);
            }
        });
    }

    protected void setScrollState(int state) {
        invoke(SET_SCROLL_STATE, state);
    }

    protected boolean scrollByInternal(int x, int y, MotionEvent ev) {
        return (Boolean) invoke(SCROLL_BY_INTERNAL, x, y, ev);
    }

    @Override
    public void addOnItemTouchListener(OnItemTouchListener listener) {
        super.addOnItemTouchListener(listener);
        itemTouchListeners.add(listener);
    }

    @Override
    public void removeOnItemTouchListener(OnItemTouchListener listener) {
        super.removeOnItemTouchListener(listener);
        itemTouchListeners.remove(listener);
        // Dropping a listener in the middle of a gesture also ends its hold on the gesture, so
        // later events are not sent to it.
        if (activeItemTouchListener == listener) {
            activeItemTouchListener = null;
        }
    }

    /**
     * @return true when an item touch listener takes the gesture
     */
    protected boolean dispatchOnItemTouchIntercept(MotionEvent e) {
        int action = e.getActionMasked();
        // Each new gesture and each cancel start with no listener holding the gesture.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_DOWN) {
            activeItemTouchListener = null;
        }
        for (OnItemTouchListener listener : itemTouchListeners) {
            // The first listener in adding order that intercepts wins. On CANCEL every listener is
            // still asked, but none is kept and false is returned.
            if (listener.onInterceptTouchEvent(this, e) && action != MotionEvent.ACTION_CANCEL) {
                activeItemTouchListener = listener;
                return true;
            }
        }
        return false;
    }

    /**
     * @return true when an item touch listener handled the event
     */
    protected boolean dispatchOnItemTouch(MotionEvent e) {
        int action = e.getActionMasked();
        // Example: a DOWN returns false at once. A MOVE that listener A intercepts makes A active
        // and returns true. Later MOVEs go to A's onTouchEvent, and the UP goes to A too and then
        // clears it.
        if (activeItemTouchListener != null && action != MotionEvent.ACTION_DOWN) {
            activeItemTouchListener.onTouchEvent(this, e);
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                activeItemTouchListener = null;
            }
            return true;
        }
        return action != MotionEvent.ACTION_DOWN && dispatchOnItemTouchIntercept(e);
    }

    protected void onPointerUp(MotionEvent e) {
        int index = e.getActionIndex();
        if (e.getPointerId(index) == mScrollPointerId) {
            // The pointer that scrolled went up: another one takes over.
            int newIndex = index == 0 ? 1 : 0;
            // Only the first two pointers are considered: lifting pointer index 0 hands over to
            // index 1, and lifting any other hands over to index 0.
            mScrollPointerId = e.getPointerId(newIndex);
            // Initial and last positions both move to the new pointer, so the next move is
            // measured from it rather than jumping. Adding 0.5 before the cast rounds: 10.6
            // becomes 11 and 10.4 becomes 10.
            mInitialTouchX = mLastTouchX = (int) (e.getX(newIndex) + 0.5f);
            mInitialTouchY = mLastTouchY = (int) (e.getY(newIndex) + 0.5f);
        }
    }

    protected void releaseGlows() {
        for (EdgeEffect glow : new EdgeEffect[]{mLeftGlow, mTopGlow, mRightGlow, mBottomGlow}) {
            if (glow != null) {
                glow.onRelease();
            }
        }
        invalidate();
    }

    protected void cancelTouch() {
        // The tracker is cleared first so this gesture's speed stays out of any later fling. The
        // scroll state goes idle last, after nested scrolling and the glows are released.
        if (mVelocityTracker != null) {
            mVelocityTracker.clear();
        }
        stopNestedScroll();
        releaseGlows();
        setScrollState(SCROLL_STATE_IDLE);
    }
}
