/*
 * Keeps one ongoing notification in step with a stored JSON snapshot of timed entries, where each
 * entry holds one or more cards. sync stores the snapshot and names the channel. renderLocked then
 * reads the snapshot back, picks the entry that applies now, schedules LiveWidgetWorker for the
 * next boundary, and posts a notification whose custom views flip through that entry's cards. A
 * tap on a card opens MainActivity through a deep link; arrow taps and swipe-away go to
 * LiveWidgetReceiver, which calls show or dismissed. Every change to LiveWidgetStore and every
 * render runs under LOCK.
 */
package com.priledor.mitobreathe.livewidget;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.DrawableRes;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.priledor.mitobreathe.MainActivity;
import com.priledor.mitobreathe.R;

public final class LiveWidgetNotifier {
    /**
     * ensureChannel, systemEnabled and the builder share this id, so the user's settings for the
     * channel apply to every post.
     */
    public static final String CHANNEL_ID = "mito-live-widget";
    /**
     * Every post uses this one id, so each notify replaces the previous notification and
     * cancelNotification removes it.
     */
    static final int NOTIFICATION_ID = 3_350;
    private static final String DEEP_LINK_SCHEME = "mitobreathe";
    private static final String DEEP_LINK_HOST = "live";
    /**
     * Each kind of PendingIntent gets its own request-code range: open uses 100 plus the card
     * index, prev/next use 200 plus twice the index (plus one for next), and dismiss uses 300. For
     * card 2 that gives 102, 204 and 205, so with FLAG_UPDATE_CURRENT one card's extras never
     * overwrite another's.
     */
    private static final int REQUEST_OPEN = 100;
    private static final int REQUEST_NAV = 200;
    private static final int REQUEST_DISMISS = 300;
    private static final int ACCENT = Color.parseColor("#3E6AE6");
    /**
     * The layouts have four slots. bindNav and statsCard loop over these arrays, so their length
     * sets how many dots and goal tiles get bound.
     */
    private static final int[] DOTS = {
            R.id.live_dot_0,
            R.id.live_dot_1,
            R.id.live_dot_2,
            R.id.live_dot_3,
    };
    private static final int[] TILES = {
            R.id.live_tile_0,
            R.id.live_tile_1,
            R.id.live_tile_2,
            R.id.live_tile_3,
    };
    private static final int[] TILE_LABELS = {
            R.id.live_tile_label_0,
            R.id.live_tile_label_1,
            R.id.live_tile_label_2,
            R.id.live_tile_label_3,
    };
    private static final int[] TILE_VALUES = {
            R.id.live_tile_value_0,
            R.id.live_tile_value_1,
            R.id.live_tile_value_2,
            R.id.live_tile_value_3,
    };
    private static final int[] TILE_ICONS = {
            R.id.live_tile_icon_0,
            R.id.live_tile_icon_1,
            R.id.live_tile_icon_2,
            R.id.live_tile_icon_3,
    };
    /**
     * Serialises store writes with renders, so a render never reads a half-updated snapshot, index
     * or dismissal.
     */
    private static final Object LOCK = new Object();

    private LiveWidgetNotifier() {}

    /**
     * Saves a new snapshot and its optional custom channel name, then renders it right away.
     */
    public static void sync(Context context, String snapshotJson, String channelName) {
        // Parsing happens before anything is written. If parse throws, the exception leaves sync
        // and the bad JSON is never stored.
        LiveWidgetSnapshot snapshot = LiveWidgetSnapshot.parse(snapshotJson);
        synchronized (LOCK) {
            LiveWidgetStore.saveSnapshot(context, snapshotJson, channelName);
            // force is true so a changed channel name is pushed even when the channel already
            // exists.
            ensureChannel(context, channelName(context, snapshot), true);
        }
        // Runs after the lock is released; render takes LOCK again itself.
        render(context);
    }

    /**
     * Removes the post, stops future wake-ups and erases stored state. Later renders find no
     * snapshot and stay silent.
     */
    public static void disable(Context context) {
        synchronized (LOCK) {
            cancelNotification(context);
            LiveWidgetWorker.cancel(context);
            LiveWidgetStore.clear(context);
        }
    }

    /**
     * Notifications must be allowed for the app, and the channel must not be switched to
     * IMPORTANCE_NONE. A channel that has not been created yet counts as enabled.
     */
    public static boolean systemEnabled(Context context) {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager == null ? null : manager.getNotificationChannel(CHANNEL_ID);
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * Uses the application context so the views and PendingIntents built later do not hold a
     * short-lived receiver or activity context.
     */
    public static void render(Context context) {
        synchronized (LOCK) {
            renderLocked(context.getApplicationContext());
        }
    }

    /**
     * Stores which card to show for the entry starting at entryFrom, then re-renders so the
     * flipper opens on that card.
     */
    static void show(Context context, long entryFrom, int index) {
        synchronized (LOCK) {
            LiveWidgetStore.setDisplayedIndex(context, entryFrom, index);
            renderLocked(context.getApplicationContext());
        }
    }

    /**
     * Only records the dismissal and does not render. renderLocked then skips posting while the
     * current entry keeps this from.
     */
    static void dismissed(Context context, long entryFrom) {
        synchronized (LOCK) {
            LiveWidgetStore.setDismissed(context, entryFrom);
        }
    }

    /**
     * Caller must hold LOCK. Every early exit either cancels and unschedules everything, or leaves
     * the worker scheduled for the next boundary.
     */
    private static void renderLocked(Context context) {
        String raw = LiveWidgetStore.snapshot(context);
        // No stored snapshot means the widget is off, so any leftover post and wake-up are
        // cleared.
        if (raw == null) {
            cancelNotification(context);
            LiveWidgetWorker.cancel(context);
            return;
        }

        LiveWidgetSnapshot snapshot;
        try {
            snapshot = LiveWidgetSnapshot.parse(raw);
        } catch (IllegalArgumentException ignored) {
            cancelNotification(context);
            LiveWidgetWorker.cancel(context);
            return;
        }

        long now = System.currentTimeMillis();
        long[] froms = snapshot.froms();
        long nextBoundary = LiveWidgetTimeline.nextBoundary(froms, snapshot.validUntil, now);
        // NO_BOUNDARY is the signal that the timeline has nothing left to show, so nothing is
        // posted or scheduled.
        if (nextBoundary == LiveWidgetTimeline.NO_BOUNDARY) {
            cancelNotification(context);
            LiveWidgetWorker.cancel(context);
            return;
        }
        // Scheduling comes before the dismissal and permission checks. A swiped-away or blocked
        // widget still wakes up when the next entry begins.
        LiveWidgetWorker.scheduleIn(context, nextBoundary - now);

        int entryIndex = LiveWidgetTimeline.currentEntry(froms, now);
        // entries is indexed with the position that currentEntry returns for the froms array.
        LiveWidgetSnapshot.Entry entry = snapshot.entries.get(entryIndex);
        // Dismissal is keyed by entry.from. Once the timeline moves to an entry with a different
        // from, posting resumes.
        if (LiveWidgetStore.isDismissed(context, entry.from)) return;
        if (!canPost(context)) return;

        // force is false, so an existing channel, with the name and settings the user may have
        // changed, is left alone.
        ensureChannel(context, channelName(context, snapshot), false);
        int requestedIndex = LiveWidgetStore.displayedIndex(context, entry.from);
        // The stored index may be stale or out of range for this entry's card count, so wrapIndex
        // maps it before it selects a flipper child.
        int index = LiveWidgetTimeline.wrapIndex(requestedIndex, entry.cards.size());
        Notification notification = build(context, snapshot, entry, index, now);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // A missing NotificationManager skips posting silently; the worker stays scheduled.
        if (manager != null) manager.notify(NOTIFICATION_ID, notification);
    }

    private static boolean canPost(Context context) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip this
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return systemEnabled(context);
    }

    /**
     * A custom name saved by sync takes priority; otherwise the name comes from the snapshot's
     * locale labels.
     */
    private static String channelName(Context context, LiveWidgetSnapshot snapshot) {
        String custom = LiveWidgetStore.channelName(context);
        return custom != null ? custom : LiveWidgetLabels.of(snapshot.locale).channelName;
    }

    private static void ensureChannel(Context context, String name, boolean force) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        // When not forced and the channel exists, nothing is created. createNotificationChannel on
        // an existing channel updates its name but keeps the user's other settings.
        if (!force && manager.getNotificationChannel(CHANNEL_ID) != null) return;

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
        // Turns off sound, vibration, lights and the badge so frequent re-posts stay quiet.
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.enableLights(false);
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
    }

    private static void cancelNotification(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) manager.cancel(NOTIFICATION_ID);
    }

    /**
     * Builds compact and expanded flippers holding one child per card, both opened at index. The
     * title and text come from that card.
     */
    private static Notification build(
            Context context,
            LiveWidgetSnapshot snapshot,
            LiveWidgetSnapshot.Entry entry,
            int index,
            long now
    ) {
        LiveWidgetLabels labels = LiveWidgetLabels.of(snapshot.locale);
        int count = entry.cards.size();
        // Auto-flipping needs at least two cards and a positive rotateSeconds. Otherwise the
        // layout without auto-flip is used.
        boolean autoRotate = count > 1 && snapshot.rotateSeconds > 0;
        int layout = autoRotate
                ? R.layout.live_widget_flipper_auto
                : R.layout.live_widget_flipper;

        // Two separate RemoteViews are needed because the notification keeps the collapsed and
        // expanded views as different objects.
        RemoteViews compact = new RemoteViews(context.getPackageName(), layout);
        RemoteViews expanded = new RemoteViews(context.getPackageName(), layout);
        // Clears any children the layout declares, so child i matches card i for
        // setDisplayedChild.
        compact.removeAllViews(R.id.live_flipper);
        expanded.removeAllViews(R.id.live_flipper);
        for (int i = 0; i < count; i++) {
            compact.addView(R.id.live_flipper, compactCard(
                    context,
                    entry.cards.get(i),
                    i
            ));
            expanded.addView(R.id.live_flipper, expandedCard(
                    context,
                    labels,
                    entry,
                    i
            ));
        }
        // index has already gone through wrapIndex, so it stays within 0..count-1.
        compact.setDisplayedChild(R.id.live_flipper, index);
        expanded.setDisplayedChild(R.id.live_flipper, index);
        if (autoRotate) {
            // The multiply is done as a long and then capped, so a large rotateSeconds cannot
            // overflow int. For example, 3 seconds gives 3000 ms.
            int ms = (int) Math.min(Integer.MAX_VALUE, snapshot.rotateSeconds * 1000L);
            compact.setInt(R.id.live_flipper, "setFlipInterval", ms);
            expanded.setInt(R.id.live_flipper, "setFlipInterval", ms);
        }

        LiveWidgetSnapshot.Card opened = entry.cards.get(index);
        // setTimeoutAfter uses Math.max so an expired snapshot still gets a positive timeout. If
        // validUntil is 5000 ms in the past, the timeout is 1 ms.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_mito_live)
                .setColor(ACCENT)
                .setContentTitle(opened.title)
                .setContentText(opened.body)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(compact)
                .setCustomBigContentView(expanded)
                .setContentIntent(openIntent(context, opened, index))
                .setDeleteIntent(dismissIntent(context, entry.from))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setShowWhen(false)
                .setLocalOnly(true)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                // Remove the notification once the snapshot is no longer valid.
                .setTimeoutAfter(Math.max(1L, snapshot.validUntil - now))
                .build();
    }

    /**
     * The one-line card for the collapsed view. Stats cards show the flame image instead of the
     * pose image.
     */
    private static RemoteViews compactCard(
            Context context,
            LiveWidgetSnapshot.Card card,
            int index
    ) {
        Palette palette = Palette.of(context, card.theme);
        RemoteViews views = new RemoteViews(
                context.getPackageName(), R.layout.live_widget_compact_card);
        views.setInt(R.id.live_card, "setBackgroundResource", palette.cardBackground);
        // The same usesStatsLayout test as expandedCard, so both views of a card agree on the
        // image.
        boolean stats = LiveWidgetDesign.usesStatsLayout(card.id, card.stats != null);
        views.setImageViewResource(R.id.live_mitik, stats
                ? R.drawable.live_flame
                : poseDrawable(card.pose));
        views.setTextViewText(R.id.live_title, card.title);
        views.setTextColor(R.id.live_title, palette.title);
        // Each card opens its own deep link, so a tap opens the card being shown, not only the
        // card that was opened when posting.
        views.setOnClickPendingIntent(R.id.live_card, openIntent(context, card, index));
        return views;
    }

    /**
     * Picks the stats or banner layout, then adds the tap target and the navigation row, both of
     * which both layouts need.
     */
    private static RemoteViews expandedCard(
            Context context,
            LiveWidgetLabels labels,
            LiveWidgetSnapshot.Entry entry,
            int index
    ) {
        LiveWidgetSnapshot.Card card = entry.cards.get(index);
        Palette palette = Palette.of(context, card.theme);
        boolean stats = LiveWidgetDesign.usesStatsLayout(card.id, card.stats != null);
        RemoteViews views = stats
                ? statsCard(context, labels, palette, card)
                : bannerCard(context, palette, card);
        views.setOnClickPendingIntent(R.id.live_card, openIntent(context, card, index));
        bindNav(context, views, labels, palette, entry, index);
        return views;
    }

    /**
     * Lays out the banner: background scene, pose image, title and optional body, plus a streak
     * badge when LiveWidgetDesign.showsStreakBadge agrees.
     */
    private static RemoteViews bannerCard(
            Context context,
            Palette palette,
            LiveWidgetSnapshot.Card card
    ) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.live_widget_card);
        views.setInt(R.id.live_card, "setBackgroundResource", palette.cardBackground);
        views.setImageViewResource(R.id.live_background, palette.scene);
        // The outline radius can only be set on API 31 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            views.setViewOutlinePreferredRadiusDimen(R.id.live_card, R.dimen.live_widget_corner);
        }

        // The layout has wide and tall image slots. Only the one that matches the pose is visible
        // and gets the drawable.
        boolean wide = LiveWidgetDesign.isWidePose(card.pose);
        views.setViewVisibility(R.id.live_mitik_wide, wide ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.live_mitik_tall, wide ? View.GONE : View.VISIBLE);
        views.setImageViewResource(
                wide ? R.id.live_mitik_wide : R.id.live_mitik_tall,
                poseDrawable(card.pose)
        );

        views.setTextViewText(R.id.live_title, card.title);
        views.setTextColor(R.id.live_title, palette.title);
        setOptionalText(views, R.id.live_body, card.body);
        views.setTextColor(R.id.live_body, palette.body);

        boolean badge = LiveWidgetDesign.showsStreakBadge(card.id, card.stats != null);
        views.setViewVisibility(R.id.live_badge, badge ? View.VISIBLE : View.GONE);
        // When the badge shows, the text block gets right padding so it does not run under the
        // badge; otherwise the padding is reset to 0.
        int rightPadding = badge
                ? context.getResources().getDimensionPixelSize(R.dimen.live_widget_badge_reserve)
                : 0;
        views.setViewPadding(R.id.live_text, 0, 0, rightPadding, 0);
        if (badge) {
            views.setInt(R.id.live_badge, "setBackgroundResource", palette.badge);
            // Read only when the badge is shown. Whether card.stats is non-null is passed to
            // showsStreakBadge.
            views.setTextViewText(R.id.live_streak, String.valueOf(card.stats.streak));
        }
        return views;
    }

    /**
     * Binds the streak and four goal tiles. stats.goalCurrent, stats.goalTarget and labels.goals()
     * each need at least TILES.length entries, and card.stats must be non-null.
     */
    private static RemoteViews statsCard(
            Context context,
            LiveWidgetLabels labels,
            Palette palette,
            LiveWidgetSnapshot.Card card
    ) {
        LiveWidgetSnapshot.Stats stats = card.stats;
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.live_widget_stats_card);
        views.setInt(R.id.live_card, "setBackgroundResource", palette.cardBackground);
        views.setTextViewText(R.id.live_streak, String.valueOf(stats.streak));
        views.setTextViewText(R.id.live_streak_label, labels.streak);
        views.setTextColor(R.id.live_streak_label, palette.title);
        // Only the tile at this position gets the active drawable and colors; every other tile
        // uses the palette.
        int highlighted = LiveWidgetDesign.highlightedGoal(stats.goalCurrent, stats.goalTarget);
        String[] goalLabels = labels.goals();
        int activeTitle = ContextCompat.getColor(
                context, R.color.live_widget_tile_label_active);
        int activeValue = ContextCompat.getColor(
                context, R.color.live_widget_tile_value_active);
        int activeTarget = ContextCompat.getColor(
                context, R.color.live_widget_tile_muted_active);

        for (int i = 0; i < TILES.length; i++) {
            boolean active = i == highlighted;
            String current = LiveWidgetDesign.formatGoal(stats.goalCurrent[i]);
            String target = LiveWidgetDesign.formatGoal(stats.goalTarget[i]);
            views.setInt(TILES[i], "setBackgroundResource", active
                    ? R.drawable.live_widget_tile_active
                    : palette.tile);
            views.setTextViewText(TILE_LABELS[i], goalLabels[i]);
            views.setTextColor(TILE_LABELS[i], active ? activeTitle : palette.tileLabel);
            views.setTextViewText(TILE_VALUES[i], goalValue(
                    current,
                    target,
                    active ? activeTarget : palette.tileMuted
            ));
            views.setTextColor(TILE_VALUES[i], active ? activeValue : palette.tileValue);
            views.setInt(TILE_ICONS[i], "setColorFilter", active
                    ? activeTitle
                    : palette.tileIcon);
            // The content description reads as label, current, slash, target, because the spanned
            // text alone does not say which goal it is.
            views.setContentDescription(TILES[i], goalLabels[i] + " " + current + "/" + target);
        }
        return views;
    }

    /**
     * Colors everything from the slash onward. For "3" and "5" the text is "3/5", and the span
     * covers positions 1..3, that is "/5".
     */
    private static CharSequence goalValue(String current, String target, int targetColor) {
        SpannableString value = new SpannableString(current + "/" + target);
        value.setSpan(
                new ForegroundColorSpan(targetColor),
                current.length(),
                value.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        return value;
    }

    /**
     * Wires the dots and the prev/next arrows for the expanded view. They stay hidden when the
     * entry has fewer than two cards.
     */
    private static void bindNav(
            Context context,
            RemoteViews views,
            LiveWidgetLabels labels,
            Palette palette,
            LiveWidgetSnapshot.Entry entry,
            int index
    ) {
        int count = entry.cards.size();
        if (count < 2) {
            views.setViewVisibility(R.id.live_nav, View.GONE);
            return;
        }
        views.setViewVisibility(R.id.live_nav, View.VISIBLE);
        // Only the first DOTS.length cards get a dot. The dot at index uses dotOn.
        for (int i = 0; i < DOTS.length; i++) {
            views.setViewVisibility(DOTS[i], i < count ? View.VISIBLE : View.GONE);
            views.setImageViewResource(DOTS[i], i == index ? palette.dotOn : palette.dotOff);
        }

        views.setInt(R.id.live_prev, "setBackgroundResource", palette.navBackground);
        views.setInt(R.id.live_next, "setBackgroundResource", palette.navBackground);
        views.setImageViewResource(R.id.live_prev, palette.previous);
        views.setImageViewResource(R.id.live_next, palette.next);

        // The targets go through wrapIndex, the same call renderLocked uses for the stored index,
        // before being sent to show by broadcast.
        int previous = LiveWidgetTimeline.wrapIndex(index - 1, count);
        int next = LiveWidgetTimeline.wrapIndex(index + 1, count);
        views.setOnClickPendingIntent(R.id.live_prev, navIntent(
                context, entry.from, previous, REQUEST_NAV + index * 2));
        views.setOnClickPendingIntent(R.id.live_next, navIntent(
                context, entry.from, next, REQUEST_NAV + index * 2 + 1));
        views.setContentDescription(R.id.live_prev, labels.previous);
        views.setContentDescription(R.id.live_next, labels.next);
    }

    /**
     * A null, empty or whitespace-only text hides the view and clears it, so text from an earlier
     * card cannot stay on screen.
     */
    private static void setOptionalText(RemoteViews views, int id, String text) {
        boolean visible = text != null && !text.trim().isEmpty();
        views.setViewVisibility(id, visible ? View.VISIBLE : View.GONE);
        views.setTextViewText(id, visible ? text : "");
    }

    /**
     * Maps the pose key from LiveWidgetDesign.pose to an image; any other key falls back to the
     * default image.
     */
    @DrawableRes
    static int poseDrawable(String pose) {
        switch (LiveWidgetDesign.pose(pose)) {
            case LiveWidgetDesign.POSE_MORNING:
                return R.drawable.live_mitik_morning;
            case LiveWidgetDesign.POSE_SLEEP:
                return R.drawable.live_mitik_sleep;
            case LiveWidgetDesign.POSE_POINT_DOWN:
                return R.drawable.live_mitik_point_down;
            default:
                return R.drawable.live_mitik_default;
        }
    }

    static Uri deepLink(String route, String cardId) {
        return new Uri.Builder()
                .scheme(DEEP_LINK_SCHEME)
                .authority(DEEP_LINK_HOST)
                .appendQueryParameter("route", route == null ? "" : route)
                .appendQueryParameter("card", cardId == null ? "" : cardId)
                .build();
    }

    /**
     * Starts MainActivity with ACTION_VIEW on the card's deep link. NEW_TASK is needed because the
     * start comes from outside any activity.
     */
    private static PendingIntent openIntent(
            Context context,
            LiveWidgetSnapshot.Card card,
            int index
    ) {
        Intent intent = new Intent(
                Intent.ACTION_VIEW,
                deepLink(card.route, card.id),
                context,
                MainActivity.class
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(
                context,
                REQUEST_OPEN + index,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Targets LiveWidgetReceiver.ACTION_SHOW with the entry's from and the card index to show.
     * Callers pass distinct request codes so each arrow keeps its own extras.
     */
    private static PendingIntent navIntent(
            Context context,
            long entryFrom,
            int index,
            int requestCode
    ) {
        Intent intent = new Intent(context, LiveWidgetReceiver.class)
                .setAction(LiveWidgetReceiver.ACTION_SHOW)
                .putExtra(LiveWidgetReceiver.EXTRA_ENTRY_FROM, entryFrom)
                .putExtra(LiveWidgetReceiver.EXTRA_INDEX, index);
        return PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Reaches LiveWidgetReceiver.ACTION_DISMISSED with the entry's from, so the dismissal applies
     * only to that entry.
     */
    private static PendingIntent dismissIntent(Context context, long entryFrom) {
        Intent intent = new Intent(context, LiveWidgetReceiver.class)
                .setAction(LiveWidgetReceiver.ACTION_DISMISSED)
                .putExtra(LiveWidgetReceiver.EXTRA_ENTRY_FROM, entryFrom);
        return PendingIntent.getBroadcast(
                context,
                REQUEST_DISMISS,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Holds the drawable resource ids and resolved color ints for a light or dark card. A new one
     * is built for each card from its theme.
     */
    private static final class Palette {
        final int cardBackground;
        final int scene;
        final int badge;
        final int tile;
        final int dotOn;
        final int dotOff;
        final int navBackground;
        final int previous;
        final int next;
        final int title;
        final int body;
        final int tileLabel;
        final int tileValue;
        final int tileMuted;
        final int tileIcon;

        /**
         * Drawable fields keep raw resource ids for setImageViewResource and
         * setBackgroundResource; color fields are resolved to ARGB values here.
         */
        private Palette(Context context, boolean dark) {
            cardBackground = dark
                    ? R.drawable.live_widget_bg_dark
                    : R.drawable.live_widget_bg_light;
            scene = dark ? R.drawable.live_background_dark : R.drawable.live_background_light;
            badge = dark ? R.drawable.live_widget_badge_dark : R.drawable.live_widget_badge_light;
            tile = dark ? R.drawable.live_widget_tile_dark : R.drawable.live_widget_tile_light;
            dotOn = dark ? R.drawable.live_widget_dot_on_dark : R.drawable.live_widget_dot_on_light;
            dotOff = dark
                    ? R.drawable.live_widget_dot_off_dark
                    : R.drawable.live_widget_dot_off_light;
            navBackground = dark
                    ? R.drawable.live_widget_nav_dark
                    : R.drawable.live_widget_nav_light;
            previous = dark
                    ? R.drawable.ic_live_widget_prev_dark
                    : R.drawable.ic_live_widget_prev_light;
            next = dark
                    ? R.drawable.ic_live_widget_next_dark
                    : R.drawable.ic_live_widget_next_light;
            title = color(context, dark ? R.color.live_widget_title_dark
                    : R.color.live_widget_title_light);
            body = color(context, dark ? R.color.live_widget_body_dark
                    : R.color.live_widget_body_light);
            tileLabel = color(context, dark ? R.color.live_widget_tile_label_dark
                    : R.color.live_widget_tile_label_light);
            tileValue = color(context, dark ? R.color.live_widget_tile_value_dark
                    : R.color.live_widget_tile_value_light);
            tileMuted = color(context, dark ? R.color.live_widget_tile_muted_dark
                    : R.color.live_widget_tile_muted_light);
            tileIcon = color(context, dark ? R.color.live_widget_tile_icon_dark
                    : R.color.live_widget_tile_icon_light);
        }

        /**
         * The theme string only picks between dark and light, through LiveWidgetDesign.isDark.
         */
        static Palette of(Context context, String theme) {
            return new Palette(context, LiveWidgetDesign.isDark(theme));
        }

        private static int color(Context context, int id) {
            return ContextCompat.getColor(context, id);
        }
    }
}
