/*
 * Static lookup tables that translate between MIME types, file extensions, numeric
 * container/format codes and codec names. A static initializer first fills a MIME-keyed table of
 * format entries through registerFormat, then builds the extension-to-container and name-to-codec
 * maps. The public methods either read these maps or use fixed switch and conditional chains for
 * the reverse direction. Most lookups fold case and return 0 for null or empty input, and -1
 * (containers, formats) or 16384 (codecs) for unknown input.
 */
package com.altarel.IMP.format;

import com.altarel.util.PathUtils;

import java.util.HashMap;

public final class MediaFormats {
    /**
     * These extension lists are read only by getMediaCategory, which compares them
     * case-insensitively.
     */
    private static String[] AUDIO_EXTENSIONS = new String[] {
        "aac", "wma", "m4a", "mp3", "wav", "ra", "aif", "aiff"
    };
    private static String[] VIDEO_EXTENSIONS = new String[] {
        "3gp", "3gpp", "m4v", "mp4", "wmv", "asf", "avi", "divx", "mkv", "mov", "flv", "rm", "rv", "rmvb"
    };
    private static String[] IMAGE_EXTENSIONS = new String[] {
        "png", "bmp", "bm", "jpeg", "jpg", "jpe", "webp", "jp2", "tif", "tiff", "gif", "pict"
    };

    /**
     * One registered MIME type, where a formatCode of -1 marks a type with no numeric code.
     */
    private static class FormatEntry {
        public String[] extensions;
        public String defaultExtension;
        // 0 audio, 1 video, 2 image
        public int mediaCategory;
        public int formatCode;
    }

    /**
     * Keys are stored exactly as passed to registerFormat, while findEntry lowercases the query,
     * so a MIME key must be registered in lowercase to be found.
     */
    private static HashMap<String, FormatEntry> entriesByMime = new HashMap<>();
    private static HashMap<String, Integer> containerIds;
    private static HashMap<String, Integer> videoCodecIds;
    private static HashMap<String, Integer> audioCodecIds;

    static {
        // Aliases share one entry's values: for example, the three MP3 MIME types all map to code
        // 7 and default to mp3.
        registerFormat("audio/mpeg", 0, 7, new String[] { "mp3" }, null);
        registerFormat("audio/mpeg3", 0, 7, new String[] { "mp3" }, null);
        registerFormat("audio/x-mpeg-3", 0, 7, new String[] { "mp3" }, null);
        registerFormat("audio/x-pn-realaudio", 0, 9, new String[] { "ra" }, null);
        registerFormat("audio/aiff", 0, -1, new String[] { "aiff", "aif" }, "aiff");
        registerFormat("audio/x-aiff", 0, -1, new String[] { "aiff", "aif" }, "aiff");

        registerFormat("image/png", 2, 16, new String[] { "png" }, null);
        registerFormat("image/jpeg", 2, 14, new String[] { "jpeg", "jpg", "jpe" }, "jpg");
        registerFormat("image/pjpeg", 2, 14, new String[] { "jpeg", "jpg", "jpe" }, "jpg");
        registerFormat("image/jpeg2000", 2, 19, new String[] { "jp2", "jp2" }, "jp2");
        registerFormat("image/gif", 2, 15, new String[] { "gif" }, null);
        registerFormat("image/bmp", 2, 18, new String[] { "bmp", "bm" }, "bmp");
        registerFormat("image/x-windows-bmp", 2, 18, new String[] { "bmp", "bm" }, "bmp");
        registerFormat("image/tiff", 2, 17, new String[] { "tif", "tiff" }, "tiff");

        // An empty extension array leaves defaultExtension null, so getDefaultExtension returns
        // null for video/mpeg and video/ogg.
        registerFormat("video/mpeg", 1, -1, new String[0], null);
        registerFormat("video/mp4", 1, 1, new String[] { "mp4" }, null);
        registerFormat("video/ogg", 1, -1, new String[0], null);
        registerFormat("video/quicktime", 1, 2, new String[] { "mov" }, null);
        registerFormat("video/webm", 1, 12, new String[] {"webm" }, null);
        registerFormat("video/x-matroska", 1, 5, new String[] { "mkv" }, null);
        registerFormat("video/x-ms-wmv", 1, 10, new String[] { "wmv" }, null);
        registerFormat("video/flv", 1, 6, new String[] { "flv" }, null);
        registerFormat("video/x-flv", 1, 6, new String[] { "flv" }, null);
        registerFormat("application/vnd.rn-realmedia", 1, 9, new String[] { "rm", "rmvb", "rv" }, "rv");
        registerFormat("video/3gpp", 1, 1, new String[] {"3gp", "3gpp"}, "3gpp");
        registerFormat("video/3gpp2", 1, 1, new String[] {"3gp", "3gpp"}, "3gpp");
        registerFormat("application/x-troff-msvideo", 1, 4, new String[] { "avi" }, null);
        registerFormat("video/x-msvideo", 1, 4, new String[] { "avi" }, null);
        registerFormat("video/avi", 1, 4, new String[] { "avi" }, null);

        // The initial capacity equals the 27 keys added below. ts/m2ts, the three RealMedia
        // extensions, wmv/wma and the JPEG spellings each share one id.
        containerIds = new HashMap<>(27);
        containerIds.put("mp4", 1);
        containerIds.put("mov", 2);
        containerIds.put("dmf", 3);
        containerIds.put("avi", 4);
        containerIds.put("mkv", 5);
        containerIds.put("flv", 6);
        containerIds.put("mp3", 7);
        containerIds.put("ts", 8);
        containerIds.put("m2ts", 8);
        containerIds.put("bmp", 18);
        containerIds.put("rm", 9);
        containerIds.put("rv", 9);
        containerIds.put("rmvb", 9);
        containerIds.put("wmv", 10);
        containerIds.put("wma", 10);
        containerIds.put("jpg", 14);
        containerIds.put("jpeg", 14);
        containerIds.put("jpe", 14);
        containerIds.put("jif", 14);
        containerIds.put("jfif", 14);
        containerIds.put("jp2", 19);
        containerIds.put("gif", 15);
        containerIds.put("png", 16);
        containerIds.put("mpegps", 11);
        containerIds.put("mpegraw", 13);
        containerIds.put("tif", 17);
        containerIds.put("tiff", 17);

        videoCodecIds = new HashMap<>(13);
        // Each video codec id is a distinct power of two, from 1 to 4096.
        videoCodecIds.put("h264", 1);
        videoCodecIds.put("mpeg4", 2);
        videoCodecIds.put("vp6", 4);
        videoCodecIds.put("vp8", 8);
        videoCodecIds.put("rv7", 16);
        videoCodecIds.put("rv8", 32);
        videoCodecIds.put("rv9", 64);
        videoCodecIds.put("wmv1", 128);
        videoCodecIds.put("wmv2", 256);
        videoCodecIds.put("wmv3", 512);
        videoCodecIds.put("vc1", 1024);
        videoCodecIds.put("mp43", 2048);
        videoCodecIds.put("div2", 4096);

        // Audio codec ids are distinct powers of two from 1 to 512; some names are plain numbers,
        // such as "161".
        audioCodecIds = new HashMap<>();
        audioCodecIds.put("aac", 1);
        audioCodecIds.put("mp3", 2);
        audioCodecIds.put("ac3", 4);
        audioCodecIds.put("raac", 8);
        audioCodecIds.put("cook", 16);
        audioCodecIds.put("sipr", 32);
        audioCodecIds.put("atrc", 64);
        audioCodecIds.put("ralf", 128);
        audioCodecIds.put("161", 256);
        audioCodecIds.put("162", 512);
    }

    /**
     * Returns null for a null or unregistered MIME type, and also for registered types with no
     * extensions.
     */
    public static String getDefaultExtension(String mimeType) {
        FormatEntry entry = findEntry(mimeType);
        return entry != null ? entry.defaultExtension : null;
    }

    /**
     * Three outcomes: 0 for null or empty input, -1 for an unregistered type, otherwise the
     * entry's code, which can itself be -1 (for example audio/aiff). Example: "IMAGE/JPEG" is
     * lowercased by findEntry and yields 14.
     */
    public static int getMimeFormatCode(String mimeType) {
        int code = 0;

        if (mimeType == null || mimeType.length() == 0) {
            code = 0;
        } else {
            FormatEntry entry = findEntry(mimeType);
            code = entry != null ? entry.formatCode : -1;
        }
        return code;
    }

    /**
     * Tries the key as given, then lowercased, so "MP4" and "mp4" both give 1; null or empty gives
     * 0 and an unknown key gives -1.
     */
    public static int getContainerId(String key) {
        int val = 0;

        if (key == null || key.isEmpty())
            val = 0;
        else {
            Integer id = containerIds.get(key);
            if (id == null) {
                key = key.toLowerCase();
                id = containerIds.get(key);
            }
            val = id != null ? id : -1;
        }
        return val;
    }

    /**
     * Uses the container id numbering, but code 1 maps to m4v and 3 to divx, where
     * getExtensionForContainerId gives mp4 and dmf. Codes without a case, such as 8 or 11, return
     * null.
     */
    public static String getPreferredExtension(int formatCode) {
        switch (formatCode) {
            case 1: return "m4v";
            case 7: return "mp3";
            case 2: return "mov";
            case 4: return "avi";
            case 5: return "mkv";
            case 9: return "rm";
            case 10: return "wmv";
            case 3: return "divx";
            case 6: return "flv";
            case 17: return "tiff";
            case 14: return "jpg";
            case 16: return "png";
            case 15: return "gif";
            case 18: return "bmp";
            case 19: return "jp2";
            case 12: return "webm";
            default: return null;
        }
    }

    /**
     * Checks the video list, then audio, then image, and returns 1, 0 or 2 in FormatEntry's
     * category numbering, or -1 when the extension is in none of them.
     */
    public static int getMediaCategory(String path) {
        String extension = PathUtils.getExtension(path);

        for (String ext : VIDEO_EXTENSIONS) {
            if (ext.equalsIgnoreCase(extension)) {
                return 1;
            }
        }

        for (String ext : AUDIO_EXTENSIONS) {
            if (ext.equalsIgnoreCase(extension)) {
                return 0;
            }
        }

        for (String ext : IMAGE_EXTENSIONS) {
            if (ext.equalsIgnoreCase(extension)) {
                return 2;
            }
        }

        return -1;
    }


    /**
     * Reverse of audioCodecIds; only a single listed id matches, so 0, 16384 or a combination such
     * as 3 gives null.
     */
    public static String getAudioCodecName(int codec) {
        return (codec == 1) ? "aac" :
               (codec == 2) ? "mp3" :
               (codec == 4) ? "ac3" :
               (codec == 8) ? "raac" :
               (codec == 16) ? "cook" :
               (codec == 32) ? "sipr" :
               (codec == 64) ? "atrc" :
               (codec == 128) ? "ralf" :
               (codec == 256) ? "161" :
               (codec == 512) ? "162" :
                null;
    }

    /**
     * Same case fallback as getContainerId; null or empty gives 0, and an unknown name gives
     * 16384, a bit above every listed id.
     */
    public static int getAudioCodecId(String key) {
        int id = 0;

        if (key == null || key.isEmpty())
            id = 0;
        else {
            Integer val = audioCodecIds.get(key);
            if (val == null) {
                key = key.toLowerCase();
                val = audioCodecIds.get(key);
            }
            id = val != null ? val : 16384;
        }
        return id;
    }

    /**
     * Reverse of videoCodecIds; only a single listed id matches, so 0, 16384 or combined bits give
     * null.
     */
    public static String getVideoCodecName(int codec) {
        return (codec == 1) ? "h264" :
               (codec == 2) ? "mpeg4" :
               (codec == 4) ? "vp6" :
               (codec == 8) ? "vp8" :
               (codec == 16) ? "rv7" :
               (codec == 32) ? "rv8" :
               (codec == 64) ? "rv9" :
               (codec == 128) ? "wmv1" :
               (codec == 256) ? "wmv2" :
               (codec == 512) ? "wmv3" :
               (codec == 1024) ? "vc1" :
               (codec == 2048) ? "mp43" :
               (codec == 4096) ? "div2" :

                null;
    }

    /**
     * Null or empty gives 0, an unknown name gives 16384, and "H264" matches on the lowercased
     * retry.
     */
    public static int getVideoCodecId(String key) {
        int id = 0;

        if (key == null || key.isEmpty())
            id = 0;
        else {
            Integer val = videoCodecIds.get(key);
            if (val == null) {
                key = key.toLowerCase();
                val = videoCodecIds.get(key);
            }
            id = val != null ? val : 16384;
        }
        return id;
    }

    /**
     * Reverse of containerIds with one extension per id, so shared ids give a single spelling: 8
     * gives ts, 14 gives jpg and 17 gives tiff. Ids without a branch, such as 12, give null.
     */
    public static String getExtensionForContainerId(int id) {
        return (id == 1) ? "mp4" :
               (id == 2) ? "mov" :
               (id == 3) ? "dmf" :
               (id == 4) ? "avi" :
               (id == 5) ? "mkv" :
               (id == 6) ? "flv" :
               (id == 7) ? "mp3" :
               (id == 8) ? "ts" :
               (id == 9) ? "rm" :
               (id == 10) ? "wmv" :
               (id == 11) ? "mpegps" :
               (id == 13) ? "mpegraw" :
               (id == 14) ? "jpg" :
               (id == 19) ? "jp2" :
               (id == 15) ? "gif" :
               (id == 16) ? "png" :
               (id == 17) ? "tiff" :
               (id == 18) ?   "bmp" :
               null;
    }

    /**
     * Like getContainerId but without the null/empty check: an empty string is not a key, so it
     * yields -1 rather than 0.
     */
    public static int getExactContainerId(String ext) {
        int val = 0;

        Integer id = containerIds.get(ext);
        if (id == null) {
            ext = ext.toLowerCase();
            id = containerIds.get(ext);
        }
        val = id != null ? id : -1;

        return val;
    }


    /**
     * Uses the same id numbering and also covers 12 (video/webm), which has no key in
     * containerIds; unmatched ids give null.
     */
    public static String getMimeTypeForContainerId(int id) {
        return (id == 4) ? "video/x-msvideo" :
               (id == 3) ? "video/divx" :
               (id == 6) ? "video/x-flv" :
               (id == 5) ? "video/x-matroska" :
               (id == 2) ? "video/quicktime" :
               (id == 7) ? "audio/mpeg" :
               (id == 1) ? "video/mp4" :
               (id == 13) ? "video/mpeg" :
               (id == 11) ? "video/MP2P" :
               (id == 8) ? "video/mp2t" :
               (id == 9) ? "application/vnd.rn-realmedia" :
               (id == 12) ? "video/webm" :
               (id == 10) ? "video/x-ms-wmv" :
               (id == 16) ? "image/png" :
               (id == 14) ? "image/jpeg" :
               (id == 19) ? "image/jpeg2000" :
               (id == 15) ? "image/gif" :
               (id == 18) ? "image/bmp" :
               (id == 17) ? "image/tiff" :
               null;
    }

    /**
     * Input is lowercased before comparison, so "Video/MP4" gives 1. Both RealMedia types give 9,
     * null or empty gives 0, and anything else unlisted gives -1.
     */
    public static int getContainerIdForMime(String mime) {
        int ret = -1;
        if (mime == null || mime.isEmpty()) {
            ret = 0;
        } else {
            mime = mime.toLowerCase();
            ret = mime.equals("video/x-msvideo") ? 4 :
                  mime.equals("video/divx") ? 3 :
                  mime.equals("video/x-flv") ? 6 :
                  mime.equals("video/x-matroska") ? 5 :
                  mime.equals("video/quicktime") ? 2 :
                  mime.equals("audio/mpeg") ? 7 :
                  mime.equals("video/mp4") ? 1 :
                  mime.equals("video/mpeg") ? 13 :
                  mime.equals("video/mp2t") ? 8 :
                  mime.equals("application/vnd.rn-realmedia") ? 9 :
                  mime.equals("application/vnd.rn-realmedia-vbr") ? 9 :
                  mime.equals("video/webm") ? 12 :
                  mime.equals("video/x-ms-wmv") ? 10 :
                  mime.equals("image/png") ? 16 :
                  mime.equals("image/jpeg") ? 14 :
                  mime.equals("image/jpeg2000") ? 19 :
                  mime.equals("image/gif") ? 15 :
                  mime.equals("image/bmp") ? 18 :
                  mime.equals("image/tiff") ? 17 :
                  -1;
        }
        return ret;
    }

    /**
     * The default extension is the explicit one, else the first listed, else null for an empty
     * list; a later call with the same MIME replaces the earlier entry.
     */
    private static void registerFormat(String mimeType, int mediaCategory, int formatCode, String[] extensions, String defaultExtension) {
        FormatEntry entry = new FormatEntry();
        entry.extensions = extensions;
        entry.defaultExtension = defaultExtension != null ? defaultExtension : (extensions.length > 0 ? extensions[0] : null);
        entry.mediaCategory = mediaCategory;
        entry.formatCode = formatCode;
        entriesByMime.put(mimeType, entry);
    }

    private static FormatEntry findEntry(String mimeType) {
        // Null-safe, and it lowercases only the query, not the stored keys.
        return mimeType != null ? entriesByMime.get(mimeType.toLowerCase()) : null;
    }
}
