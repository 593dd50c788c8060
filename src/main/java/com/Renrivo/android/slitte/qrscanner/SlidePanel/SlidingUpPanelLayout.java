package com.Renrivo.android.slitte.qrscanner.SlidePanel;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.Renrivo.android.slitte.qrscanner.QRScannerSlidingDialog;

/**
 * A layout with two children: the main content (first) and a panel (second) that lies at the bottom, showing
 * only its collapsed height, and is dragged up to cover the layout (expanded) or down to collapse again. The
 * drag starts on the drag view (the whole panel when none is set).
 */
public class SlidingUpPanelLayout extends ViewGroup {

    public enum PanelState {
        EXPANDED, COLLAPSED, HIDDEN, SEARCH
    }

    /** Told of each drag step (0 = collapsed, 1 = expanded) and of each settled state. */
    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelStateChanged(View panel, PanelState previousState, PanelState newState);
    }

    /** The scanner that this panel shows (the app's sliding QR scanner). */
    private QRScannerSlidingDialog qrScannerDialog;
    private PanelSlideListener panelSlideListener;

    private static final int COLLAPSED_HEIGHT_DP = 68;

    private PanelState panelState = PanelState.COLLAPSED;
    /** 0 = collapsed, 1 = expanded. */
    private float slideOffset = 0f;
    private boolean slidingEnabled = true;
    private boolean touchEnabled = true;
    private View dragView;
    private final int collapsedHeight;
    private final int touchSlop;
    private boolean dragging;
    private float downY;
    private float downOffset;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        collapsedHeight = (int) (COLLAPSED_HEIGHT_DP * context.getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public PanelState getPanelState() {
        return panelState;
    }

    public void setPanelState(PanelState state) {
        if (state == null) return;
        PanelState previous = panelState;
        panelState = state;
        slideOffset = state == PanelState.COLLAPSED || state == PanelState.HIDDEN ? 0f : 1f;
        requestLayout();
        if (panelSlideListener != null) {
            panelSlideListener.onPanelSlide(panel(), slideOffset);
            if (previous != state) panelSlideListener.onPanelStateChanged(panel(), previous, state);
        }
    }

    public QRScannerSlidingDialog getQrScannerDialog() {
        return qrScannerDialog;
    }

    public void setQrScannerDialog(QRScannerSlidingDialog dialog) {
        qrScannerDialog = dialog;
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        panelSlideListener = listener;
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public boolean isTouchEnabled() {
        return touchEnabled;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDragView(View view) {
        dragView = view;
    }

    /** A click on the handle: a collapsed panel opens, an open one collapses. */
    public void handleClick() {
        setPanelState(panelState == PanelState.COLLAPSED ? PanelState.EXPANDED : PanelState.COLLAPSED);
    }

    private View panel() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private int slideRange() {
        return Math.max(1, getMeasuredHeight() - collapsedHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int w = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).measure(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;
        if (getChildCount() > 0) getChildAt(0).layout(0, 0, r - l, height);
        View panel = panel();
        if (panel == null) return;
        int top = panelState == PanelState.HIDDEN ? height
                : height - collapsedHeight - (int) (slideOffset * (height - collapsedHeight));
        panel.layout(0, top, r - l, top + height);
    }

    private boolean isOnDragView(MotionEvent ev) {
        View target = dragView != null ? dragView : panel();
        if (target == null || target.getVisibility() != VISIBLE) return false;
        Rect area = new Rect(0, 0, target.getWidth(), target.getHeight());
        try {
            offsetDescendantRectToMyCoords(target, area);
        } catch (IllegalArgumentException notAChild) { // a drag view elsewhere on the screen
            int[] at = new int[2];
            int[] own = new int[2];
            target.getLocationOnScreen(at);
            getLocationOnScreen(own);
            area.offset(at[0] - own[0], at[1] - own[1]);
        }
        return area.contains((int) ev.getX(), (int) ev.getY());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!touchEnabled || !slidingEnabled || panelState == PanelState.HIDDEN) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                downY = isOnDragView(ev) ? ev.getY() : Float.NaN;
                downOffset = slideOffset;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!Float.isNaN(downY) && Math.abs(ev.getY() - downY) > touchSlop) dragging = true;
                return dragging;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!touchEnabled || !slidingEnabled) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!isOnDragView(ev)) return false;
                downY = ev.getY();
                downOffset = slideOffset;
                dragging = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) return false;
                slideOffset = Math.max(0f, Math.min(1f, downOffset + (downY - ev.getY()) / slideRange()));
                requestLayout();
                if (panelSlideListener != null) panelSlideListener.onPanelSlide(panel(), slideOffset);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) return false;
                dragging = false;
                setPanelState(slideOffset >= 0.5f ? PanelState.EXPANDED : PanelState.COLLAPSED);
                return true;
            default:
                return false;
        }
    }
}
