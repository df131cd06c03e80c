/*
 * Fills a HashMap from extension to icon id once, in its constructor, and adds nothing afterwards.
 * Since the class is a HashMap, callers can still put or remove entries on an instance, and that
 * changes only that instance. HashMap accepts null values, which is what lets a known extension
 * carry no icon.
 */
package com.bridato.syncdrive.android.ui.application;

import com.bridato.syncdrive.android.ui.R;

import java.util.HashMap;

/**
 * Maps a lowercase extension without its dot to a drawable id. Lookup is case-sensitive. Known
 * types without an icon map to null, so get returns null for them and for unknown extensions
 * alike; only containsKey tells them apart. Several keys share one icon, for example "txt" and
 * "text", or "doc" and "dotx".
 */
final class FileTypeIconMap extends HashMap<String, Integer> {

    /**
     * Each put adds an independent entry. Order would matter only if a key appeared twice, since
     * the later put would win, but no key repeats here.
     */
    FileTypeIconMap()
    {
        put( "pdf", R.drawable.ac );
        put( "rar", R.drawable.ai );
        put( "rdf", null );
        put( "rss", null );
        put( "zip", R.drawable.as );
        put( "doc", R.drawable.O );
        put( "dot", R.drawable.Q );
        put( "docx", R.drawable.P );
        put( "dotx", R.drawable.O );
        put( "xls", R.drawable.ap );
        put( "xlsx", R.drawable.aq );
        // xlt and xltx take the same drawable as xls, not the one xlsx uses.
        put( "xlt", R.drawable.ap );
        put( "xltx", R.drawable.ap );
        put( "pps", R.drawable.ae );
        put( "ppt", R.drawable.af );
        put( "pptx", R.drawable.ag );
        // pot, potx and ppsx all reuse the pps drawable, so ppt and pptx are the only PowerPoint
        // keys with their own.
        put( "pot", R.drawable.ae );
        put( "potx", R.drawable.ae );
        put( "ppsx", R.drawable.ae );
        put( "ps", R.drawable.ah );
        put( "rtf", R.drawable.aj );
        put( "xhtml", null );
        put( "xmf", null );
        put( "mxmf", null );
        put( "mpga", null );
        put( "mpega", null );
        put( "mp2", null );
        put( "mp3", R.drawable.X );
        put( "m4a", null );
        put( "wav", null );
        put( "bmp", R.drawable.K );
        put( "gif", R.drawable.S );
        // jpeg and jpg point to different drawables while jpe has none, so these three spellings
        // get three different results.
        put( "jpeg", R.drawable.V );
        put( "jpg", R.drawable.W );
        put( "jpe", null );
        put( "png", R.drawable.ad );
        put( "csv", R.drawable.M );
        put( "css", R.drawable.L );
        put( "htm", R.drawable.T );
        put( "html", R.drawable.U );
        // Keys such as 323 and 3g2 start with digits. They are plain strings and are matched
        // exactly like the others.
        put( "323", null );
        put( "uls", null );
        put( "txt", R.drawable.al );
        put( "asc", null );
        put( "text", R.drawable.al );
        put( "diff", null );
        put( "po", null );
        // rtx reuses the rtf drawable.
        put( "rtx", R.drawable.aj );
        put( "phps", null );
        put( "tsv", null );
        put( "xml", R.drawable.ar );
        put( "cls", null );
        put( "vcs", null );
        put( "vcf", null );
        put( "3g2", R.drawable.I );
        put( "dv", null );
        put( "m4v", null );
        put( "mpeg", null );
        put( "mpg", null );
        put( "mpe", null );
        put( "mp4", R.drawable.Y );
        put( "wm", null );
        put( "wmv", null );
        put( "wmx", null );
        put( "wvx", null );
        put( "avi", R.drawable.J );
        put( "wpd", R.drawable.am );
        put( "wps", R.drawable.an );
        put( "wpt", R.drawable.ao );
        put( "odp", R.drawable.Z );
        put( "ods", R.drawable.aa );
        put( "odt", R.drawable.ab );
    }
}
