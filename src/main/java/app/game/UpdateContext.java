/*
 * Carries the Context and ActivityRef that applyUpdate uses for progress notifications.
 */
package app.game;

import android.content.Context;

public final class UpdateContext {
    public final Context context;
    public final ActivityRef callback;

    public UpdateContext(Context context, ActivityRef callback) {
        this.context = context;
        this.callback = callback;
    }
}
