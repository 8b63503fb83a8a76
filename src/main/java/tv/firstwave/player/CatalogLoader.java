/*
 * Supplies each catalog section (live channels, movies, series) as a pair of JSON arrays,
 * categories then items, from the activity's in-memory map, the provider's disk cache, or two
 * concurrent API downloads. Every request becomes a Load stamped with the current epoch and
 * account scope; background work hands its result back through activity.ui, where it is applied
 * only while that Load is still current, so a cancel, reset or account switch silently drops late
 * results. Bookkeeping maps are changed only on the calling side and inside ui callbacks, while
 * background tasks read just the volatile flags through valid(). Kept catalogs are weighed by
 * estimated size in an access-ordered map and evicted down to a heap-derived budget, and other
 * sections can be preloaded one at a time when memory is constrained.
 */
package tv.firstwave.player;

import android.content.ComponentCallbacks2;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CatalogLoader {
    /**
     * Order sets the warm queue order; load maps "Movies" to vod, "Shows" to series and any other
     * name to live.
     */
    static final String[] SECTIONS = {"TV", "Movies", "Shows"};

    /**
     * One request for one section; epoch and scope are captured at creation so valid() rejects it
     * after cancelPendingKeepCache bumps the epoch or the account changes, and canceled is
     * volatile because background tasks poll it.
     */
    static final class Load {
        final String section, scope, categoriesUrl, itemsUrl;
        final int epoch;
        final boolean updateOnStart, force;
        CatalogLoader.Callback callback;
        volatile boolean canceled;

        Load(String section, String scope, int epoch, boolean update, boolean force,
             String categories, String items, CatalogLoader.Callback callback) {
            this.section = section;
            this.scope = scope;
            this.epoch = epoch;
            updateOnStart = update;
            this.force = force;
            categoriesUrl = categories;
            itemsUrl = items;
            this.callback = callback;
        }
    }

    /**
     * ready can fire twice for one load: first with the in-memory copy, then again with downloaded
     * data.
     */
    interface Callback {
        void ready(JSONArray[] data);
        void failed();
    }

    /**
     * Estimated byte size stored beside the arrays it was computed for, so trim can sum sizes
     * without re-walking JSON.
     */
    static final class Weight {
        final JSONArray[] data;
        final long bytes;
        Weight(JSONArray[] data, long bytes) { this.data = data; this.bytes = bytes; }
    }

    final MainActivity activity;
    final Executor disk;
    final Executor network;
    final boolean ownsExecutors;
    /**
     * In-flight load per section; an entry leaves through finished, cancellation or trimming.
     */
    final Map<String, CatalogLoader.Load> loads = new HashMap<>();
    /**
     * Most recent load per section, kept after it finishes so a replacement or reset can still
     * flag it canceled.
     */
    final Map<String, CatalogLoader.Load> latest = new HashMap<>();
    /**
     * Sections whose refresh-on-start decision has already been made since the last reset.
     */
    final Set<String> checked = new HashSet<>();
    /**
     * Sections that must skip memory and disk copies until a download succeeds.
     */
    final Set<String> forced = new HashSet<>();
    /**
     * Wall-clock millisecond time before which a failed section serves its cached copy instead of
     * retrying.
     */
    final Map<String, Long> retryAfter = new HashMap<>();
    /**
     * Access-ordered (third argument true), so iteration runs from least to most recently used and
     * trim evicts from the front.
     */
    final LinkedHashMap<String, CatalogLoader.Weight> retained = new LinkedHashMap<>(4, 0.75f, true);
    final LinkedHashSet<String> warmQueue = new LinkedHashSet<>();
    final Set<String> warmed = new HashSet<>();
    /**
     * Section being warmed while memory is constrained, or empty when none.
     */
    String warming = "";
    String account = "";
    volatile int epoch;
    long memoryBudgetBytes;
    boolean warmingPaused;
    volatile boolean closed;

    /**
     * Sets background priority inside the thread's own runnable before the task starts; every
     * thread shares one name.
     */
    static ExecutorService pool(int threads) {
        return Executors.newFixedThreadPool(threads, task -> new Thread(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            task.run();
        }, "FirstWave catalog"));
    }

    CatalogLoader(MainActivity activity) {
        // Owns its pools: one disk thread, and two or four network threads depending on
        // constrainedMemory.
        this(activity, pool(1), pool(activity.constrainedMemory() ? 2 : 4), true);
    }

    CatalogLoader(MainActivity activity, Executor disk, Executor network) {
        // Injected executors are never shut down by close.
        this(activity, disk, network, false);
    }

    private CatalogLoader(MainActivity activity, Executor disk, Executor network, boolean ownsExecutors) {
        this.activity = activity;
        this.disk = disk;
        this.network = network;
        this.ownsExecutors = ownsExecutors;
        memoryBudgetBytes = budgetForHeap(Runtime.getRuntime().maxMemory());
    }

    /**
     * Half the maximum heap, capped at 96 MiB: a 128 MiB heap gives 64 MiB, a 512 MiB heap gives
     * 96 MiB.
     */
    static long budgetForHeap(long maxHeap) {
        return Math.max(0L, Math.min(96L * 1024L * 1024L, maxHeap / 2L));
    }

    /**
     * Restores the budget after trimMemory zeroed it and clears warmed so the next warm call can
     * queue sections again.
     */
    void foreground() {
        if (!closed) {
            memoryBudgetBytes = budgetForHeap(Runtime.getRuntime().maxMemory());
            if (warmingPaused) { warmingPaused = false; warmed.clear(); }
        }
    }

    /**
     * Acts on RUNNING_LOW through RUNNING_CRITICAL and on BACKGROUND or higher; RUNNING_MODERATE
     * and UI_HIDDEN are ignored.
     */
    void trimMemory(int level) {
        if (closed || !((level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
                && level <= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
                || level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND)) return;
        // A zero budget makes trim evict every kept catalog except the active, enabled section.
        memoryBudgetBytes = 0L;
        warmingPaused = true;
        warmQueue.clear();
        warmed.clear();
        warming = "";
        // Failed callbacks are collected and fired only after both maps are pruned and trimmed, so
        // a callback that calls load() again never changes loads mid-iteration and sees the
        // reduced state.
        ArrayList<Load> interrupted = new ArrayList<>();
        Iterator<Map.Entry<String, Load>> activeLoads = loads.entrySet().iterator();
        while (activeLoads.hasNext()) {
            Map.Entry<String, Load> entry = activeLoads.next();
            if (entry.getKey().equals(activity.section) && XtreamOptions.enabled(activity, entry.getKey())) continue;
            Load load = entry.getValue();
            load.canceled = true;
            interrupted.add(load);
            activeLoads.remove();
        }
        // Finished loads linger in latest, so they are flagged canceled here as well.
        Iterator<Map.Entry<String, Load>> latestLoads = latest.entrySet().iterator();
        while (latestLoads.hasNext()) {
            Map.Entry<String, Load> entry = latestLoads.next();
            if (entry.getKey().equals(activity.section) && XtreamOptions.enabled(activity, entry.getKey())) continue;
            entry.getValue().canceled = true;
            latestLoads.remove();
        }
        trim();
        // Only loads from the current epoch and account are told they failed.
        for (Load load : interrupted) {
            if (load.callback != null && load.epoch == epoch
                    && load.scope.equals(activity.providerCache.scope())) load.callback.failed();
        }
    }

    String timeKey(String scope, String section) { return "catalogTime:" + scope + ":" + section; }
    /**
     * playlistHours, at least 1; the default 24 gives 86,400,000 ms.
     */
    long maxAge() { return Math.max(1, activity.prefs.getInt("playlistHours", 24)) * 60L * 60L * 1000L; }
    /**
     * A missing time, a time in the future or an age of maxAge or more counts as expired; with 24
     * hours, a copy saved 25 hours ago is expired.
     */
    boolean expired(long saved) {
        long age = System.currentTimeMillis() - saved;
        return saved <= 0 || age < 0 || age >= maxAge();
    }

    /**
     * Reads no loader map, so background threads can call it.
     */
    boolean valid(Load load) {
        return !closed && !load.canceled && load.epoch == epoch
                && load.scope.equals(activity.providerCache.scope())
                && XtreamOptions.enabled(activity, load.section);
    }

    /**
     * Adds the identity check against loads, so a superseded or finished load fails even in the
     * same epoch.
     */
    boolean current(Load load) { return valid(load) && loads.get(load.section) == load; }

    /**
     * Bumping epoch invalidates every outstanding load, while activity.catalogs and the retained
     * weights stay in place.
     */
    void cancelPendingKeepCache() {
        epoch++;
        for (Load load : latest.values()) load.canceled = true;
        loads.clear();
        latest.clear();
        warmQueue.clear();
        warmed.clear();
        warming = "";
    }

    /**
     * Also forgets refresh, forced and backoff state; emptying account makes the next
     * ensureAccount adopt the scope without clearing catalogs.
     */
    void reset() {
        cancelPendingKeepCache();
        checked.clear();
        forced.clear();
        retryAfter.clear();
        retained.clear();
        activity.retainedVodOrder.clear();
        account = "";
    }

    /**
     * Catalogs are cleared only when switching from one non-empty account to another, so data
     * present on first use survives.
     */
    String ensureAccount() {
        String scope = activity.providerCache.scope();
        if (!account.equals(scope)) {
            if (!account.isEmpty()) activity.catalogs.clear();
            reset();
            account = scope;
        }
        return scope;
    }

    /**
     * Marks the section forced, so the next load skips both the memory copy and the disk read and
     * downloads directly.
     */
    void invalidate(String section) {
        ensureAccount();
        Load pending = latest.remove(section);
        if (pending != null) pending.canceled = true;
        loads.remove(section);
        forced.add(section);
        retryAfter.remove(section);
        discard(activity.catalogs.remove(section));
        retained.remove(section);
        warmQueue.remove(section);
        warmed.remove(section);
        if (warming.equals(section)) warming = "";
    }

    void warm(String activeSection) {
        // Warming is skipped while prepared is active, in demo or M3u mode, with no host, after
        // close, or while paused.
        if ((activity.prepared != null && activity.prepared.active()) || activity.demo
                || activity.isM3u() || activity.host.isEmpty() || closed
                || warmingPaused) return;
        ensureAccount();
        // warmed.add is false for a section already queued since the last clear, so repeated calls
        // do not requeue it.
        for (String section : SECTIONS) if (!section.equals(activeSection)
                && XtreamOptions.enabled(activity, section) && warmed.add(section)) warmQueue.add(section);
        warmNext();
    }

    void warmNext() {
        // Under constrained memory only one section warms at a time; the chain resumes from
        // cachedReady or finished.
        if (closed || warmingPaused || (activity.constrainedMemory() && !warming.isEmpty())) return;
        while (!warmQueue.isEmpty()) {
            String section = warmQueue.iterator().next();
            warmQueue.remove(section);
            if (!XtreamOptions.enabled(activity, section)) continue;
            if (activity.constrainedMemory()) warming = section;
            load(section, null);
            // If load answered synchronously from memory or failed, no entry remains and the loop
            // moves on; otherwise it waits.
            if (activity.constrainedMemory() && loads.containsKey(section)) return;
            warming = "";
        }
    }

    void cachedReady(Load load) {
        // A usable cached copy is enough to move warming on, even if a refresh download continues.
        if (current(load) && warming.equals(load.section)) { warming = ""; warmNext(); }
    }

    void finished(Load load) {
        // The identity check stops a superseded load from removing its replacement.
        if (loads.get(load.section) != load) return;
        loads.remove(load.section);
        if (warming.equals(load.section)) { warming = ""; warmNext(); }
    }

    /**
     * Rough heap estimate: arrays 48 plus 8 per slot, objects 96 plus 80 per key and 2 per key
     * character, strings 40 plus 2 per character, other values 24; ["ab"] gives 48 + 8 + 44 = 100.
     */
    static long weight(Object value) {
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            long total = 48L + array.length() * 8L;
            for (int i = 0; i < array.length(); i++) total += weight(array.opt(i));
            return total;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            long total = 96L;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                total += 80L + key.length() * 2L + weight(object.opt(key));
            }
            return total;
        }
        if (value instanceof String) return 40L + ((String) value).length() * 2L;
        return 24L;
    }

    /**
     * Expects exactly the categories and items pair, with 32 for the outer array.
     */
    static long weight(JSONArray[] data) { return 32L + weight(data[0]) + weight(data[1]); }

    void discard(JSONArray[] data) {
        // Releases the items array's ordering state; null or short arrays are ignored.
        if (data != null && data.length > 1) activity.retainedVodOrder.discard(data[1]);
    }

    long retainedBytes() {
        long total = 0; for (Weight weight : retained.values()) total += weight.bytes; return total;
    }

    void remember(String section, JSONArray[] data, long bytes) {
        JSONArray[] previous = activity.catalogs.put(section, data);
        // The previous array is released only when a different array replaces it.
        if (previous != data) discard(previous);
        // put moves the section to the most recently used end, but trim may still evict it when it
        // is not active, which the log's retained flag reports.
        retained.put(section, new Weight(data, bytes));
        trim();
        // Log only aggregate category names and counters, never titles or provider URLs.
        String category = Arrays.asList(SECTIONS).contains(section) ? section : "Other";
        Log.i("SidekickNavigation",
                "catalog=" + category + " rows=" + data[1].length()
                        + " estimatedBytes=" + bytes
                        + " retainedBytes=" + retainedBytes()
                        + " budgetBytes=" + memoryBudgetBytes
                        + " retained=" + (activity.catalogs.get(section) == data));
    }

    void touch(String section) {
        // get counts as an access, refreshing LRU order; a weight whose array no longer matches
        // catalogs is dropped.
        Weight retainedWeight = retained.get(section);
        if (retainedWeight != null && retainedWeight.data != activity.catalogs.get(section)) {
            discard(retainedWeight.data);
            retained.remove(section);
        }
    }

    void trim() {
        // First pass drops weights whose arrays are no longer in catalogs.
        Iterator<Map.Entry<String, Weight>> tracked = retained.entrySet().iterator();
        while (tracked.hasNext()) {
            Map.Entry<String, Weight> entry = tracked.next();
            if (activity.catalogs.get(entry.getKey()) != entry.getValue().data) {
                discard(entry.getValue().data);
                tracked.remove();
            }
        }
        for (Map.Entry<String, JSONArray[]> entry : activity.catalogs.entrySet()) {
            if (retained.containsKey(entry.getKey())) continue;
            // Untracked catalogs get 128 plus 2048 per row, capped at the budget and at least 1:
            // 10 categories and 500 items give 1,044,608 bytes.
            retained.put(entry.getKey(), new Weight(entry.getValue(), Math.min(Math.max(1L, memoryBudgetBytes),
                    128L + (entry.getValue()[0].length() + entry.getValue()[1].length()) * 2048L)));
        }
        long total = retainedBytes();
        Iterator<Map.Entry<String, Weight>> entries = retained.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, Weight> entry = entries.next();
            String section = entry.getKey();
            // Parsed as (active and enabled) or within budget; once the total fits, every
            // remaining entry is kept.
            if (section.equals(activity.section) && XtreamOptions.enabled(activity, section)
                    || total <= memoryBudgetBytes) continue;
            total -= entry.getValue().bytes;
            if (activity.catalogs.get(section) == entry.getValue().data) activity.catalogs.remove(section);
            discard(entry.getValue().data);
            entries.remove();
        }
    }

    /**
     * Callback may be null, as for warming.
     */
    void load(String section, Callback callback) {
        if (closed) return;
        String scope = ensureAccount();
        // A disabled section cancels its pending load, fails the caller and lets warming continue.
        if (!XtreamOptions.enabled(activity, section)) {
            Load pending = latest.remove(section);
            if (pending != null) pending.canceled = true;
            loads.remove(section);
            if (callback != null) callback.failed();
            if (warming.equals(section)) { warming = ""; warmNext(); }
            return;
        }
        boolean force = forced.contains(section);
        JSONArray[] cached = force ? null : activity.catalogs.get(section);
        if (cached != null) touch(section);
        Load existing = loads.get(section);
        // Joining an in-flight load replaces its callback, so the earlier caller gets no further
        // notice.
        if (existing != null) {
            if (callback != null) {
                existing.callback = callback;
                if (cached != null) callback.ready(cached);
            }
            if (cached != null) cachedReady(existing);
            return;
        }
        // checked.add runs first, so the section counts as checked even with playlistOnStart off;
        // the refresh happens once per reset.
        boolean refreshOnStart = checked.add(section) && activity.prefs.getBoolean("playlistOnStart", true);
        // A missing timestamp defaults to now, so a memory copy without one counts as fresh.
        if (cached != null && !force && !refreshOnStart
                && !expired(activity.prefs.getLong(timeKey(scope, section), System.currentTimeMillis()))) {
            if (callback != null) callback.ready(cached);
            return;
        }
        // Within 30 seconds of a failed download the cached copy is served without retrying.
        if (cached != null && !force && retryAfter.getOrDefault(section, 0L) > System.currentTimeMillis()) {
            if (callback != null) callback.ready(cached);
            return;
        }
        String type = section.equals("Movies") ? "vod" : section.equals("Shows") ? "series" : "live";
        Load load = new Load(section, scope, epoch, refreshOnStart, force,
                activity.api("get_" + type + "_categories"),
                activity.api(type.equals("series") ? "get_series" : "get_" + type + "_streams"), callback);
        // A previous latest load for the section is canceled so only the new one can apply
        // results.
        Load superseded = latest.put(section, load);
        if (superseded != null) superseded.canceled = true;
        loads.put(section, load);
        if (cached != null && callback != null) callback.ready(cached);
        if (current(load)) {
            if (cached == null && !force) {
                // Try the stored catalog first, then download when it is missing or stale.
                disk.execute(() -> {
                    if (!valid(load)) return;
                    // Freshness of the stored entry is judged afterwards by expired on its
                    // savedAt.
                    ProviderCache.Entry entry = activity.providerCache.readEntry(
                            scope, "catalog-" + section, Long.MAX_VALUE);
                    JSONArray[] stored = null;
                    long bytes = 0L;
                    if (entry != null) {
                        // A stored object missing either array is treated as no data.
                        stored = arrays(entry.value);
                        if (stored != null) bytes = weight(stored);
                    }
                    JSONArray[] data = stored;
                    long diskListBytes = bytes;
                    activity.ui(() -> {
                        if (!current(load)) return;
                        if (data != null) {
                            remember(section, data, diskListBytes);
                            // Storing the entry's own savedAt makes the memory copy expire by the
                            // original save time.
                            activity.prefs.edit().putLong(timeKey(scope, section), entry.savedAt).apply();
                            if (load.callback != null) load.callback.ready(data);
                            if (current(load)) activity.warmCatalogArtwork(section, data);
                            cachedReady(load);
                        }
                        // entry is non-null whenever data is, so entry.savedAt is read only after
                        // the null check short-circuits.
                        if (data == null || refreshOnStart || expired(entry.savedAt)) download(load);
                        else finished(load);
                    });
                });
            } else {
                // Reached when forced or when memory already holds data.
                if (cached != null) cachedReady(load);
                download(load);
            }
        }
    }

    static JSONArray[] arrays(JSONObject value) {
        JSONArray categories = value.optJSONArray("categories");
        JSONArray items = value.optJSONArray("items");
        return categories == null || items == null ? null : new JSONArray[]{categories, items};
    }

    JSONArray fetch(String url) {
        // Wrapping lets checked failures leave the supplier lambda and fail the combined future.
        try { return activity.getCatalog(url); } catch (Exception failure) { throw new CompletionException(failure); }
    }

    void download(Load load) { if (!current(load)) return; downloadDirect(load); }

    void downloadDirect(Load load) {
        if (!current(load)) return;
        // Fetch categories and items concurrently; the result is used only when both succeed.
        CompletableFuture.supplyAsync(() -> {
            // Each request checks validity before fetching; a thrown CancellationException fails
            // the combined future like any error.
            if (!valid(load)) throw new CancellationException();
            return fetch(load.categoriesUrl);
        }, network).thenCombine(CompletableFuture.supplyAsync(() -> {
            if (!valid(load)) throw new CancellationException();
            return fetch(load.itemsUrl);
        }, network), (categories, items) -> new JSONArray[]{categories, items}).whenCompleteAsync((result, failure) -> {
            if (!valid(load)) return;
            long saved = System.currentTimeMillis();
            long listBytes = failure == null ? weight(result) : 0L;
            activity.ui(() -> {
                if (!current(load)) return;
                if (failure != null) {
                    // Backoff counts from completion time; forced stays set, so the next load
                    // still downloads.
                    retryAfter.put(load.section, saved + 30_000L);
                    if (load.callback != null) load.callback.failed();
                    finished(load); return;
                }
                forced.remove(load.section);
                retryAfter.remove(load.section);
                remember(load.section, result, listBytes);
                // The completion time becomes the catalog time used by expired.
                activity.prefs.edit().putLong(timeKey(load.scope, load.section), saved).apply();
                if (load.callback != null) load.callback.ready(result);
                if (current(load)) activity.warmCatalogArtwork(load.section, result);
                finished(load);
            });
            // The disk copy is written alongside the ui update and skipped if the load has become
            // invalid.
            if (failure == null && !closed) disk.execute(() -> {
                if (!valid(load)) return;
                try {
                    activity.providerCache.write(load.scope, "catalog-" + load.section,
                            new JSONObject().put("categories", result[0]).put("items", result[1]));
                } catch (JSONException ignored) {}
            });
        }, network);
    }

    /**
     * reset runs first, then closed makes every later valid() fail; only owned executors are shut
     * down, with shutdownNow.
     */
    void close() {
        reset();
        closed = true;
        if (!ownsExecutors) return;
        ((ExecutorService) disk).shutdownNow();
        ((ExecutorService) network).shutdownNow();
    }
}
