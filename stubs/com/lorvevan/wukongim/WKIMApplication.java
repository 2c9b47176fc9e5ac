// Stand-in for the IM SDK's WKIMApplication (process-wide SDK state): the app context, the DB
// helper of the logged-in uid and whether the app is in the foreground.
package com.lorvevan.wukongim;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.lorvevan.wukongim.db.WKDBHelper;

public class WKIMApplication {
    private static final WKIMApplication INSTANCE = new WKIMApplication();
    private Context context;
    private String uid;
    private WKDBHelper dbHelper;

    public static WKIMApplication getInstance() {
        return INSTANCE;
    }

    // Called at SDK init with the logged-in uid; each uid has its own DB.
    public synchronized void init(Context context, String uid) {
        if (dbHelper != null && uid != null && !uid.equals(this.uid)) {
            dbHelper.close();
            dbHelper = null;
        }
        this.context = context.getApplicationContext();
        this.uid = uid;
    }

    // null before init.
    public synchronized WKDBHelper getDbHelper() {
        if (dbHelper == null && context != null && uid != null) {
            dbHelper = new WKDBHelper(context, "wk_" + uid + ".db");
        }
        return dbHelper;
    }

    public boolean isForeground() {
        return ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }
}
