/*
 * Lets the user hand the current live channel or VOD item to an installed VLC or MX Player app.
 * choose checks the item against the current account and profile, builds an http(s) link, lists
 * the matching player activities with installed, and shows a dialog with one button per player.
 * Pressing a button calls launch, which repeats every check, confirms that the chosen component
 * still resolves, starts it, and only then stops or pauses playback inside the app. scope is
 * captured when the dialog opens and compared again later, so a change of account or profile in
 * between cancels the hand-off.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class ExternalPlayback {
    /**
     * Package names in the order they are searched and listed; each index matches the same index
     * in LABELS.
     */
    static final String[] PACKAGES = {
        "org.videolan.vlc",
        "com.mxtech.videoplayer.ad",
        "com.mxtech.videoplayer.pro"
    };
    /**
     * Display names for PACKAGES, looked up by the same index, so both arrays must keep equal
     * length and order.
     */
    static final String[] LABELS = {"VLC", "MX Player", "MX Player Pro"};

    /**
     * One player activity that can be launched, with the name shown on its dialog button and the
     * exact component to start.
     */
    static final class Target {
        final String label;
        final ComponentName component;

        Target(String label, ComponentName component) {
            this.label = label;
            this.component = component;
        }
    }

    private ExternalPlayback() {
    }

    /**
     * Joins the provider cache scope and the active profile. Any change to either makes a saved
     * value differ from the current one, and available rejects it.
     */
    static String scope(MainActivity activity) {
        return activity.providerCache.scope() + "|" + activity.profiles.active;
    }

    /**
     * Returns null for recordings, for any scheme other than http or https, and for a missing or
     * empty host, so only network links reach another app.
     */
    static Uri uri(MainActivity activity, JSONObject item, boolean vod) {
        if (item == null || item.optBoolean("_recording")) return null;
        Uri uri = Uri.parse(VodActions.address(activity, item, vod));
        String scheme = uri.getScheme();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
            && uri.getHost() != null && !uri.getHost().isEmpty() ? uri : null;
    }

    static String mime(Uri uri) {
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
        if (path.endsWith(".m3u8")) return "application/x-mpegURL";
        if (path.endsWith(".mpd")) return "application/dash+xml";
        if (path.endsWith(".ts")) return "video/mp2t";
        return "video/*";
    }

    static Intent request(Uri uri) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime(uri));
    }

    // Keeps the first usable, exported activity of each known player package.
    static List<Target> installed(MainActivity activity, Uri uri) {
        List<Target> targets = new ArrayList<>();
        PackageManager packages = activity.getPackageManager();
        // One query per known package, limited to that package, so the results list players in
        // PACKAGES order with at most one entry each.
        for (int i = 0; i < PACKAGES.length; i++) {
            for (ResolveInfo resolved : packages.queryIntentActivities(
                request(uri).setPackage(PACKAGES[i]), PackageManager.MATCH_DEFAULT_ONLY)) {
                ActivityInfo viewer = resolved.activityInfo;
                // Skips results from another package, unnamed activities, non-exported or disabled
                // activities or apps, and activities whose required permission this app does not
                // hold.
                if (viewer == null || !PACKAGES[i].equals(viewer.packageName) || viewer.name == null
                    || !viewer.exported || !viewer.enabled || (viewer.applicationInfo != null
                    && !viewer.applicationInfo.enabled)
                    || (viewer.permission != null && packages.checkPermission(
                    viewer.permission, activity.getPackageName()) != PackageManager.PERMISSION_GRANTED)) continue;
                targets.add(new Target(LABELS[i], new ComponentName(viewer.packageName, viewer.name)));
                // Stops after the first accepted activity, so a package that offers several
                // viewers still gets only one button.
                break;
            }
        }
        return targets;
    }

    /**
     * expected must not be null. For live items the kind is always "live" and hidden channels are
     * refused. For VOD the kind comes from the item and hidden status is not checked. The
     * playlistEnabled preference counts as on when it is unset.
     */
    static boolean available(MainActivity activity, JSONObject item, boolean vod, String expected) {
        return !activity.isFinishing() && !activity.isDestroyed() && expected.equals(scope(activity))
            && activity.prefs.getBoolean("playlistEnabled", true)
            && XtreamOptions.includes(activity, vod ? activity.kind(item) : "live")
            && activity.allowed(vod ? activity.kind(item) : "live", item)
            && (vod || !activity.channelControls.hidden(item));
    }

    static void choose(MainActivity activity, JSONObject source, boolean vod) {
        if (source == null) return;
        JSONObject item;
        try {
            // Copies the item through its JSON text, so adding _kind does not change the caller's
            // object. A copy that fails to parse aborts without any message.
            item = new JSONObject(source.toString()).put("_kind", vod ? activity.kind(source) : "live");
        } catch (JSONException e) {
            return;
        }
        String expected = scope(activity);
        if (!available(activity, item, vod, expected)) {
            unavailable(activity);
            return;
        }
        // When app access is locked, the request is retried after access is granted, but only if
        // the scope has not changed in the meantime.
        if (activity.appAccess != null && !activity.appAccess.allowed()) {
            activity.appAccess.ensure(() -> {
                if (expected.equals(scope(activity))) choose(activity, item, vod);
            });
            return;
        }
        Uri uri = uri(activity, item, vod);
        if (uri == null) {
            VodActions.message(activity, "External player",
                "This item can only be played inside Sidekick.");
            return;
        }
        List<Target> targets = installed(activity, uri);
        if (targets.isEmpty()) {
            VodActions.message(activity, "No external player found",
                "Install VLC or MX Player on this device, then try again. You can continue watching inside Sidekick.");
            return;
        }
        // Child 0 of box is the warning text and children 1 onward are the player buttons. The
        // resize and focus code below depends on that order.
        LinearLayout box = activity.column();
        box.setPadding(activity.dp(22), activity.dp(12), activity.dp(22), activity.dp(12));
        TextView warning = PlayerDesign.label(activity,
            "Choose a player for this video. Your provider username and password may be included in the video link sent to that app. Watch progress may not return to Sidekick.",
            15, PlayerDesign.MUTED);
        warning.setPadding(0, 0, 0, activity.dp(12));
        box.addView(warning);
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle("Open in external player").setView(box)
            .setNegativeButton("Cancel", null).create();
        for (Target target : targets) {
            Button option = PlayerDesign.action(activity, target.label, () -> {
                dialog.dismiss();
                launch(activity, item, vod, expected, target, false);
            });
            option.setFocusableInTouchMode(true);
            option.setPadding(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(4));
            option.setMaxLines(2);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            p.gravity = Gravity.CENTER_HORIZONTAL;
            p.bottomMargin = activity.dp(8);
            box.addView(option, p);
        }
        // Sizes every player button to match the dialog's Cancel button.
        dialog.setOnShowListener(shown -> {
            Button cancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            Runnable align = () -> {
                int width = cancel.getWidth();
                int height = cancel.getHeight();
                if (width <= 0 || height <= 0) return;
                // Starts at 1 to skip the warning text. The check before it avoids calling
                // setLayoutParams again when sizes already match, which would trigger another
                // layout pass.
                for (int i = 1; i < box.getChildCount(); i++) {
                    View option = box.getChildAt(i);
                    LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) option.getLayoutParams();
                    if (p.width == width && p.height == height) continue;
                    p.width = width;
                    p.height = height;
                    option.setLayoutParams(p);
                }
            };
            cancel.addOnLayoutChangeListener((view, left, top, right, bottom,
                                              oldLeft, oldTop, oldRight, oldBottom) -> align.run());
            // Runs once after the first layout, because the Cancel button's size is zero until it
            // has been measured.
            cancel.post(align);
            // Child 1 always exists, because choose returned earlier when no targets were found.
            box.getChildAt(1).requestFocus();
        });
        dialog.show();
    }

    /**
     * controlPasswordVerified is true only when the channel lock's gate calls back. The retry
     * after app access passes false, so a locked channel is asked for its password again.
     */
    static void launch(MainActivity activity, JSONObject item, boolean vod, String expected,
                       Target target, boolean controlPasswordVerified) {
        // Everything is checked again, because the account, profile, or item may have changed
        // while the dialog was open.
        if (!available(activity, item, vod, expected)) {
            unavailable(activity);
            return;
        }
        if (activity.appAccess != null && !activity.appAccess.allowed()) {
            activity.appAccess.ensure(() -> launch(activity, item, vod, expected, target, false));
            return;
        }
        if (!vod && activity.channelControls.locked(item) && !controlPasswordVerified) {
            activity.channelControls.gate(() -> launch(activity, item, false, expected, target, true));
            return;
        }
        Uri uri = uri(activity, item, vod);
        if (uri == null) {
            unavailable(activity);
            return;
        }
        boolean allowed = false;
        // Resolves the players again and requires the same component, so an uninstalled or
        // disabled player is refused before the intent is sent.
        for (Target current : installed(activity, uri)) if (current.component.equals(target.component)) {
            allowed = true;
            break;
        }
        if (!allowed) {
            VodActions.message(activity, "Player unavailable",
                "The selected player is no longer available. Choose an installed VLC or MX Player and try again.");
            return;
        }
        // An explicit component plus package makes sure no other app can receive the link.
        // optString gives an empty title when the item has no name.
        Intent launch = request(uri).setComponent(target.component)
            .setPackage(target.component.getPackageName())
            .putExtra("title", item.optString("name"));
        try {
            activity.startActivity(launch);
        } catch (ActivityNotFoundException | SecurityException e) {
            VodActions.message(activity, "Unable to open player",
                "The selected player could not open this video. You can keep watching inside Sidekick.");
            return;
        }
        // Runs only after startActivity succeeds, so if the launch fails, playback inside the app
        // keeps going undisturbed.
        if (activity.playing) activity.stopPlayback();
        if (activity.guide != null && !activity.guide.disposed) activity.guide.suspend();
        if (activity.library != null) {
            activity.library.cancelNextEpisode();
            activity.library.savePosition();
        }
    }

    static void unavailable(MainActivity activity) {
        VodActions.message(activity, "Item unavailable",
            "This item is no longer available for the current account or profile. Return to the library and choose it again.");
    }
}
