/*
 * Non-instantiable class with a private constructor and no other members.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

@SuppressWarnings("ucd")
public final class ConstantsJson {

    private ConstantsJson() {
    }
}
