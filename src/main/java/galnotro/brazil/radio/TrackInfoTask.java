package galnotro.brazil.radio;

import android.os.AsyncTask;

/** The common type of the track info tasks, kept by the screens so that a request can be cancelled. */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
