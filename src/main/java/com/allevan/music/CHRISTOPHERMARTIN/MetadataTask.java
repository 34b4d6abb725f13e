package com.allevan.music.CHRISTOPHERMARTIN;

import android.os.AsyncTask;

// TODO(track info)
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Void> {
}
