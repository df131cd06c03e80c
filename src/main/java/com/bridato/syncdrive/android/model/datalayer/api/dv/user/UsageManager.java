/*
 * Declares one call that yields a Usage, choosing by a boolean flag and taking a boxed request id.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.Usage;

public interface UsageManager {
    Usage getUsage(boolean pPreviousUsage, Long requestID) throws ModelException;
}
