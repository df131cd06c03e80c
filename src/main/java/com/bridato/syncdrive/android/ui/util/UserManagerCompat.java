package com.bridato.syncdrive.android.ui.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.UserHandle;
import android.os.UserManager;

import com.minonia.mockable.android.os.Build;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class UserManagerCompat {

    private final Build build;

    private final Context context;

    private final com.minonia.mockable.android.os.Process process;

    @Inject
    public UserManagerCompat(Context context, Build build, com.minonia.mockable.android.os.Process process) {
        this.context = context;
        this.build = build;
        this.process = process;
    }

    /**
     * Tells whether the app is running as the primary user
     *
     * @return true if running as the primary user on API 17+ devices, always true on older devices
     */
    @SuppressLint({"NewApi", "InlinedApi"})
    public final boolean isPrimaryUser() {
        boolean result = true;
        // UserManager serial lookups need API 17 or later. On older devices result stays true.
        if (17 <= build.getSdkInt()) {
            final UserHandle currentUser = process.getMyUserHandle();

            final UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
            long serial = um.getSerialNumberForUser(currentUser);

            // Serial number 0 marks the primary user. For example, a user with serial 10 gives
            // false.
            result = 0 == serial;
        }

        return result;
    }
}
