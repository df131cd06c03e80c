package com.bridato.syncdrive.android.model.nab;

import java.util.HashMap;

/** Hears the sizes LocalContentsTask found on the device, by data class. */
public interface ILocalContentsTaskCompleted {

    void onTaskCompleted(HashMap<String, Long> result);
}
