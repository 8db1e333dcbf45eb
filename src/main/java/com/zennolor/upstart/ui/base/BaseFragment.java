package com.zennolor.upstart.ui.base;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
    protected Context context;

    /**
     * The last task set here; it is cancelled when the fragment is destroyed.
     */
    private AsyncTask<?, ?, ?> task;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDestroy() {
        if (task != null) {
            task.cancel(true);
        }
        super.onDestroy();
    }

    protected void setTask(AsyncTask<?, ?, ?> task) {
        this.task = task;
    }
}
