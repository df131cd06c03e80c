/*
 * Sorts content into the media types SONG, PICTURE, MOVIE or DOCUMENT using its MIME type or file
 * extension, and maps extensions to MIME types. The MIME type lists and the picture and movie
 * extensions are fixed in code. The song and document extension lists are loaded lazily from
 * ApiConfigManager. The extension-to-MIME table is built on first use and reused after that.
 */
package com.bridato.syncdrive.android.model.gui.description;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ConfigChangedType;

import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TypeRecognized {

    private final ApiConfigManager configManager;
    /**
     * Set once the extension-to-MIME table has been filled, so it is built only once.
     */
    private boolean extensionMimeTypesLoaded;
    /**
     * Stays false until the config reports a change type that allows loading. Until then, every
     * call tries again.
     */
    private boolean configListsLoaded;
    /**
     * These are the only video types that isSupportedVideoMimeType accepts. isVideoMimeType
     * accepts any "video/" type.
     */
    private final String[] videoMimeTypes = { "video/mp4", "video/3gpp2", "video/3gpp" };
    private final String[] pictureExtensions = { "jpeg", "jpg", "gif", "png", "bmp" };
    private final String[] movieExtensions = { "mov", "mp4", "mpeg", "mpg", "wmv", "3gp", "flv", "asf", "3g2", "avi" };
    /**
     * Matched by exact, case-sensitive equality, so a type with parameters, such as "text/plain;
     * charset=utf-8", does not match.
     */
    private String[] documentMimeTypes = { "text/css", "text/html", "text/plain", "text/richtext", "text/rtf",
            "text/sgml", "text/tab-separated-values", "text/vnd.sun.j2me.app-descriptor",
            "text/x-setext", "text/xml", "application/excel", "application/msword", "application/pdf",
            "application/zip", "application/rtf", "application/vnd.ms-excel xlc",
            "application/vnd.ms-powerpoint", "application/vnd.ms-excel", 
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation"};
    /**
     * Filled by loadConfigLists from comma-separated config strings. These are null until loading
     * succeeds.
     */
    private String[] songExtensions;
    private String[] documentExtensions;
    private HashMap<String, String> extensionMimeTypes;

    @Inject
    public TypeRecognized(ApiConfigManager configManager) {
        this.configManager = configManager;
    }

    /**
     * Loads only when the config change type is CARRIER_AND_CLIENT or CLIENT. Otherwise it returns
     * false, and the song and document checks report no match. Entries are split on commas without
     * trimming, so "mp3, wav" gives " wav", which does not equal "wav".
     */
    private boolean loadConfigLists() {
        if (!configListsLoaded) {
            if (ConfigChangedType.CARRIER_AND_CLIENT == configManager.getConfigChangedType()
                    || ConfigChangedType.CLIENT == configManager.getConfigChangedType()) {
                songExtensions = configManager.getSongExtensions().split(",");
                documentExtensions = configManager.getDocumentExtensions().split(",");
                configListsLoaded = true;
            }
        }

        return configListsLoaded;
    }

    /**
     * The prefix check is case-sensitive, so "Image/png" is not treated as an image.
     */
    public static boolean isImageMimeType(String contentType) {
        return (contentType != null && contentType.startsWith("image/"));
    }

    /**
     * Accepts any "audio/" type, plus exactly "application/ogg".
     */
    public static boolean isAudioMimeType(String contentType) {
        return (contentType != null && (contentType.startsWith("audio/") || "application/ogg"
                .equals(contentType)));
    }

    public static boolean isVideoMimeType(String contentType) {
        return (contentType != null && contentType.startsWith("video/"));
    }

    public final boolean isDocumentMimeType(String contentType) {
        if (contentType != null) {

            for (String documentMimeType : documentMimeTypes) {
                if (contentType.equals(documentMimeType)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * For example, "video/mp4" matches but "video/webm" does not, even though isVideoMimeType
     * accepts both.
     */
    public final boolean isSupportedVideoMimeType(String contentType) {
        if (contentType != null) {
            for (String videoMimeType : videoMimeTypes) {
                if (contentType.equals(videoMimeType)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Compares without regard to case, so "JPG" matches. The extension is expected without a
     * leading dot, so ".jpg" does not match.
     */
    public final boolean isPictureExtension(String extension) {
        if (extension != null) {
            for (String pictureExtension : pictureExtensions) {
                if (extension.equalsIgnoreCase(pictureExtension)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns false whenever the configured lists have not been loaded yet.
     */
    public final boolean isSongExtension(String extension) {
        if (extension != null && loadConfigLists()) {
            for (String songExtension : songExtensions) {
                if (extension.equalsIgnoreCase(songExtension)) {
                    return true;
                }
            }
        }

        return false;
    }

    public final boolean isMovieExtension(String extension) {
        if (extension != null) {
            for (String movieExtension : movieExtensions) {
                if (extension.equalsIgnoreCase(movieExtension)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Like isSongExtension, this depends on loadConfigLists and gives false before the config
     * lists are available.
     */
    public final boolean isDocumentExtension(String extension) {
        if (extension != null && loadConfigLists()) {
            for (String documentExtension : documentExtensions) {
                if (extension.equalsIgnoreCase(documentExtension)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The MIME type is checked first and the extension only if no MIME check matches. So
     * contentType "application/pdf" with extension "mp3" gives "DOCUMENT", while a null content
     * type with "mp3" depends on the configured song list. Returns null when nothing matches.
     */
    public final String getMediaType(String contentType, String extension) {
        if (isAudioMimeType(contentType)) {
            return "SONG";
        } else if (isImageMimeType(contentType)) {
            return "PICTURE";
        } else if (isVideoMimeType(contentType)) {
            return "MOVIE";
        } else if (isDocumentMimeType(contentType)) {
            return "DOCUMENT";
        }

        if (isSongExtension(extension)) {
            return "SONG";
        } else if (isPictureExtension(extension)) {
            return "PICTURE";
        } else if (isMovieExtension(extension)) {
            return "MOVIE";
        } else if (isDocumentExtension(extension)) {
            return "DOCUMENT";
        }

        return null;
    }

    private void putMimeType(String type, String value) {
        extensionMimeTypes.put(type, value);
    }

    /**
     * Fills the table on the first call and returns the same map afterwards. All keys are lower
     * case.
     */
    private HashMap<String, String> getExtensionMimeTypes() {
        if (extensionMimeTypesLoaded) {
            return extensionMimeTypes;
        }

        extensionMimeTypes = new HashMap<>();
        putMimeType("pdf" , "application/pdf");
        putMimeType("rar" , "application/rar");
        putMimeType("rdf" , "application/rdf+xml");
        putMimeType("rss" , "application/rss+xml");
        putMimeType("zip" , "application/zip");
        putMimeType("doc" , "application/msword");
        putMimeType("dot" , "application/msword");
        putMimeType("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        putMimeType("dotx", "application/vnd.openxmlformats-officedocument.wordprocessingml.template");
        putMimeType("xls" , "application/vnd.ms-excel");
        putMimeType("xlt" , "application/vnd.ms-excel");
        putMimeType("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        putMimeType("xltx", "application/vnd.openxmlformats-officedocument.spreadsheetml.template");
        putMimeType("ppt" , "application/vnd.ms-powerpoint");
        putMimeType("pot" , "application/vnd.ms-powerpoint");
        putMimeType("pps" , "application/vnd.ms-powerpoint");
        putMimeType("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        putMimeType("potx", "application/vnd.openxmlformats-officedocument.presentationml.template");
        putMimeType("ppsx", "application/vnd.openxmlformats-officedocument.presentationml.slideshow");
        putMimeType("ps"  , "application/postscript");
        putMimeType("xhtml", "application/xhtml+xml");
        putMimeType("xmf" , "audio/midi");
        putMimeType("mxmf", "audio/mobile-xmf");
        putMimeType("mpga", "audio/mpeg");
        putMimeType("mpega", "audio/mpeg");
        putMimeType("mp2" , "audio/mpeg");
        putMimeType("mp3" , "audio/mpeg");
        putMimeType("m4a" , "audio/mpeg");
        putMimeType("wav" , "audio/x-wav");
        putMimeType("bmp" , "image/bmp");
        putMimeType("gif" , "image/gif");
        putMimeType("jpeg", "image/jpeg");
        putMimeType("jpg" , "image/jpeg");
        putMimeType("jpe" , "image/jpeg");
        putMimeType("png" , "image/png");
        putMimeType("csv" , "text/comma-separated-values");
        putMimeType("css" , "text/css");
        putMimeType("htm" , "text/html");
        putMimeType("html", "text/html");
        putMimeType("323" , "text/h323");
        putMimeType("uls" , "text/iuls");
        putMimeType("txt" , "text/plain");
        putMimeType("asc" , "text/plain");
        putMimeType("text", "text/plain");
        putMimeType("diff", "text/plain");
        putMimeType("po"  , "text/plain");
        putMimeType("rtx" , "text/richtext");
        putMimeType("rtf" , "text/rtf");
        putMimeType("phps", "text/text");
        putMimeType("tsv" , "text/tab-separated-values");
        putMimeType("xml" , "text/xml");
        putMimeType("cls" , "text/x-tex");
        putMimeType("vcs" , "text/x-vcalendar");
        putMimeType("vcf" , "text/x-vcard");
        putMimeType("3g2" , "video/3gpp2");
        putMimeType("dv"  , "video/dv");
        putMimeType("m4v" , "video/m4v");
        putMimeType("mpeg", "video/mpeg");
        putMimeType("mpg" , "video/mpeg");
        putMimeType("mpe" , "video/mpeg");
        putMimeType("mp4" , "video/mp4");
        putMimeType("wm"  , "video/x-ms-wm");
        putMimeType("wmv" , "video/x-ms-wmv");
        putMimeType("wmx" , "video/x-ms-wmx");
        putMimeType("wvx" , "video/x-ms-wvx");
        putMimeType("avi" , "video/x-msvideo");
        putMimeType("wpd" , "application/wordperfect");
        putMimeType("wps" , "application/vnd.ms-works");
        putMimeType("wpt" , "application/octet-stream");

        extensionMimeTypesLoaded = true;
        return extensionMimeTypes;
    }

    public final String getMimeTypeForExtension(String extension) {
        // Lookup is case-sensitive: "pdf" gives "application/pdf" but "PDF" gives null. A null or
        // unknown extension also gives null, because containsKey is false.
        return !getExtensionMimeTypes().containsKey(extension) ? null : getExtensionMimeTypes().get(extension);
    }
}
