/*
 * Holds the fixed background themes and highlight colours, looked up by the string ids stored in
 * SharedPreferences. Every lookup falls back to `DEFAULT` or `HIGHLIGHTS[0]` on an unknown id or a
 * preference of the wrong type. `alpha` recolours a fill while keeping its alpha, so a theme or
 * highlight replaces only the RGB of a translucent base colour. `refreshButtons` reruns focus
 * listeners so buttons repaint after a palette change.
 */
package tv.firstwave.player;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import org.json.JSONObject;

/** Local appearance definitions and palette application. */
final class Appearance {
    /**
     * A named palette whose label is a string resource. The colour fields are opaque ARGB values.
     */
    static final class Theme {
        final String id;
        final int label, background, surface, panel, row, cell;

        Theme(String id, int label, int background, int surface, int panel, int row, int cell) {
            this.id = id;
            this.label = label;
            this.background = background;
            this.surface = surface;
            this.panel = panel;
            this.row = row;
            this.cell = cell;
        }

        /**
         * `DEFAULT` returns the base unchanged. Other themes keep only the base's alpha: base
         * 0x80ffffff under midnight gives 0x800d182e.
         */
        int background(int base) { return this == DEFAULT ? base : alpha(background, base >>> 24); }
        int surface(int base) { return this == DEFAULT ? base : alpha(surface, base >>> 24); }
        int panel(int base) { return this == DEFAULT ? base : alpha(panel, base >>> 24); }
        int row(int base) { return this == DEFAULT ? base : alpha(row, base >>> 24); }
    }

    static final class Highlight {
        final String id;
        final int label, color;

        Highlight(String id, int label, int color) {
            this.id = id;
            this.label = label;
            this.color = color;
        }
    }

    /**
     * Preference keys holding the ids of the chosen theme and highlight.
     */
    static final String THEME_KEY = "backgroundTheme";
    static final String ACCENT_KEY = "highlightColor";

    /**
     * Entry 0 is both the fallback and the "default" id, which `accent` and `highlightFill` treat
     * as "no local highlight".
     */
    static final Highlight[] HIGHLIGHTS = {
        new Highlight("default", R.string.highlight_default, 0xff67e8c5),
        new Highlight("sky", R.string.highlight_sky, 0xff83ceff),
        new Highlight("amber", R.string.highlight_amber, 0xffffd479),
        new Highlight("coral", R.string.highlight_coral, 0xffffaaa2),
        new Highlight("lavender", R.string.highlight_lavender, 0xffc9b5ff),
        new Highlight("white", R.string.highlight_white, 0xffe8eded),
        new Highlight("rose", R.string.highlight_rose, 0xffffb4d2),
        new Highlight("peach", R.string.highlight_peach, 0xffffbf93),
        new Highlight("lime", R.string.highlight_lime, 0xffc8ed96),
        new Highlight("aqua", R.string.highlight_aqua, 0xff88efe7),
        new Highlight("periwinkle", R.string.highlight_periwinkle, 0xffaabaff),
        new Highlight("lemon", R.string.highlight_lemon, 0xfff7f79e)
    };

    /**
     * Declared before `THEMES`, because static fields initialise in textual order. Otherwise
     * `THEMES[0]` would be null.
     */
    static final Theme DEFAULT = new Theme("default", R.string.theme_default,
            0xff10171b, 0xff1f292e, 0xff1b252c, 0xff263139, 0xff1f2627);
    static final Theme[] THEMES = {
        DEFAULT,
        new Theme("midnight", R.string.theme_midnight, 0xff0d182e, 0xff16263d, 0xff122137, 0xff213149, 0xff19293f),
        new Theme("charcoal", R.string.theme_charcoal, 0xff101010, 0xff242424, 0xff1e1e1e, 0xff303030, 0xff242424),
        new Theme("forest", R.string.theme_forest, 0xff0c2119, 0xff163125, 0xff122b21, 0xff20382c, 0xff183024),
        new Theme("plum", R.string.theme_plum, 0xff211427, 0xff33223c, 0xff2b1d32, 0xff3b2943, 0xff33263b),
        new Theme("slate", R.string.theme_slate, 0xff202630, 0xff29323c, 0xff252d37, 0xff303944, 0xff29323c),
        new Theme("black", R.string.theme_black, 0xff000000, 0xff131313, 0xff101010, 0xff252525, 0xff191919),
        new Theme("ocean", R.string.theme_ocean, 0xff0b2028, 0xff17313a, 0xff142c35, 0xff223943, 0xff1a3038),
        new Theme("indigo", R.string.theme_indigo, 0xff18182d, 0xff28283e, 0xff222237, 0xff313147, 0xff27273b),
        new Theme("burgundy", R.string.theme_burgundy, 0xff27141e, 0xff38232d, 0xff301e27, 0xff412d37, 0xff33242d),
        new Theme("espresso", R.string.theme_espresso, 0xff241b16, 0xff342b25, 0xff2e2520, 0xff3d342c, 0xff322a23),
        new Theme("olive", R.string.theme_olive, 0xff1d2112, 0xff2c301e, 0xff252a18, 0xff343924, 0xff292e1e)
    };

    static Highlight highlight(String id) {
        // A null or unknown id matches nothing and falls through to entry 0.
        for (Highlight highlight : HIGHLIGHTS) if (highlight.id.equals(id)) return highlight;
        return HIGHLIGHTS[0];
    }

    static Highlight highlight(SharedPreferences preferences) {
        // `getString` throws ClassCastException when the key holds a non-string value, and that
        // also falls back to entry 0.
        try { return highlight(preferences.getString(ACCENT_KEY, "default")); }
        catch (ClassCastException ignored) { return HIGHLIGHTS[0]; }
    }

    static boolean validHighlight(String id) {
        for (Highlight highlight : HIGHLIGHTS) if (highlight.id.equals(id)) return true;
        return false;
    }

    static int accent(SharedPreferences preferences, JSONObject config) {
        Highlight selected = highlight(preferences);
        // The config supplies the default accent. A local highlight overrides it.
        return !selected.id.equals("default") ? selected.color : defaultAccent(config);
    }

    static int defaultAccent(JSONObject config) {
        // `optString` returns "#67e8c5" when the key is absent. An unparseable colour falls back
        // to the same value through `HIGHLIGHTS[0]`.
        try { return Color.parseColor(config.optString("accent", "#67e8c5")); }
        catch (IllegalArgumentException ignored) { return HIGHLIGHTS[0].color; }
    }

    /** Replaces a fill with the local highlight colour, keeping the fill's alpha. */
    static int highlightFill(MainActivity main, int base) {
        // Identity comparison works because `highlight` always returns an element of the array
        // itself.
        if (highlight(main.prefs) == HIGHLIGHTS[0]) return base;
        // Takes the RGB from `main.accent` and the alpha from `base`: base 0x33000000 gives an
        // accent at alpha 0x33.
        return alpha(main.accent, base >>> 24);
    }

    static void refreshButtons(View view) {
        // Only buttons with a focus listener are touched. The listener is called with the current
        // focus state so it reapplies its colours.
        if ((view instanceof Button || view instanceof ImageButton) && view.getOnFocusChangeListener() != null)
            view.getOnFocusChangeListener().onFocusChange(view, view.hasFocus());
        // Recurses through every descendant, so one call on a root view covers the whole tree.
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            refreshButtons(((ViewGroup) view).getChildAt(i));
    }

    static Theme find(String id) {
        for (Theme theme : THEMES) if (theme.id.equals(id)) return theme;
        return DEFAULT;
    }

    static boolean valid(String id) {
        for (Theme theme : THEMES) if (theme.id.equals(id)) return true;
        return false;
    }

    static Theme read(SharedPreferences preferences) {
        // A wrong-typed stored value gives `DEFAULT` rather than an exception.
        try { return find(preferences.getString(THEME_KEY, DEFAULT.id)); }
        catch (ClassCastException ignored) { return DEFAULT; }
    }

    static int alpha(int color, int alpha) {
        // `alpha` should be 0–255, because higher bits would shift past bit 31. For example,
        // alpha(0xff67e8c5, 0x40) gives 0x4067e8c5.
        return (alpha << 24) | (color & 0x00ffffff);
    }
}
