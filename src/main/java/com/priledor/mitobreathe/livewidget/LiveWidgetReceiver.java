/*
 * Turns notification broadcasts into LiveWidgetNotifier calls: show on an arrow tap, dismissed on
 * swipe-away, and a full render after boot or an app update so the post and worker schedule come
 * back from the stored snapshot.
 */
package com.priledor.mitobreathe.livewidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LiveWidgetReceiver extends BroadcastReceiver {
    static final String ACTION_SHOW = "com.priledor.mitobreathe.livewidget.SHOW";
    static final String ACTION_DISMISSED =
            "com.priledor.mitobreathe.livewidget.DISMISSED";
    static final String EXTRA_ENTRY_FROM = "entryFrom";
    static final String EXTRA_INDEX = "index";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or action is ignored.
        String action = intent == null ? null : intent.getAction();
        if (action == null) return;
        switch (action) {
            case ACTION_SHOW:
                // A missing entryFrom becomes LiveWidgetStore.NONE, and a negative index is clamped
                // to 0 before it is stored.
                LiveWidgetNotifier.show(
                        context,
                        intent.getLongExtra(EXTRA_ENTRY_FROM, LiveWidgetStore.NONE),
                        Math.max(0, intent.getIntExtra(EXTRA_INDEX, 0))
                );
                break;
            case ACTION_DISMISSED:
                LiveWidgetNotifier.dismissed(
                        context,
                        intent.getLongExtra(EXTRA_ENTRY_FROM, LiveWidgetStore.NONE)
                );
                break;
            case Intent.ACTION_BOOT_COMPLETED:
            case Intent.ACTION_MY_PACKAGE_REPLACED:
                LiveWidgetNotifier.render(context);
                break;
        }
    }
}
