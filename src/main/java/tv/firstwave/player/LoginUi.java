/*
 * Builds the player's sign-in screens by resetting the activity root and filling it with a
 * two-pane layout: a headline column on the left and controls on the right. accessBody builds the
 * shared split for the standalone screen, and build lays out its own richer split around a
 * username and password form. Everything is shared through fields on MainActivity. The form stores
 * its inputs, the remember checkbox, the sign-in button and the status label there, while
 * standalone clears the form fields and replaces the status label. Explicit focus IDs and
 * editor-action listeners make the form usable with a D-pad and an on-screen keyboard.
 */
package tv.firstwave.player;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class LoginUi {
  /**
   * Calls app.base() before touching app.root, then splits root into a headline column (weight 1)
   * and a scrolling control column (weight 1.1), which gets slightly more width. It returns the
   * inner column so callers can append their own controls.
   */
  static LinearLayout accessBody(MainActivity app, String title, String intro) {
    app.base();
    app.root.setPadding(app.dp(32), app.dp(22), app.dp(32), app.dp(22));
    app.root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF162E32, 0xFF0C191F, 0xFF080E13}));
    LinearLayout split = new LinearLayout(app);
    split.setGravity(Gravity.CENTER_VERTICAL);
    // A height of 0 with weight 1 makes the split take root's remaining height, so any view added
    // to root afterwards sits below it.
    app.root.addView(split, new LinearLayout.LayoutParams(-1, 0, 1));
    LinearLayout left = app.column();
    left.setPadding(0, 0, app.dp(24), 0);
    split.addView(left, new LinearLayout.LayoutParams(0, -2, 1));
    left.addView(app.text("SIDEKICK PLAYER", 13, app.accent));
    left.addView(app.text(title, 29, 0xFFFFFFFF));
    left.addView(app.text(intro, 16, app.muted));
    ScrollView scroll = new ScrollView(app);
    split.addView(scroll, new LinearLayout.LayoutParams(0, -1, 1.1f));
    // Fill-viewport stretches the right column to the scroll height, so its centre gravity can
    // centre a short list of buttons vertically.
    scroll.setFillViewport(true);
    LinearLayout right = app.column();
    right.setGravity(Gravity.CENTER_VERTICAL);
    right.setPadding(app.dp(4), 0, app.dp(4), 0);
    scroll.addView(right);
    return right;
  }

  /**
   * This screen has no login form, so the activity's references to form widgets are cleared, and
   * app.status is replaced with a new empty label.
   */
  static void standalone(MainActivity app) {
    app.user = null;
    app.pass = null;
    app.remember = null;
    app.signInButton = null;
    LinearLayout right = accessBody(app, "Bring your TV together.",
      "Your Sidekick activation covers the player. Connect your own streaming account or playlist.");
    // Adding a provider goes through appAccess.ensure before playlistManager.add runs, while saved
    // playlists open directly.
    Button add = app.button("Add your provider", () -> app.appAccess.ensure(() -> app.playlistManager.add()));
    right.addView(add);
    right.addView(app.button("Saved playlists", () -> app.playlistManager.chooseSaved()));
    right.addView(app.button("App access", () -> {
      // The drawer is shown first and then handed to appAccess.settings to fill.
      SettingsDrawer drawer = new SettingsDrawer(app);
      drawer.show();
      app.appAccess.settings(drawer);
    }));
    app.status = app.text("", 14, app.muted);
    right.addView(app.status);
    // Making the button focusable in touch mode lets requestFocus succeed even in touch mode, so
    // D-pad users start on the first action.
    add.setFocusableInTouchMode(true);
    add.requestFocus();
  }

  static void build(MainActivity app) {
    app.base();
    app.root.setPadding(app.dp(46), app.dp(22), app.dp(46), app.dp(16));
    app.root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF162E32, 0xFF0C191F, 0xFF080E13}));

    LinearLayout split = new LinearLayout(app);
    split.setGravity(Gravity.CENTER_VERTICAL);
    app.root.addView(split, new LinearLayout.LayoutParams(-1, 0, 1));

    LinearLayout left = app.column();
    left.setPadding(0, app.dp(12), app.dp(38), app.dp(16));
    split.addView(left, new LinearLayout.LayoutParams(0, -2, 1.1f));

    app.loginLogo = new ImageView(app);
    app.loginLogo.setScaleType(ImageView.ScaleType.FIT_START);
    app.loginLogo.setAdjustViewBounds(true);
    left.addView(app.loginLogo, new LinearLayout.LayoutParams(app.dp(210), app.dp(52)));
    // The logo and app name come from config, with the name falling back to "Sidekick Player" when
    // config has none.
    app.setImage(app.loginLogo, app.config.optString("wideLogo"));
    TextView appName = PlayerDesign.title(app, app.config.optString("name", "Sidekick Player"), 24);
    appName.setPadding(0, app.dp(8), 0, app.dp(22));
    left.addView(appName);
    TextView welcomeLabel = PlayerDesign.label(app, "MAKE YOURSELF AT HOME", 11,
      app.accent);
    welcomeLabel.setLetterSpacing(.16f);
    left.addView(welcomeLabel);
    TextView pitch = PlayerDesign.title(app,
      "Your next great\nwatch starts here.", 35);
    pitch.setLineSpacing(app.dp(2), 1);
    pitch.setPadding(0, app.dp(12), 0, app.dp(16));
    left.addView(pitch);
    TextView tagline = PlayerDesign.label(app,
      "Live moments. Movie nights.\nOne more episode.", 17, PlayerDesign.MUTED);
    tagline.setLineSpacing(app.dp(6), 1);
    left.addView(tagline);
    TextView sections = PlayerDesign.label(app,
      "LIVE TV     /     MOVIES     /     SERIES", 11, app.accent);
    sections.setPadding(0, app.dp(28), 0, 0);
    left.addView(sections);

    ScrollView formScroll = new ScrollView(app);
    // Wrap-content height without fill-viewport keeps the form card sized to its content, so the
    // split's centre gravity centres it. Turning off padding clipping lets the card draw into the
    // scroll padding.
    formScroll.setFillViewport(false);
    formScroll.setClipToPadding(false);
    formScroll.setPadding(app.dp(4), app.dp(6), app.dp(4), app.dp(6));
    split.addView(formScroll, new LinearLayout.LayoutParams(0, -2, 1));
    LinearLayout form = app.column();
    form.setPadding(app.dp(24), app.dp(20), app.dp(24), app.dp(18));
    form.setBackground(PlayerDesign.surface(0xF015242B, 0xFF2B4449));
    formScroll.addView(form);
    form.addView(PlayerDesign.title(app, "Welcome to your screen", 23));
    TextView guidance = PlayerDesign.label(app, "Sign in with your service username and password.", 13,
      PlayerDesign.MUTED);
    guidance.setPadding(0, app.dp(6), 0, app.dp(14));
    form.addView(guidance);
    app.user = field(app, form, "Username", false);
    app.pass = field(app, form, "Password", true);
    // Disabling state saving keeps the typed password out of saved instance state, so it is not
    // restored when the activity is recreated.
    app.pass.setSaveEnabled(false);
    app.user.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    app.pass.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    // Only the Next action is handled here: it moves focus to the password field, and returning
    // true consumes it.
    app.user.setOnEditorActionListener((view, action, event) -> {
      if (action == EditorInfo.IME_ACTION_NEXT) { app.pass.requestFocus(); return true; }
      return false;
    });
    LinearLayout optionRow = new LinearLayout(app);
    optionRow.setGravity(Gravity.CENTER_VERTICAL);
    form.addView(optionRow);
    app.remember = new CheckBox(app);
    app.remember.setId(View.generateViewId());
    app.remember.setText(R.string.ui_remember_me);
    app.remember.setTextSize(12);
    app.remember.setTextColor(PlayerDesign.WHITE);
    app.remember.setButtonTintList(ColorStateList.valueOf(app.accent));
    optionRow.addView(app.remember, new LinearLayout.LayoutParams(0, app.dp(40), 1));
    CheckBox showPassword = new CheckBox(app);
    showPassword.setId(View.generateViewId());
    showPassword.setText(R.string.ui_show_password);
    showPassword.setTextSize(12);
    showPassword.setTextColor(PlayerDesign.MUTED);
    showPassword.setButtonTintList(ColorStateList.valueOf(app.accent));
    showPassword.setContentDescription("Show password on this screen");
    optionRow.addView(showPassword, new LinearLayout.LayoutParams(-2, app.dp(40)));
    showPassword.setOnCheckedChangeListener((view, checked) -> {
      app.pass.setTransformationMethod(checked ? null : PasswordTransformationMethod.getInstance());
      // Swapping the transformation can move the cursor, so it is put back at the end of the text.
      app.pass.setSelection(app.pass.length());
    });
    app.signInButton = PlayerDesign.action(app, "Sign in  →", app::signIn);
    app.signInButton.setId(View.generateViewId());
    app.signInButton.setTextColor(PlayerDesign.INK);
    app.signInButton.setBackground(PlayerDesign.surface(app.accent, 0));
    // Focus swaps the accent fill with no border for a white fill and white border, giving a
    // visible focus cue on TV.
    app.signInButton.setOnFocusChangeListener((view, focused) ->
      app.signInButton.setBackground(PlayerDesign.surface(focused ? PlayerDesign.WHITE : app.accent,
        focused ? PlayerDesign.WHITE : 0)));
    form.addView(app.signInButton, new LinearLayout.LayoutParams(-1, app.dp(46)));
    // These links depend on the generated IDs set above. Down from the password goes to remember,
    // left and right move between the two checkboxes, and down from either checkbox goes to sign
    // in.
    app.pass.setNextFocusDownId(app.remember.getId());
    app.remember.setNextFocusRightId(showPassword.getId());
    showPassword.setNextFocusLeftId(app.remember.getId());
    app.remember.setNextFocusDownId(app.signInButton.getId());
    showPassword.setNextFocusDownId(app.signInButton.getId());
    // On Next or Done the keyboard is hidden and the password field loses focus. Focus on remember
    // is posted so it is requested after this event finishes, and returning true stops the default
    // focus move.
    app.pass.setOnEditorActionListener((view, action, event) -> {
      if (action != EditorInfo.IME_ACTION_NEXT && action != EditorInfo.IME_ACTION_DONE) return false;
      ((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE))
        .hideSoftInputFromWindow(app.pass.getWindowToken(), 0);
      app.pass.clearFocus();
      app.remember.post(() -> {
        app.remember.setFocusableInTouchMode(true);
        app.remember.requestFocus();
      });
      return true;
    });
    // When managedOnly is true, the provider, saved-playlist and demo buttons are left off the
    // form.
    if (!app.managedOnly()) {
      form.addView(app.button("Add your own provider", () ->
        app.channelControls.gate(() -> {
          // Inside the channelControls gate, app access is ensured first only when appAccess
          // exists and is not yet allowed; otherwise the provider is added directly.
          if (app.appAccess != null && !app.appAccess.allowed()) app.appAccess.ensure(app.playlistManager::add);
          else app.playlistManager.add();
        })));
      form.addView(app.button("Saved playlists", () -> app.channelControls.gate(app.playlistManager::chooseSaved)));
      // The demo button appears only without appAccess or when access is not required. It enters
      // demo mode with empty credentials on the TV section, building the shell before loading the
      // section.
      if (app.appAccess == null || !app.appAccess.required()) form.addView(app.button("Explore demo", () -> {
        app.demo = true;
        app.username = "";
        app.password = "";
        app.section = "TV";
        app.shell();
        app.loadSection();
      }));
    }
    TextView help = PlayerDesign.label(app, "Need your login details? Contact your service provider.",
      11, PlayerDesign.MUTED);
    help.setPadding(0, app.dp(12), 0, 0);
    form.addView(help);
    app.status = PlayerDesign.label(app, "Connecting to your service…", 12, PlayerDesign.MUTED);
    app.status.setPadding(0, app.dp(6), 0, 0);
    app.status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    // The status label goes on root rather than the form, so it spans the full width below the
    // split row. The polite live region announces its text changes.
    app.root.addView(app.status);
    // With a login background, a frame holding a centre-cropped image becomes the content view.
    // Root is then added on top with a translucent dark colour so the image shows through.
    if (!app.config.optString("loginBackground").isEmpty()) {
      FrameLayout layers = new FrameLayout(app);
      ImageView background = new ImageView(app);
      background.setScaleType(ImageView.ScaleType.CENTER_CROP);
      layers.addView(background, new FrameLayout.LayoutParams(-1, -1));
      app.setImage(background, app.config.optString("loginBackground"));
      app.root.setBackgroundColor(0xDE080E13);
      app.setContentView(layers);
      layers.addView(app.root, new FrameLayout.LayoutParams(-1, -1));
    }
    app.user.requestFocus();
  }

  /**
   * Adds a heading and a 43dp single-line input to parent, links the heading as the input's
   * accessibility label, and returns the input.
   */
  static EditText field(MainActivity app, LinearLayout parent, String label, boolean password) {
    TextView heading = PlayerDesign.label(app, label, 12, PlayerDesign.MUTED);
    heading.setPadding(0, app.dp(4), 0, app.dp(5));
    parent.addView(heading);
    EditText input = new EditText(app);
    input.setId(View.generateViewId());
    heading.setLabelFor(input.getId());
    input.setSingleLine();
    input.setTextSize(16);
    input.setTextColor(PlayerDesign.WHITE);
    input.setHintTextColor(0xFF7E9697);
    input.setHint(password ? "Enter your password" : "Enter your username");
    input.setPadding(app.dp(13), 0, app.dp(13), 0);
    input.setInputType(password
      ? InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT
      : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
    // The typeface is set after the input type because a password input type switches the field to
    // monospace. This keeps both fields in the same face.
    input.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    input.setBackground(PlayerDesign.surface(0xFF0C171D, 0xFF31464C));
    // The border turns to the accent colour while the field has focus.
    input.setOnFocusChangeListener((view, focused) -> input.setBackground(
      PlayerDesign.surface(0xFF0C171D, focused ? app.accent : 0xFF31464C)));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, app.dp(43));
    params.bottomMargin = app.dp(5);
    parent.addView(input, params);
    return input;
  }
}
