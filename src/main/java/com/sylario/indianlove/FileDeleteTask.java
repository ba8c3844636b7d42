package com.sylario.indianlove;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute() off the main thread, then tells the listener on
 * the main thread whether it worked.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Listener {
        void onFinished(boolean success);
    }

    private final Listener listener;

    public FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onFinished(success);
    }
}
