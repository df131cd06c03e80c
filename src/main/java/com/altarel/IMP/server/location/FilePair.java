/*
 * Holds a primary and a secondary File behind two read-only getters; the class declares no setters
 * and no constructor parameters.
 */
package com.altarel.IMP.server.location;

import java.io.File;

public class FilePair
{
    private File secondary;
    private File primary;

    public File getSecondary()
    {
        return this.secondary;
    }

    public File getPrimary()
    {
        return this.primary;
    }
}
