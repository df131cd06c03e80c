/*
 * Bit set of versit property parameters: flag 1 adds quoted-printable encoding, 2 the UTF-8
 * charset, and 4 Base64 encoding. addFlag ORs bits in, and toString renders them in that order, so
 * flags 3 give ";ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8".
 */
package com.torsavio.syncml.sdk.datacodecs.versit;

public final class VersitOptions {
    private int flags = 0;

    public VersitOptions() {
        this.flags = 0;
    }

    public VersitOptions(int flags) {
        this.flags = flags;
    }

    public final void addFlag(int flag) {
        this.flags |= flag;
    }

    /**
     * True when any bit of mask is set, not only when all of them are.
     */
    public final boolean hasFlag(int mask) {
        return (this.flags & mask) != 0;
    }

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        if ((this.flags & 1) != 0) {
            stringBuilder.append(";ENCODING=QUOTED-PRINTABLE");
        }
        if ((this.flags & 2) != 0) {
            stringBuilder.append(";CHARSET=UTF-8");
        }
        if ((this.flags & 4) != 0) {
            stringBuilder.append(";ENCODING=BASE64");
        }
        return stringBuilder.toString();
    }
}
