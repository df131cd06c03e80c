/*
 * On each sessionManagement response event, moves session data out of the files in the app's files
 * directory that are named in OBSOLETE_SESSION_STORE_NAMES, into a file named "session". Once
 * those files are gone, later events find nothing and change nothing.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.Context;

import com.torsavio.android.handler.AbstractHandler;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

import java.io.File;
import java.io.FileFilter;

public class DataMigrator extends AbstractHandler
{
    private static final String LOG_TAG = DataMigrator.class.getSimpleName();

    private static final String[] OBSOLETE_SESSION_STORE_NAMES = { "fm", "fp" };

    public DataMigrator()
    {
        super("sp/action/sessionManagement/resp");
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference serviceRef) throws Exception {
        migrateSessionStore();
    }

    private void migrateSessionStore() {
        Context context = (Context)this.bundleContext.getService(Context.class.getName());
        // The filter keeps exact name matches only, so a file whose name merely starts with an
        // obsolete name is ignored.
        File[] files = context.getFilesDir().listFiles(new FileFilter()
        {
            @Override
            public boolean accept(File file)
            {
                boolean isTrue = false;
                for (String name : DataMigrator.OBSOLETE_SESSION_STORE_NAMES) {
                    if (name.equals(file.getName())) {
                        isTrue = true;
                        break;
                    }
                }
                return isTrue;
            }
        });
        // The first obsolete store becomes the new session store; any others are deleted
        boolean migrated = false;
        // listFiles gives no guaranteed order, so when both obsolete files exist, either one may
        // be the one kept.
        for (File file : files)
            if (migrated) {
                this.log.debug(LOG_TAG, "Deleting obsolete sessionManagement storage file name is %s ", new Object[] { file.getName() });
                file.delete();
            }
            else {
                this.log.debug(LOG_TAG, "Migrating data from obsolete sessionManagement storage is %s  to  %s ", new Object[] { file.getName(), "session" });
                file.renameTo(new File(context.getFilesDir(), "session"));
                migrated = true;
            }
    }
}
