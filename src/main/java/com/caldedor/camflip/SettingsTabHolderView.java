/*
 * A vertical settings panel with a row of tab buttons above a content area. The panel can be
 * dragged or flung upward to dismiss it. setTabMode rebuilds the tab list for a mode through
 * clearTabs and addTab, then selectTab reopens the tab last chosen in that mode.
 * onInterceptTouchEvent decides whether a vertical drag is taken from the children. onTouchEvent
 * then moves the panel, and on release either springs it back with the OverScroller, which
 * computeScroll drives frame by frame, or calls hide. hide animates the panel away, marks it GONE
 * and notifies the HideListener. The remaining setters pass values on to the five tab objects
 * built once in init.
 */
package com.caldedor.camflip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.OverScroller;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class SettingsTabHolderView extends LinearLayout {
    /**
     * Picks which tabs setTabMode builds; its ordinal indexes lastTabPerMode, so the constants
     * must stay matched to that array's three slots.
     */
    enum TabMode {CAMERA, IMAGE, OVERLAY}

    /**
     * Told once the hide animation has ended and the panel is already GONE; setCallback registers
     * it.
     */
    public interface HideListener {
        void onHideFinished();
    }

    private LinearLayout buttonsHolder;
    private FrameLayout contentContainer;
    private final float cornerRadius = 16;
    private HideListener hideListener;
    private GestureDetector gestureDetector;
    private OverScroller scroller;
    private int viewHeight;
    /**
     * Current vertical offset, mirrored into setTranslationY; dragging keeps it within
     * [-viewHeight, 0], and every DOWN resets it to 0.
     */
    private float translationY;
    private int paddingHorizontal;
    private int paddingVertical;
    private float touchDownX;
    private float touchDownY;
    private float lastRawY;
    private TabMode currentMode = TabMode.CAMERA;
    /**
     * Per-mode position of the last selected tab; selectTab writes it and setTabMode reads it, so
     * each slot must stay below that mode's tab count (3 for CAMERA, 2 for IMAGE and OVERLAY).
     */
    private int[] lastTabPerMode = {0, 0, 0};
    private boolean isDragging = false;
    /**
     * Raw pixels, not scaled by screen density.
     */
    private float touchSlop = 16f;
    private CameraTab cameraTab;
    private SmoothTab smoothTab;
    private EffectTab effectTab;
    private ImageTab imageTab;
    private BlurTab blurTab;
    /**
     * Sums movement before a drag starts in onTouchEvent, so small jitter does not move the panel.
     */
    private float accumulatedDrag = 0f;
    private boolean isVerticalScroll = false;
    private boolean hasPendingSwitch = false;

    private int selectedIndex = 0;
    private boolean tabsEnabled = false;
    /**
     * Kept in the same order as the buttons in buttonsHolder; each entry's index equals its
     * position here.
     */
    private List<TabEntry> tabs = new ArrayList<>();

    public SettingsTabHolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        gestureDetector = new GestureDetector(context, new FlingListener());
        scroller = new OverScroller(context);
        paddingHorizontal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        paddingVertical = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        setOrientation(VERTICAL);
        // attachToRoot is true, so the layout's children become children of this view and the
        // findViewById calls below can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.settings_tab_holder_view, this, true);
        buttonsHolder = findViewById(R.id.settings_tab_buttons_holder);
        contentContainer = findViewById(R.id.settings_tab_content);
        ImageButton bnCloseSettings = (ImageButton) findViewById(R.id.bnCloseSettings);
        // The close button is optional in the layout; without it the panel closes only by drag,
        // fling or a direct hide call.
        if (bnCloseSettings != null) {
            bnCloseSettings.setOnClickListener(this::onCloseClicked);
        }

        // Each tab object is created once and reused: every setTabMode call adds the same
        // instances again after clearTabs has detached them.
        cameraTab = new CameraTab(context);
        smoothTab = new SmoothTab(context);
        effectTab = new EffectTab(context);
        imageTab = new ImageTab(context);
        blurTab = new BlurTab(context);
    }

    private void onTabClicked(TabEntry tab, View view) {
        selectTab(tab);
    }

    private void onCloseClicked(View view) {
        hide();
    }

    /**
     * Attaches any tab view not yet in the container, restyles every button, shows only the
     * selected view and records its position for the current mode. A tab that is not in the list
     * leaves every view hidden and records nothing.
     */
    private void selectTab(TabEntry selected) {
        for (TabEntry t : tabs) {
            // addTab never adds the content view, so it enters the container here; the parent
            // check stops a view from being added twice, which addView rejects for a child that
            // already has a parent.
            if (t.view.getParent() == null) {
                contentContainer.addView(t.view);
            }
            boolean isSelected = (t == selected);
            GradientDrawable tabBg = new GradientDrawable();
            tabBg.setColor(Color.parseColor(isSelected ? "#222222" : "#333333"));
            // Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left, so
            // only the two top corners are rounded by 16px.
            tabBg.setCornerRadii(new float[]{16, 16, 16, 16, 0, 0, 0, 0});
            t.button.setBackground(tabBg);

            String color = isSelected ? "#FFFFFF" : "#AAAAAA";
            t.button.setTextColor(Color.parseColor(color));

            t.view.setVisibility(isSelected ? VISIBLE : GONE);
            if (isSelected) lastTabPerMode[currentMode.ordinal()] = t.index;
        }
    }

    @Override
    public void computeScroll() {
        // Called during drawing; computeScrollOffset stays true while a spring-back or fling runs,
        // and invalidate asks for the next frame.
        if (scroller.computeScrollOffset()) {
            translationY = scroller.getCurrY();
            setTranslationY(translationY);
            invalidate();
            // A fling aims as far as -3 * viewHeight, but once the panel is fully off screen the
            // scroller stops and the hide animation takes over.
            if (translationY <= -viewHeight) {
                scroller.abortAnimation();
                hide();
            }
        }
    }

    /**
     * Builds a weighted button for the item and appends the entry; index is the list size before
     * the add, so the third tab gets 2.
     */
    public void addTab(TabItem item, Drawable overlayIcon) {
        TabEntry entry = new TabEntry();
        entry.title = item.getTabTitle();
        entry.view = item;
        entry.index = tabs.size();
        Button b = new Button(getContext());
        b.setText(entry.title);
        b.setAllCaps(false);

        b.setGravity(Gravity.CENTER);
        // Padding is set in raw pixels.
        b.setPadding(12, 4, 12, 4);
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setTextSize(14f);

        if (overlayIcon != null) {
            int sizePx = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 16,
                    getContext().getResources().getDisplayMetrics()
            );

            overlayIcon.setBounds(0, 0, sizePx, sizePx);

            // draw is overridden, so the icon is placed by the centering below rather than by
            // ALIGN_BOTTOM.
            ImageSpan iconSpan = new ImageSpan(overlayIcon, ImageSpan.ALIGN_BOTTOM) {
                @Override
                public void draw(Canvas canvas, CharSequence text, int start, int end,
                                 float x, int top, int y, int bottom, Paint paint) {
                    Paint.FontMetricsInt fm = paint.getFontMetricsInt();
                    int descent = fm.descent;

                    // vertically center the icon on the text line
                    int centerY = y + (fm.descent + fm.ascent - overlayIcon.getBounds().height()) / 2;

                    canvas.save();
                    canvas.translate(x, centerY);
                    overlayIcon.draw(canvas);
                    canvas.restore();
                }
            };
            SpannableString spannable = new SpannableString("  " + entry.title); // space before text
            // Only the first space is replaced by the icon; the second stays as a gap before the
            // title.
            spannable.setSpan(iconSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            b.setText(spannable);
        }
        // Zero width with weight 1 makes all buttons share the row equally.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
        );
        lp.setMargins(0, 0, 0, 0);
        b.setLayoutParams(lp);

        b.setOnClickListener(v -> onTabClicked(entry, v));
        // Initial look only; the next selectTab call replaces this background and text colour.
        GradientDrawable tabBg = new GradientDrawable();
        tabBg.setColor(Color.DKGRAY);

        tabBg.setCornerRadii(new float[]{16, 16, 16, 16, 0, 0, 0, 0});
        b.setBackground(tabBg);
        b.setTextColor(Color.WHITE);

        entry.button = b;
        tabs.add(entry);
        buttonsHolder.addView(b);
    }

    /**
     * Returns -1 when the panel is hidden or no content view is visible; otherwise the position of
     * the first visible one, which selectTab keeps to a single view.
     */
    public int getActiveTab() {
        if (getVisibility() != View.VISIBLE) return -1;
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).view.getVisibility() == View.VISIBLE) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removing the views from the container clears their parent, so selectTab attaches them again
     * later; lastTabPerMode is left untouched.
     */
    public void clearTabs() {
        tabs.clear();
        buttonsHolder.removeAllViews();
        contentContainer.removeAllViews();
    }

    public void hide() {
        // Moves the view's top to an absolute y of -400px in 300ms, whatever the panel's height,
        // then marks it GONE and notifies the listener.
        animate().y(-400).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setVisibility(View.GONE);
                if (hideListener != null) hideListener.onHideFinished();
            }
        }).start();
    }

    public boolean isTabsVisible() {
        return (getVisibility() == View.VISIBLE);
    }

    /**
     * currentMode is set before the tabs are rebuilt so that selectTab records the choice under
     * the new mode.
     */
    public void setTabMode(TabMode mode) {
        currentMode = mode;
        clearTabs();

        if (mode == TabMode.CAMERA) {
            addTab(cameraTab, null);
            addTab(smoothTab, null);
            addTab(effectTab, null);
        } else if (mode == TabMode.IMAGE) {
            addTab(imageTab, null);
            addTab(blurTab, null);
        } else if (mode == TabMode.OVERLAY) {
            // OVERLAY reuses the image and camera tab instances, labelled with icons, image first.
            Drawable imgIcon = ContextCompat.getDrawable(getContext(), R.drawable.baseline_image_24);
            addTab(imageTab, imgIcon);
            Drawable camIcon = ContextCompat.getDrawable(getContext(), R.drawable.baseline_camera_alt_24);
            addTab(cameraTab, camIcon);
        }
        // The remembered position is used as it stands, so it must be smaller than the number of
        // tabs this mode has just added.
        selectTab(tabs.get(lastTabPerMode[mode.ordinal()]));
    }

    public void setSmoothSize(int width, int height) {
        smoothTab.setSmoothSize(width, height);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The detector sees every event, including those later handled by children, so an upward
        // fling is caught either way.
        gestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchDownY = event.getY();
                isVerticalScroll = false;
                isDragging = false;
                // A child may consume DOWN, so onTouchEvent's drag starts from here too.
                lastRawY = event.getRawY();
                translationY = 0;
                return false; // let children see DOWN by default
            case MotionEvent.ACTION_MOVE:
                float dX = event.getX() - touchDownX;
                float dY = event.getY() - touchDownY;

                if (!isDragging) {
                    // Example: dX 5, dY 20 passes the slop and is mostly vertical, so the panel
                    // intercepts; after that onTouchEvent gets the MOVE events with isDragging
                    // already true and moves the panel at once.
                    if (Math.abs(dY) > touchSlop && Math.abs(dY) > Math.abs(dX)) {
                        // vertical scroll begins → intercept and take control
                        isVerticalScroll = true;
                        isDragging = true;
                        return true; // intercept from now on
                    }
                    // A horizontal move also sets isDragging, so no vertical intercept is
                    // considered for the rest of this gesture.
                    if (Math.abs(dX) > touchSlop) {
                        // horizontal scroll begins → let children handle it
                        isDragging = true;
                        return false;
                    }
                }
                break;
        }
        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // viewHeight bounds the drag, the release threshold and the fling range.
        viewHeight = h;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any spring-back or fling still running.
                if (!scroller.isFinished()) scroller.abortAnimation();
                lastRawY = event.getRawY();
                isDragging = false;
                accumulatedDrag = 0f;
                translationY = 0;
                // Returning true keeps later events coming when no child took the DOWN.
                return true;
            case MotionEvent.ACTION_MOVE:
                float rawY = event.getRawY();
                // Raw screen coordinates are used because the view itself moves; local y would
                // shift with the translation and feed back into dy.
                float dy = rawY - lastRawY;
                lastRawY = rawY;
                if (!isDragging) {
                    accumulatedDrag += dy;
                    if (Math.abs(accumulatedDrag) > touchSlop) isDragging = true;
                    else return true;
                }
                translationY += dy;
                // The panel can only move up, by at most its height; for example, with viewHeight
                // 500, -600 becomes -500 and +20 becomes 0.
                translationY = Math.max(-viewHeight, Math.min(0, translationY));
                setTranslationY(translationY);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                accumulatedDrag = 0f;
                // A fling that the gesture detector started on this release is left to run.
                if (!scroller.isFinished()) return true;
                // Less than 40% of the height dragged springs back, more hides; for example, with
                // viewHeight 500, -150 returns to 0 and -250 hides.
                if (translationY > -0.4 * viewHeight) {
                    // Scrolls from the current offset by -translationY, ending at 0; computeScroll
                    // applies each frame.
                    scroller.startScroll(0, (int) translationY, 0, (int) -translationY);
                    invalidate();
                } else hide();

                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * The detector gets the UP event before onTouchEvent's switch runs, so a fling started here is
     * already running when the release is checked.
     */
    private class FlingListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
            // Only upward flings faster than 800 px/s count; the scroller may travel down to -3 *
            // viewHeight and up to 0.
            if (vY < -800) {
                scroller.fling(0, (int) translationY, 0, (int) vY, 0, 0, -3 * viewHeight, 0, 0, 0);
                invalidate();
                return true;
            }
            return false;
        }
    }

    public void setCameraParams(int max, int min, int step) {
        cameraTab.setCameraParams(max, min, step);
    }

    public void setEffects(int mode, ArrayList list) {
        effectTab.setEffects(mode, list);
    }

    public void setBlurParams(int delay, int size) {
        blurTab.setBlurParams(delay, size);
    }

    public void setActiveTab(int tabIndex) {
        // Out-of-range positions are ignored.
        if (tabIndex >= 0 && tabIndex < tabs.size()) selectTab(tabs.get(tabIndex));
    }

    public void setBlurSmooth(boolean blur) {
        // Only entries in the current list are renamed, so the SmoothTab is reached only in CAMERA
        // mode and the BlurTab only in IMAGE mode.
        for (TabEntry t : tabs) {
            if (t.view instanceof SmoothTab) {
                String smooth = blur ? "Smooth" : "Blur";
                t.button.setText(smooth);
                ((SmoothTab) t.view).setTitle(smooth);
            }
            if (t.view instanceof BlurTab) {
                String blurStr = !blur ? "Blur" : "Smooth";
                t.button.setText(blurStr);
                ((BlurTab) t.view).setTitle(blurStr);
            }
        }

    }

    /**
     * Ties a tab's content view to its button and its position in tabs.
     */
    private static class TabEntry {
        String title;
        View view;
        int index;
        Button button;
    }

    /**
     * The activity becomes the hide listener, and every tab receives it, including those not in
     * the current mode.
     */
    public void setCallback(MainActivity callback) {
        hideListener = callback;
        cameraTab.setCallback(callback);
        smoothTab.setCallback(callback);
        effectTab.setCallback(callback);
        imageTab.setCallback(callback);
        blurTab.setCallback(callback);
    }

    public void setCameraContrast(int contrast) {
        cameraTab.setCameraContrast(contrast);
    }

    public void setImageBrightness(int brightness) {
        imageTab.setImageBrightness(brightness);
    }

    public void setImageContrast(int contrast) {
        imageTab.setImageContrast(contrast);
    }
}
