/*
 * Common base for screens. It keeps the activity as context and tracks one background task, which
 * it cancels on destroy. It also offers action-bar helpers, and the Up arrow closes the screen.
 */
package com.zennolor.upstart.ui.base;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.WindowManager;

public class BaseActivity extends AppCompatActivity {
    protected Context context;

    /**
     * The last task set here; it is cancelled when the screen is destroyed.
     */
    private AsyncTask<?, ?, ?> task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so context is already set for anything that runs during
        // it.
        context = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        if (task != null) {
            // cancel(true) may interrupt the task's running thread. Only the last task passed to
            // setTask is cancelled.
            task.cancel(true);
        }
        super.onDestroy();
    }

    protected void setTask(AsyncTask<?, ?, ?> task) {
        // Replaces any earlier task without cancelling it.
        this.task = task;
    }

    protected void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so the action-bar
        // helpers then do nothing.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void setActionBarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    protected void hideSoftInputMode() {
        // Keeps the keyboard hidden when the window opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow enabled by setupActionBar arrives as android.R.id.home. Finishing drops
        // back to whatever screen lies beneath.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
