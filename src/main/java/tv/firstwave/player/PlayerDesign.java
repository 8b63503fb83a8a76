/*
 * Builds the player's control look in code: color constants, rounded GradientDrawable surfaces
 * derived from the activity's accent color, and factories for labels and buttons. Buttons and live
 * controls swap background and text color in focus-change listeners, so a solid accent fill with
 * dark ink text follows focus from one control to the next. Unfocused controls show a translucent
 * accent instead. Layout helpers add buttons to LinearLayout rows using dp sizes from the
 * activity.
 */
package tv.firstwave.player;

import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

final class PlayerDesign {
    static final int WHITE = 0xfff2f6f5;
    static final int PANEL = 0xff152127;
    static final int MUTED = 0xffafbfbd;
    static final int INK = 0xff080e11;

    static GradientDrawable control(MainActivity activity, boolean focused) {
        return liveControl(activity, focused);
    }

    static int liveFill(MainActivity activity, boolean focused) {
        // The unfocused fill keeps the accent's RGB and replaces its alpha with 0x8c (about 55%);
        // an accent of 0xff3aa0ff becomes 0x8c3aa0ff.
        return focused ? activity.accent : (activity.accent & 0x00ffffff) | 0x8c000000;
    }

    static GradientDrawable liveControl(MainActivity activity, boolean focused) {
        int fill = liveFill(activity, focused);
        // The stroke alpha 0x99 (60%) is higher than the fill's, so the outline reads slightly
        // stronger than the fill.
        int stroke = focused ? activity.accent : (activity.accent & 0x00ffffff) | 0x99000000;
        return surface(fill, stroke);
    }

    /**
     * Unfocused, this style is lighter than the live one: fill alpha 0x66 (40%) and stroke alpha
     * 0x80 (50%).
     */
    static GradientDrawable vodOption(MainActivity activity, boolean focused) {
        int fill = focused ? activity.accent : (activity.accent & 0x00ffffff) | 0x66000000;
        int stroke = focused ? activity.accent : (activity.accent & 0x00ffffff) | 0x80000000;
        return surface(fill, stroke);
    }

    static void transportStyle(MainActivity activity, ImageButton button) {
        StateListDrawable states = new StateListDrawable();
        // The focused state must be added first, because StateListDrawable uses the first matching
        // entry and the empty state set matches anything; in the other order the focused drawable
        // would never show.
        for (boolean focused : new boolean[] {true, false}) {
            GradientDrawable drawable = control(activity, focused);
            // control builds a new drawable on each call, so making it oval affects only this
            // button.
            drawable.setShape(GradientDrawable.OVAL);
            states.addState(focused ? new int[] {android.R.attr.state_focused} : new int[0], drawable);
        }
        button.setBackground(states);
        // The icon tint follows the same state order: INK when focused, WHITE otherwise.
        button.setImageTintList(new ColorStateList(
            new int[][] {new int[] {android.R.attr.state_focused}, new int[0]},
            new int[] {INK, WHITE}));
    }

    static void liveStyle(MainActivity activity, TextView view) {
        // Applies the current focus state once, since the listener only fires on later changes.
        view.setBackground(liveControl(activity, view.hasFocus()));
        view.setTextColor(view.hasFocus() ? INK : WHITE);
        view.setOnFocusChangeListener((child, focused) -> {
            view.setBackground(liveControl(activity, focused));
            view.setTextColor(focused ? INK : WHITE);
            // Compound drawables are tinted along with the text, so an icon beside the label
            // changes color with it.
            for (Drawable drawable : view.getCompoundDrawables()) {
                if (drawable != null) drawable.setTint(focused ? INK : WHITE);
            }
        });
    }

    static GradientDrawable surface(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        // Corner radius and stroke width are raw pixels, not dp; surface(0, 0) gives a fully
        // transparent fill with no outline.
        drawable.setCornerRadius(12);
        if (stroke != 0) drawable.setStroke(2, stroke);
        return drawable;
    }

    static TextView label(MainActivity activity, String value, int size, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setFontFeatureSettings("kern");
        return view;
    }

    static TextView title(MainActivity activity, String value, int size) {
        TextView view = label(activity, value, size, WHITE);
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        view.setMaxLines(2);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    static Button action(MainActivity activity, String label, Runnable click) {
        Button button = new Button(activity);
        button.setId(View.generateViewId());
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTextColor(WHITE);
        button.setGravity(Gravity.CENTER);
        button.setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(8));
        // Both minimums are cleared: setMinHeight belongs to TextView and setMinimumHeight to
        // View, and either one alone would keep the button taller than its padding.
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        // Removing the state list animator and elevation drops the default raised-button shadow
        // and press lift.
        button.setStateListAnimator(null);
        button.setElevation(0);
        button.setBackground(control(activity, false));
        button.setFocusable(true);
        button.setOnFocusChangeListener((view, focused) -> {
            button.setTextColor(focused ? INK : WHITE);
            button.setBackground(control(activity, focused));
        });
        button.setOnClickListener(view -> click.run());
        return button;
    }

    static Button iconAction(
        MainActivity activity,
        String label,
        int icon,
        boolean vod,
        Runnable click) {
        Button button = action(activity, label, click);
        // Lets the button take focus even in touch mode.
        button.setFocusableInTouchMode(true);
        button.setTextSize(14);
        button.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        // mutate gives this button its own drawable state, so tinting it does not change other
        // drawables loaded from the same resource.
        Drawable drawable = activity.getDrawable(icon).mutate();
        int iconSize = activity.dp(17);
        drawable.setBounds(0, 0, iconSize, iconSize);
        button.setCompoundDrawables(drawable, null, null, null);
        button.setCompoundDrawablePadding(activity.dp(9));
        // Icon buttons with vod set stay transparent with no outline until focused. This listener
        // replaces the one set by action, so the text color change is repeated here.
        button.setBackground(vod ? surface(0, 0) : control(activity, false));
        button.setOnFocusChangeListener((view, focused) -> {
            button.setTextColor(focused ? INK : WHITE);
            drawable.setTint(focused ? INK : WHITE);
            button.setBackground(vod && !focused
                ? surface(0, 0)
                : control(activity, focused));
        });
        return button;
    }

    static void compactAction(LinearLayout row, Button button, MainActivity activity) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, activity.dp(42));
        params.rightMargin = activity.dp(9);
        row.addView(button, params);
    }

    static void addAction(LinearLayout row, Button button, MainActivity activity) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            0, activity.dp(46), 1);
        params.setMargins(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(4));
        row.addView(button, params);
    }

    static GradientDrawable scrim() {
        // Fades from transparent at the top through 60% to 70% of the INK color at the bottom.
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
            0x00080e11, 0x99080e11, 0xb3080e11
        });
    }

    static void appear(View view) {
        // Any running fade is canceled first. When the system has animations turned off, the view
        // is shown at full alpha at once rather than left at 0.
        view.animate().cancel();
        view.setVisibility(View.VISIBLE);
        view.setAlpha(1f);
        if (ValueAnimator.areAnimatorsEnabled()) {
            view.setAlpha(0f);
            view.animate().alpha(1f).setDuration(180).start();
        }
    }
}
