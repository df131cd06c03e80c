package com.bridato.syncdrive.android.model.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.util.Arrays;

import javax.inject.Inject;

/**
 * The app's own signing certificate: sent as "cert_bytes" with the broadcasts and intents the app
 * hands to its other components, and compared with what an incoming intent carries.
 */
public class PackageSignatureHelper {

    private final Context context;

    @Inject
    public PackageSignatureHelper(Context context) {
        this.context = context;
    }

    /** The encoded first signing certificate of this package, or null when the package has none. */
    public byte[] getCertificateBytes() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return null;
            }
            return signatures[0].toByteArray();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Whether the given bytes are this package's certificate; a missing certificate is not valid. */
    public boolean isValidSignature(byte[] certificateBytes) {
        byte[] own = getCertificateBytes();
        return certificateBytes != null && own != null && Arrays.equals(own, certificateBytes);
    }
}
