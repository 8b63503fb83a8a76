/*
 * Builds a drawer page for editing a provider account: username, password, output format, and
 * whether TV channels and VOD are included, plus read-only expiry and connection rows. The
 * constructor snapshots the activity's account, and sameAccount and current compare against that
 * snapshot so dialog callbacks and background results do nothing once the account, profile or
 * drawer page has changed. show renders the page and fetches account details once; apply validates
 * the drafts, queries player_api.php with the proposed credentials off the UI thread, and hands
 * them to the activity only when sign-in is accepted and the format is offered. A request counter
 * lets newer requests, and cancel, invalidate older responses.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.PasswordTransformationMethod;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class XtreamParameters {

    static final String PAGE = "Xtream Codes parameters";

    final SettingsDrawer drawer;
    final MainActivity activity;
    final Runnable returnPage;
    /**
     * Snapshot of the account at construction; these values are the baseline for changed() and the
     * identity check in sameAccount().
     */
    final String host, user, password, playlist, profile;
    final int generation;
    final boolean managedOnly;
    final String managedAddress;
    /**
     * Options as stored when the page opened; changed() compares format, tv and vod against it.
     */
    final XtreamOptions.State original;
    String draftUser;
    /**
     * Empty means keep the current password; it is cleared on cancel and after a successful apply.
     */
    String draftPassword = "";
    String format;
    boolean includeTv, vod;
    /**
     * Always a sanitized object, never null, so render and the label helpers can read it without
     * null checks.
     */
    JSONObject info;
    String feedback = "";
    EditText inputField;
    AlertDialog inputDialog;
    boolean opened, canceled, busy;
    /**
     * Incremented by every fetch, apply and cancel; async callbacks compare their captured id to
     * this and drop superseded results.
     */
    int request;

    XtreamParameters(SettingsDrawer drawer) {
        // Without an explicit return page, going back leads to the drawer's playlist page.
        this(drawer, drawer::playlist);
    }

    XtreamParameters(SettingsDrawer drawer, Runnable returnPage) {
        this.drawer = drawer;
        activity = drawer.activity;
        this.returnPage = returnPage;
        host = activity.host;
        user = activity.username;
        password = activity.password;
        playlist = activity.activePlaylistId;
        profile = activity.profiles.active;
        generation = activity.generation;
        managedOnly = activity.managedOnly();
        managedAddress = activity.config.optString("serverUrl");
        original = XtreamOptions.read(activity);
        draftUser = user;
        format = original.format;
        includeTv = original.tv;
        vod = original.vod;
        // Starts from the cached details so the rows show something before refreshInfo answers;
        // sanitize turns a null cache into an empty object.
        info = sanitizeInfo(activity.xtreamAccountInfo);
    }

    void show() {
        if (canceled) return;
        render();
        // The network refresh runs only on the first show; later renders reuse info.
        if (!opened) {
            opened = true;
            refreshInfo();
        }
    }

    boolean sameAccount() {
        // Every captured value must still match the activity. The server URL is compared only when
        // there is no playlist id, and demo mode, an M3U source or denied app access also count as
        // a different account.
        return !canceled && activity.alive && activity.generation == generation &&
                host.equals(activity.host) && user.equals(activity.username) &&
                password.equals(activity.password) && playlist.equals(activity.activePlaylistId) &&
                profile.equals(activity.profiles.active) && managedOnly == activity.managedOnly() &&
                (!playlist.isEmpty() || managedAddress.equals(activity.config.optString("serverUrl"))) && !activity.demo &&
                !activity.isM3u() && (activity.appAccess == null || activity.appAccess.allowed());
    }

    boolean current() {
        // Also requires the drawer to be open on this page, so a dialog left open after navigating
        // away cannot change anything.
        return sameAccount() && !drawer.closing && drawer.isShowing() && PAGE.equals(drawer.page);
    }

    void cancel() {
        canceled = true;
        // Bumping the counter makes any in-flight fetch or apply fail its id check when it
        // returns.
        request++;
        busy = false;
        draftPassword = "";
        if (inputField != null) {
            inputField.setText("");
            inputField = null;
        }
        if (inputDialog != null) {
            inputDialog.dismiss();
            inputDialog = null;
        }
    }

    boolean changed() {
        // A blank password draft, or one equal to the current password, is not a change. For
        // example, only switching VOD from on to off makes this true.
        return !draftUser.equals(user) || (!draftPassword.isEmpty() && !draftPassword.equals(password)) ||
                !format.equals(original.format) || includeTv != original.tv || vod != original.vod;
    }

    String proposedPassword() { return draftPassword.isEmpty() ? password : draftPassword; }

    XtreamOptions.State options() { return new XtreamOptions.State(format, includeTv, vod); }

    void render() {
        drawer.title(PAGE);
        drawer.parentPage = returnPage;
        drawer.setting("Username", draftUser, () -> edit(false));
        // Only whether the password was changed is shown, never its value.
        drawer.setting("Password", draftPassword.isEmpty() ? "••••••••" : "•••••••• · Changed",
                () -> edit(true));
        drawer.setting("Output format", format.equals("ts") ? "MPEG-TS" : "HLS", this::chooseFormat);
        toggle("Include TV channels", includeTv, value -> {
            includeTv = value;
            feedback = "";
            render();
        });
        toggle("Include VOD", vod, value -> {
            vod = value;
            feedback = "";
            render();
        });
        drawer.action(busy ? "Checking account…" : "Apply changes", this::apply);
        // drawer.action is expected to append its button as the body's last child, so it is
        // fetched immediately after that call.
        Button apply = (Button) drawer.body.getChildAt(drawer.body.getChildCount() - 1);
        apply.setEnabled(!busy && changed());
        apply.setAlpha(apply.isEnabled() ? 1f : .5f);
        if (!feedback.isEmpty()) drawer.note(feedback);
        drawer.section("Provider account");
        readOnly("Expiration date", expiryLabel(info));
        readOnly("Max connections", connectionLabel(info));
        // While a check runs, every button and switch after the body's first child is disabled so
        // nothing can be edited mid-request.
        if (busy) for (int i = 1; i < drawer.body.getChildCount(); i++) {
            View child = drawer.body.getChildAt(i);
            if (child instanceof Button || child instanceof Switch) child.setEnabled(false);
        }
        drawer.focus();
    }

    void readOnly(String label, String value) {
        TextView row = new TextView(activity);
        SpannableString s = new SpannableString(label + "\n" + value);
        // The span runs from just after the newline to the end, shrinking only the value; for "Max
        // connections" (15 characters) it starts at index 16.
        s.setSpan(new RelativeSizeSpan(.83f), label.length() + 1, s.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        row.setText(s);
        row.setContentDescription(label + ", " + value);
        row.setFocusable(true);
        row.setFocusableInTouchMode(true);
        row.setClickable(false);
        row.setLongClickable(false);
        row.setIncludeFontPadding(false);
        drawer.textStyle(row, 18, SettingsDrawer.TEXT);
        row.setLineSpacing(drawer.scale(3), 1);
        row.setPadding(drawer.scale(16), drawer.scale(13), drawer.scale(14), drawer.scale(13));
        row.setMinimumHeight(drawer.scale(58));
        row.setBackground(drawer.tile(drawer.ROW));
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = drawer.scale(6);
        row.setLayoutParams(params);
        drawer.rowKeys.put(row, label);
        row.setOnFocusChangeListener((view, focused) -> {
            row.setBackground(drawer.tile(focused ? drawer.tint : drawer.ROW));
            row.setTextColor(focused ? SettingsDrawer.INK : SettingsDrawer.TEXT);
            if (!focused) return;
            // Records this label as the page's focused row, except while the drawer is restoring
            // focus itself.
            if (!drawer.restoringFocus)
                drawer.focusedRows.put(PAGE, label);
            // Posted so the scroll happens after layout, and only if the row still has focus by
            // then.
            row.post(() -> {
                if (row.hasFocus())
                    row.requestRectangleOnScreen(new Rect(0, 0, row.getWidth(), row.getHeight()), false);
            });
        });
        drawer.body.addView(row);
    }

    interface ToggleChange { void change(boolean value); }

    void toggle(String label, boolean value, ToggleChange change) {
        Switch row = new Switch(activity);
        row.setText(label);
        row.setChecked(value);
        drawer.styleToggle(row);
        row.setOnCheckedChangeListener((view, checked) -> {
            // The change callback runs only when no check is in progress and the page is still
            // current.
            if (!busy && current()) change.change(checked);
        });
        drawer.body.addView(row);
    }

    void edit(boolean secret) {
        if (busy || !current()) return;
        EditText input = new EditText(activity);
        this.inputField = input;
        input.setSingleLine();
        // State saving, frozen text and personalized learning are all turned off, so entered
        // credentials are neither restored nor learned by the keyboard.
        input.setSaveEnabled(false);
        input.setFreezesText(false);
        input.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        input.setInputType(secret ? InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_PASSWORD :
                InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setContentDescription(secret ? "New provider password" : "Provider username");
        if (secret) {
            input.setTransformationMethod(PasswordTransformationMethod.getInstance());
            input.setHint("Leave blank to keep current password");
        } else {
            input.setText(draftUser);
            input.setSelection(input.length());
        }
        LinearLayout content = activity.column();
        content.setPadding(activity.dp(24), activity.dp(8), activity.dp(24), activity.dp(8));
        content.addView(input);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(secret ? "Password" : "Username")
                .setView(content)
                .setNegativeButton("Cancel", (candidate, id) -> input.setText(""))
                .setPositiveButton("Done", null)
                .create();
        inputDialog = dialog;
        // FLAG_SECURE blocks screenshots and screen recording of the password dialog.
        if (secret) dialog.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SECURE);
        // The Done listener is installed after the dialog is shown, replacing the builder's
        // auto-dismiss, so a validation error can keep the dialog open.
        dialog.setOnShowListener(candidate -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(ignored -> {
                    if (!current()) {
                        dialog.dismiss();
                        return;
                    }
                    String entered = input.getText().toString();
                    // Usernames are trimmed; passwords are kept exactly as typed.
                    if (!secret) entered = entered.trim();
                    // An empty password is allowed and resets the draft to "keep current"; an
                    // empty username is rejected.
                    if (entered.length() > 512 || (!secret && entered.isEmpty())) {
                        input.setError(secret ? "Use no more than 512 characters" :
                                "Enter a username of up to 512 characters");
                        return;
                    }
                    if (secret) draftPassword = entered;
                    else draftUser = entered;
                    feedback = "";
                    input.setText("");
                    dialog.dismiss();
                    render();
                }));
        // Fields are cleared only if they still point at this dialog, since a newer dialog may
        // already have replaced them.
        dialog.setOnDismissListener(ignored -> {
            input.setText("");
            if (inputField == input) inputField = null;
            if (inputDialog == dialog) inputDialog = null;
        });
        dialog.show();
    }

    void chooseFormat() {
        if (busy || !current()) return;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Output format")
                .setSingleChoiceItems(new String[] {"MPEG-TS", "HLS"},
                        format.equals("ts") ? 0 : 1, (candidate, index) -> {
                            if (!current()) return;
                            // Choice 0 is MPEG-TS ("ts") and choice 1 is HLS ("m3u8"), matching
                            // the order of the item array.
                            format = index == 0 ? "ts" : "m3u8";
                            feedback = "";
                            candidate.dismiss();
                            render();
                        })
                .setNegativeButton("Cancel", null)
                .create();
        inputDialog = dialog;
        dialog.setOnDismissListener(ignored -> {
            if (inputDialog == dialog) inputDialog = null;
        });
        dialog.show();
    }

    void refreshInfo() {
        if (!current()) return;
        // Captured so a response arriving after a newer request, or after cancel, can be
        // recognised and dropped.
        final int id = ++request;
        activity.async(() -> {
            try {
                // Uses the saved credentials, not the drafts, so the details shown belong to the
                // active account.
                JSONObject root = new JSONObject(activity.get(address(host, user, password)));
                JSONObject snapshot = sanitizeInfo(root.optJSONObject("user_info"));
                activity.ui(() -> {
                    // A rejected, inactive or expired response leaves info unchanged; network and
                    // parse failures are ignored silently.
                    if (id != request || !current() || !accepted(root, System.currentTimeMillis())) return;
                    info = snapshot;
                    // Cached on the activity so the next page opened starts from these details.
                    activity.xtreamAccountInfo = snapshot;
                    render();
                });
            } catch (Exception ignored) {
            }
        });
    }

    void apply() {
        if (busy || !current() || !changed()) return;
        // At least one library must stay enabled before any request is made.
        if (!includeTv && !vod) {
            feedback = "Include TV channels or VOD to keep a library available.";
            render();
            return;
        }
        if (draftUser.isEmpty() || draftUser.length() > 512 ||
                proposedPassword().isEmpty() || proposedPassword().length() > 512) {
            feedback = "Enter a username and password.";
            render();
            return;
        }
        // Values are captured before the request so edits made while it runs cannot alter what
        // gets applied.
        String nextUser = draftUser, nextPassword = proposedPassword();
        XtreamOptions.State nextOptions = options();
        final int id = ++request;
        busy = true;
        feedback = "";
        render();
        activity.async(() -> {
            try {
                JSONObject root = new JSONObject(activity.get(address(host, nextUser, nextPassword)));
                JSONObject nextInfo = sanitizeInfo(root.optJSONObject("user_info"));
                // Both checks are computed on the background thread from the response; the UI
                // callback only reads the results.
                boolean auth = accepted(root, System.currentTimeMillis());
                // The output format is checked only when TV channels are included.
                boolean formatSupported = !nextOptions.tv || supports(nextInfo, nextOptions.format);
                activity.ui(() -> {
                    if (id != request || !current()) return;
                    busy = false;
                    if (!auth) {
                        feedback = "Sign-in failed. Check your account details or subscription. " +
                                "Your current account is unchanged.";
                        render();
                        return;
                    }
                    if (!formatSupported) {
                        // The provider's details are shown even though nothing is applied, so the
                        // user can see which formats are offered.
                        info = nextInfo;
                        feedback = "Your provider does not offer this output format. Choose another format.";
                        render();
                        return;
                    }
                    try {
                        // On success the password draft is cleared and the drawer closes; if
                        // saving throws, the current session stays and the page reports the
                        // failure.
                        activity.applyXtreamAccount(nextUser, nextPassword, nextOptions, nextInfo);
                        draftPassword = "";
                        drawer.dismiss();
                        Toast.makeText(activity, "Xtream Codes changes applied", Toast.LENGTH_SHORT).show();
                    } catch (Exception ignored) {
                        feedback = "Changes could not be saved securely. Your current session is still active. Try again.";
                        render();
                    }
                });
            } catch (Exception ignored) {
                // Reached when the request or JSON parsing fails; the page leaves the busy state
                // and reports the connection error.
                activity.ui(() -> {
                    if (id != request || !current()) return;
                    busy = false;
                    feedback = "Could not connect to your provider. Your current account is unchanged. Try again.";
                    render();
                });
            }
        });
    }

    static String address(String host, String user, String password)
            throws UnsupportedEncodingException {
        // URLEncoder writes spaces as "+", which is replaced with "%20", so "a b" becomes "a%20b";
        // a literal plus is already encoded as "%2B" and is unaffected.
        return host + "/player_api.php?username=" +
                URLEncoder.encode(user, "UTF-8").replace("+", "%20") +
                "&password=" + URLEncoder.encode(password, "UTF-8").replace("+", "%20");
    }

    // Authenticated, active, and not past a positive expiry timestamp (in seconds).
    static boolean accepted(JSONObject root, long nowMillis) {
        JSONObject user = root.optJSONObject("user_info");
        // auth must be exactly 1, and a missing status is treated as Active.
        if (user == null || user.optInt("auth") != 1 ||
                !"Active".equalsIgnoreCase(user.optString("status", "Active"))) return false;
        try {
            // A missing, blank or non-numeric expiry is accepted. For example, exp_date 1000 with
            // nowMillis 2000000 compares against 2000 seconds and is rejected.
            long expiration = Long.parseLong(user.optString("exp_date", ""));
            return expiration <= 0 || expiration > nowMillis / 1000;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    // Keeps only the validated account fields that are shown or used for format checks.
    static JSONObject sanitize(JSONObject source) {
        JSONObject safe = new JSONObject();
        if (source == null) return safe;
        try {
            if (source.has("exp_date")) {
                // An explicit JSON null is kept so expiryLabel shows "No expiry supplied"; a
                // non-numeric value or one longer than 12 digits is dropped and shows "Not
                // provided".
                if (source.isNull("exp_date")) safe.put("exp_date", JSONObject.NULL);
                else {
                    String value = source.optString("exp_date", "");
                    if (value.matches("[0-9]{1,12}")) safe.put("exp_date", value);
                }
            }
            if (source.has("max_connections")) {
                String value = source.optString("max_connections", "");
                // At most nine digits, so the value always fits an int.
                if (value.matches("[0-9]{1,9}"))
                    safe.put("max_connections", Integer.parseInt(value));
            }
            JSONArray formats = source.optJSONArray("allowed_output_formats");
            if (formats != null && formats.length() > 0) {
                JSONArray clean = new JSONArray();
                Set<String> seen = new HashSet<>();
                for (int i = 0; i < formats.length(); i++) {
                    // Formats are lower-cased, restricted to "ts" and "m3u8", and de-duplicated;
                    // ["TS", "ts", "mp4"] becomes ["ts"]. A non-empty list with no valid entries
                    // is stored as an empty array, which makes supports() return false for every
                    // format.
                    String value = formats.optString(i).toLowerCase(Locale.ROOT);
                    if ((value.equals("ts") || value.equals("m3u8")) && seen.add(value))
                        clean.put(value);
                }
                safe.put("allowed_output_formats", clean);
            }
        } catch (JSONException ignored) {
        }
        return safe;
    }

    static JSONObject sanitizeInfo(JSONObject source) {
        return sanitize(source);
    }

    static boolean supports(JSONObject info, String format) {
        JSONArray formats = info.optJSONArray("allowed_output_formats");
        // A missing list means the provider places no restriction, so every format passes.
        if (formats == null) return true;
        for (int i = 0; i < formats.length(); i++)
            if (format.equals(formats.optString(i))) return true;
        return false;
    }

    static String expiryLabel(JSONObject info) {
        if (!info.has("exp_date")) return "Not provided";
        if (info.isNull("exp_date")) return "No expiry supplied";
        try {
            // The value is in seconds and converted to milliseconds; overflow from multiplyExact
            // or a parse error falls through to "Not provided".
            long seconds = Long.parseLong(info.getString("exp_date"));
            if (seconds <= 0) return "No expiry supplied";
            return DateFormat.getDateInstance(DateFormat.MEDIUM)
                    .format(new Date(Math.multiplyExact(seconds, 1000L)));
        } catch (Exception ignored) {
            return "Not provided";
        }
    }

    static String connectionLabel(JSONObject info) {
        if (!info.has("max_connections")) return "Not provided";
        // A missing or non-integer value becomes -1; that and 0 both show "No limit supplied".
        int value = info.optInt("max_connections", -1);
        if (value > 0) return Integer.toString(value);
        return "No limit supplied";
    }
}
