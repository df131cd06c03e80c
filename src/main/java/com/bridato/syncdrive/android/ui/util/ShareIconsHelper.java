package com.bridato.syncdrive.android.ui.util;

import com.bridato.syncdrive.android.ui.R;

import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Maps lowercase file extensions to drawable ids, with one map for regular icons and one for
 * thumbnails. Callers pass a fallback icon that is used when nothing matches.
 */
@Singleton
public class ShareIconsHelper {

    /**
     * Dictionary of icons (integers) associated with file types. E.g. Extension: "pdf",
     * value: RESID_PDF_ICON. When an extension is not found in the dictionary,
     * the given default icon will be used.
     */
    private HashMap<String, Integer> defaultIcons;
    /**
     * Used when isForThumbs is true. Its keys match defaultIcons entry for entry, so an extension
     * added to one map should be added to the other.
     */
    private HashMap<String, Integer> alternateIcons;

    @Inject
    public ShareIconsHelper() {
        defaultIcons = new HashMap<>();

        //General
        defaultIcons.put("pdf", R.drawable.ba); //application/pdf .pdf Adobe Portable Document Format
        defaultIcons.put("rar", R.drawable.bm); //application/rar .rar
        // A null value has the same effect as a missing key: getIconResId returns the caller's
        // default. The key is kept so the list of known extensions stays complete.
        defaultIcons.put("rdf", null); //application/rdf+xml
        defaultIcons.put("rss", null); //application/rss+xml .rss
        defaultIcons.put("zip", R.drawable.bE); //application/zip .zip

        //Office
        defaultIcons.put("doc", R.drawable.aA); //application/msword, application/vnd.ms-word .doc (Microsoft Word up to 2007)
        defaultIcons.put("dot", R.drawable.aE); //application/msword, application/vnd.ms-word .dot (Microsoft Word Template)
        defaultIcons.put("docx", R.drawable.aC); //application/vnd.openxmlformats-officedocument.wordprocessingml.document .docx (Microsoft Word 2007 and newer)
        defaultIcons.put("dotx", R.drawable.aA); //application/vnd.openxmlformats-officedocument.wordprocessingml.template
        // Templates share the drawable of their base format: xlt and xltx use the xls icon, and
        // pot, potx and ppsx use the pps icon.
        defaultIcons.put("xls", R.drawable.by); //application/msexcel, application/x-msexcel, application/vnd.ms-excel, application/x-excel, application/x-dos_ms_excel, application/xls, application/x-xls
        defaultIcons.put("xlsx", R.drawable.bA); //application/vnd.openxmlformats-officedocument.spreadsheetml.sheet .xlsx (Microsoft Excel 2007 and newer)
        defaultIcons.put("xlt", R.drawable.by); //application/x-vnd.ms-excel .xlt (Microsoft Excel Template up to 2007)
        defaultIcons.put("xltx", R.drawable.by); //application/vnd.openxmlformats-officedocument.spreadsheetml.template
        defaultIcons.put("pps", R.drawable.be); //application/mspowerpoint, application/vnd.mspowerpoint
        defaultIcons.put("ppt", R.drawable.bg); //vnd.ms-powerpoint .ppt PowerPoint-Files
        defaultIcons.put("pptx", R.drawable.bi); //application/vnd.openxmlformats-officedocument.presentationml.presentation
        defaultIcons.put("pot", R.drawable.be); //application/mspowerpoint, application/vnd.mspowerpoint
        defaultIcons.put("potx", R.drawable.be); //application/vnd.openxmlformats-officedocument.presentationml.template
        defaultIcons.put("ppsx", R.drawable.be); //application/vnd.openxmlformats-officedocument.presentationml.slideshow
        defaultIcons.put("ps", R.drawable.bk); //application/ps, application/x-postscript .ps PostScript Files
        defaultIcons.put("rtf", R.drawable.bo); //application/rtf, application/x-rtf .rtf Rich Text Format

        defaultIcons.put("xhtml", null);
        defaultIcons.put("xmf", null);
        defaultIcons.put("mxmf", null);

        //Music
        defaultIcons.put("mpga", null);
        defaultIcons.put("mpega", null);
        defaultIcons.put("mp2", null);
        defaultIcons.put("mp3", R.drawable.aQ);
        defaultIcons.put("m4a", null);
        defaultIcons.put("wav", null);

        //Image
        defaultIcons.put("bmp", R.drawable.av);
        defaultIcons.put("gif", R.drawable.aG);
        defaultIcons.put("jpeg", R.drawable.aM);
        defaultIcons.put("jpg", R.drawable.aO);
        defaultIcons.put("jpe", null);
        defaultIcons.put("png", R.drawable.bc);

        //Text
        defaultIcons.put("csv", R.drawable.ax);
        defaultIcons.put("css", null);
        defaultIcons.put("htm", R.drawable.aI); //text/html .htm (HTML Document)
        defaultIcons.put("html", R.drawable.aK); //text/html .html (HTML Document)
        defaultIcons.put("323", null);
        defaultIcons.put("uls", null);
        defaultIcons.put("txt", R.drawable.bq); //text/plain .txt (Plain Text File)
        defaultIcons.put("asc", null);
        defaultIcons.put("text", R.drawable.bq); //text/plain .text (Plain Text File)
        defaultIcons.put("diff", null);
        defaultIcons.put("po", null);
        defaultIcons.put("rtx", null);
        defaultIcons.put("phps", null);
        defaultIcons.put("tsv", null);
        defaultIcons.put("xml", R.drawable.bC);
        defaultIcons.put("cls", null);
        defaultIcons.put("vcs", null);
        defaultIcons.put("vcf", null);

        defaultIcons.put("3g2", R.drawable.at);
        defaultIcons.put("dv", null);

        //Video
        defaultIcons.put("m4v", null);
        defaultIcons.put("mpeg", null);
        defaultIcons.put("mpg", null);
        defaultIcons.put("mpe", null);
        defaultIcons.put("mp4", R.drawable.aS);
        defaultIcons.put("wm", null);
        defaultIcons.put("wmv", null);
        defaultIcons.put("wmx", null);
        defaultIcons.put("wvx", null);
        defaultIcons.put("avi", null);

        defaultIcons.put("wpd", R.drawable.bs);
        defaultIcons.put("wps", R.drawable.bu);
        defaultIcons.put("wpt", R.drawable.bw);

        //Opensource
        defaultIcons.put("odp", R.drawable.aU);
        defaultIcons.put("ods", R.drawable.aW);
        defaultIcons.put("odt", R.drawable.aY);


        // Built in the same order and with the same keys as defaultIcons; each value is the
        // thumbnail variant of the drawable at the same key.
        alternateIcons = new HashMap<>();

        //General
        alternateIcons.put("pdf", R.drawable.bb); //application/pdf .pdf Adobe Portable Document Format
        alternateIcons.put("rar", R.drawable.bn); //application/rar .rar
        alternateIcons.put("rdf", null); //application/rdf+xml
        alternateIcons.put("rss", null); //application/rss+xml .rss
        alternateIcons.put("zip", R.drawable.bF); //application/zip .zip

        //Office
        alternateIcons.put("doc", R.drawable.aB); //application/msword, application/vnd.ms-word .doc (Microsoft Word up to 2007)
        alternateIcons.put("dot", R.drawable.aF); //application/msword, application/vnd.ms-word .dot (Microsoft Word Template)
        alternateIcons.put("docx", R.drawable.aD); //application/vnd.openxmlformats-officedocument.wordprocessingml.document .docx (Microsoft Word 2007 and newer)
        alternateIcons.put("dotx", R.drawable.aB); //application/vnd.openxmlformats-officedocument.wordprocessingml.template
        alternateIcons.put("xls", R.drawable.bz); //application/msexcel, application/x-msexcel, application/vnd.ms-excel, application/x-excel, application/x-dos_ms_excel, application/xls, application/x-xls
        alternateIcons.put("xlsx", R.drawable.bB); //application/vnd.openxmlformats-officedocument.spreadsheetml.sheet .xlsx (Microsoft Excel 2007 and newer)
        alternateIcons.put("xlt", R.drawable.bz); //application/x-vnd.ms-excel .xlt (Microsoft Excel Template up to 2007)
        alternateIcons.put("xltx", R.drawable.bz); //application/vnd.openxmlformats-officedocument.spreadsheetml.template
        alternateIcons.put("pps", R.drawable.bf); //application/mspowerpoint, application/vnd.mspowerpoint
        alternateIcons.put("ppt", R.drawable.bh); //vnd.ms-powerpoint .ppt PowerPoint-Files
        alternateIcons.put("pptx", R.drawable.bj); //application/vnd.openxmlformats-officedocument.presentationml.presentation
        alternateIcons.put("pot", R.drawable.bf); //application/mspowerpoint, application/vnd.mspowerpoint
        alternateIcons.put("potx", R.drawable.bf); //application/vnd.openxmlformats-officedocument.presentationml.template
        alternateIcons.put("ppsx", R.drawable.bf); //application/vnd.openxmlformats-officedocument.presentationml.slideshow
        alternateIcons.put("ps", R.drawable.bl); //application/ps, application/x-postscript .ps PostScript Files
        alternateIcons.put("rtf", R.drawable.bp); //application/rtf, application/x-rtf .rtf Rich Text Format

        alternateIcons.put("xhtml", null);
        alternateIcons.put("xmf", null);
        alternateIcons.put("mxmf", null);

        //Music
        alternateIcons.put("mpga", null);
        alternateIcons.put("mpega", null);
        alternateIcons.put("mp2", null);
        alternateIcons.put("mp3", R.drawable.aR);
        alternateIcons.put("m4a", null);
        alternateIcons.put("wav", null);

        //Image
        alternateIcons.put("bmp", R.drawable.aw);
        alternateIcons.put("gif", R.drawable.aH);
        alternateIcons.put("jpeg", R.drawable.aN);
        alternateIcons.put("jpg", R.drawable.aP);
        alternateIcons.put("jpe", null);
        alternateIcons.put("png", R.drawable.bd);

        //Text
        alternateIcons.put("csv", R.drawable.ay);
        alternateIcons.put("css", null);
        alternateIcons.put("htm", R.drawable.aJ); //text/html .htm (HTML Document)
        alternateIcons.put("html", R.drawable.aL); //text/html .html (HTML Document)
        alternateIcons.put("323", null);
        alternateIcons.put("uls", null);
        alternateIcons.put("txt", R.drawable.br); //text/plain .txt (Plain Text File)
        alternateIcons.put("asc", null);
        alternateIcons.put("text", R.drawable.br); //text/plain .text (Plain Text File)
        alternateIcons.put("diff", null);
        alternateIcons.put("po", null);
        alternateIcons.put("rtx", null);
        alternateIcons.put("phps", null);
        alternateIcons.put("tsv", null);
        alternateIcons.put("xml", R.drawable.bD);
        alternateIcons.put("cls", null);
        alternateIcons.put("vcs", null);
        alternateIcons.put("vcf", null);

        alternateIcons.put("3g2", R.drawable.au);
        alternateIcons.put("dv", null);

        //Video
        alternateIcons.put("m4v", null);
        alternateIcons.put("mpeg", null);
        alternateIcons.put("mpg", null);
        alternateIcons.put("mpe", null);
        alternateIcons.put("mp4", R.drawable.aT);
        alternateIcons.put("wm", null);
        alternateIcons.put("wmv", null);
        alternateIcons.put("wmx", null);
        alternateIcons.put("wvx", null);
        alternateIcons.put("avi", null);

        alternateIcons.put("wpd", R.drawable.bt);
        alternateIcons.put("wps", R.drawable.bv);
        alternateIcons.put("wpt", R.drawable.bx);

        //Opensource
        alternateIcons.put("odp", R.drawable.aV);
        alternateIcons.put("ods", R.drawable.aX);
        alternateIcons.put("odt", R.drawable.aZ);

    }

    /**
     * Returns defaultIcon when the extension is null or empty, not in the map, mapped to null, or
     * mapped to the excluded drawable (bK for thumbnails, az otherwise). For example, ("PDF", d,
     * false) returns R.drawable.ba, while ("mp2", d, true) returns d.
     */
    public final int getIconResId(String extension, int defaultIcon, boolean isForThumbs) {
        int ret = defaultIcon;

        if ((extension != null) && (!extension.isEmpty())) {
            // All keys are lowercase, so this lets "JPG" and "jpg" match the same entry.
            extension = extension.toLowerCase();

            if (isForThumbs) {
                if (alternateIcons.containsKey(extension)) {
                    Integer entry = alternateIcons.get(extension);
                    // R.drawable.bK is an int, so entry is unboxed and compared by value, not by
                    // reference. The null check must come first, or unboxing would throw.
                    if ((entry != null) && (entry != R.drawable.bK)) {
                        ret = entry;
                    }
                }
            } else {
                if (defaultIcons.containsKey(extension)) {
                    Integer entry = defaultIcons.get(extension);
                    // Same rule as the thumbnail branch, using az as the excluded drawable.
                    if ((entry != null) && (entry != R.drawable.az)) {
                        ret = entry;
                    }
                }
            }
        }

        return ret;
    }

}
