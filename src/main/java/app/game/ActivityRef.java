package app.game;

import java.lang.ref.WeakReference;

import pt.scamoperator.game.GameActivity;

/**
 * The activity that an update tells of its progress, held weakly so a finished activity is not kept.
 */
public final class ActivityRef extends WeakReference<GameActivity> {
    public ActivityRef(GameActivity activity) { super(activity); }
}
