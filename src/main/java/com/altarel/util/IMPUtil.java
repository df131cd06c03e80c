package com.altarel.util;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.device.User;
import com.altarel.IMP.device.cloud.CloudEnvironment;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.viewcontroller.DeviceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * IMPUtil is a collection of utility methods.
 */
public final class IMPUtil {

    public final static Uri PLAY_STORE_MARKET_URI = Uri.parse("market://details?id=com.altarel.RealPlayerCloud");
    public final static Uri PLAY_STORE_WEB_URI = Uri.parse("https://play.google.com/store/apps/details?id=com.altarel.RealPlayerCloud");

    /**
     * Discards every uncaught throwable, so a thread using this handler ends without any report.
     */
    public final static Thread.UncaughtExceptionHandler IGNORING_EXCEPTION_HANDLER = new Thread.UncaughtExceptionHandler() {
        @Override
        public final void uncaughtException(Thread thread, Throwable throwable) {
            //  intentionally left empty
        }
    };

    // enables the debug output of the phone number normalization
    protected static boolean debugLogging = true;

    /**
     * Provides a URL for the Realtimes service.
     */
    @SuppressWarnings("UseInValueOf")
    public static URL buildRealtimesUrl(String path) {
        URL url = null;
        // Every URL built here uses this scheme. There is no fallback to another one.
        String protocol = "https";  //  assume the Realtimes endpoint always uses HTTPS

        try {
            // The authority is "realtimes." followed by the host of the current cloud environment.
            // The path argument becomes the file part of the URL.
            StringBuilder sb = new StringBuilder("realtimes");
            sb.append('.');
            sb.append(CloudEnvironment.getCurrent().getHost());
            String authority = sb.toString();
            url = new URL(protocol, authority, path);
        } catch (MalformedURLException murle) {
            //  won't happen - -but turn it into an unchecked exception if it does
            throw new RuntimeException("cannot build URL", murle);
        }

        return url;
    }

    /**
     * Stashes specified string in the clipboard.
     *
     * @param label is "a user-visible label for the clip data"
     * @param text is the text to stash in the clipboard.
     */
    public static void copyToClipboard(final String label, final String text){
        AppContext.getInstance().runOnActivity(new Runnable() {
            @Override
            public void run() {
                // This runs inside the Runnable, so the clipboard is accessed only when
                // runOnActivity invokes it.
                ClipboardManager clipboard = (ClipboardManager) AppContext.getInstance().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText(label, text); // Creates a new text clip to put on the clipboard
                clipboard.setPrimaryClip(clip);
            }
        });
    }

    /**
     * Converts a string to an all-lower case, strips accents pre-composed accents.
     * The text is assumed to have NFC normalization.
     *
     * @param s contains the string to normalize.
     * @return the lowercase and accent-stripped version of the parameter string.
     */
    public static String toLowerAndStripAccents(String s) {
        // A null input returns "" rather than null.
        String normalized = ""; //  s should not be null but let's protect against it

        if (s != null) {

            // toLowerCase() uses the default locale, so the lower-casing can differ between device
            // locales.
            normalized = s.toLowerCase();

            // Locate first non-ASCII character
            boolean isASCII = true;
            int length = normalized.length();
            // This is a fast path. Pure ASCII text has no accents, so the Normalizer pass is
            // skipped.
            for (int offset = 0; offset < length; offset++) {
                int c = normalized.codePointAt(offset);
                if (c >= 128) {
                    isASCII = false;
                    break;
                }
            }

            if (!isASCII) {
                // normalize so pre-composed characters are converted to base character
                // and its combining marks
                normalized = Normalizer.normalize(normalized, Normalizer.Form.NFD );
                // remove combining marks
                normalized = normalized.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
            }
        }

        return normalized;
    }

    /**
     * @return is true if the app is built as debuggable.
     */
    public static boolean isDebuggable() {
        return (0 != (AppContext.getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    public static boolean isOnMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public static String getLocaleTag() {
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        String country = locale.getCountry();
        // The result looks like "en-US", or just "fr" when the locale has no country. The initial
        // capacity of 6 fits the common lang-COUNTRY form.
        StringBuilder tag = new StringBuilder(6);
        if (lang != null) {
            tag.append(lang);
            if (country != null && country.length() > 0) {
                tag.append('-');
            }
            tag.append(country);
        }
        return tag.toString();
    }

    public static boolean isEnglishLocale() {
        // A locale with no country gives "en" with no hyphen, and so is not treated as English
        // here.
        return getLocaleTag().contains("en-");
    }

    /**
     * matches() requires the whole value to fit. The domain needs at least one dot, and each label
     * must start with a letter or digit.
     */
    private static final Pattern EMAIL_PATTERN = Pattern.compile(".+@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
    public static boolean isEmail(String value) {
        boolean result = false;
        if (!TextUtils.isEmpty(value)) {
            Matcher matcher = EMAIL_PATTERN.matcher(value);
            result = matcher.matches();
        }
        return result;
    }

    /**
     * The final group needs at least four characters that start and end with a digit. For example,
     * "+1 (555) 123-4567" matches.
     */
    private static final Pattern PHONE_NUMBER_PATTERN = Pattern.compile
            ("(\\+[0-9]+[\\- \\.]*)?"               // +<digits><sep>
                    + "(1?[ ]*\\([0-9]+\\)[\\- \\.]*)?"     // 1?(<digits>)<sep>
                    + "([0-9][0-9\\- \\.][0-9\\- \\.]+[0-9])"); // <digit><dig|sep><dig|sep>+<digit>

    public static boolean isPhoneNumber(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        Matcher matcher = PHONE_NUMBER_PATTERN.matcher(value);
        return matcher.matches();
    }


    public static File getPublicDownloadDir(String subdir) {
        File downloadFolder = new File(Environment.getExternalStoragePublicDirectory (Environment.DIRECTORY_DOWNLOADS), subdir);
        // The mkdirs() result is not checked. The permission calls pass ownerOnly=false, so read
        // and write are granted to everyone.
        downloadFolder.mkdirs();
        downloadFolder.setWritable(true, false);
        downloadFolder.setReadable(true, false);
        downloadFolder.setExecutable(true);
        return downloadFolder;
    }


    /**
     * @param intent the intent to launch
     * @return true if at least one activity can handle the intent.
     */
    public static boolean canHandleIntent(Intent intent) {

        if (null == intent) {
            throw new IllegalArgumentException("Intent can't be null!");
        }

        boolean hasActivity = false;

        PackageManager manager = AppContext.getInstance().getPackageManager();
        // MATCH_DEFAULT_ONLY returns only activities that declare CATEGORY_DEFAULT, which is what
        // startActivity requires for implicit intents.
        List activities = manager.queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY);

        hasActivity = activities.size() > 0;
        return hasActivity;
    }

    public static String formatDuration(long duration) {
        String durationStr = "0:00";
        // Zero and negative durations give "0:00". For example, 3725000 ms gives "1:02:05", 65000
        // ms gives "1:05", and 500 ms gives "0:00".
        if (duration > 0) {
            duration /= 1000;   // convert milliseconds to seconds

            long seconds = duration % 60;
            duration /= 60; // convert seconds to minutes

            long minutes = duration % 60;
            duration /= 60; // convert minutes to hours

            long hours = duration;
            StringBuilder sb = new StringBuilder();
            if (0 < hours) {
                sb.append(hours).append(':');
            }

            // Minutes are zero-padded only when there is an hours field in front of them.
            if ((0 < hours) && (minutes < 10)) {
                sb.append('0');
            }

            sb.append(minutes).append(':');

            if (seconds < 10) {
                sb.append('0');
            }

            sb.append(seconds);
            durationStr = sb.toString();
        }

        return durationStr;
    }

    private final static Object patternLock= new Object();
    private static Pattern titlePattern=  null;


    /**
     * Returns true if the given title matches one of our autogeneration title patterns
     *
     * @param title may be null.
     * @return true if the title matches one of android's auto generated file names. False if not.
     */
    public static boolean isAutoGeneratedTitle(String title) {
        try {
            if (title != null && title.length() >= 7)  {
                return getAutoTitlePattern().matcher(title).matches();
            }
        } catch (Exception ex) { //PATTERN CRASHED
            TagLogger.verbose("RP-Photo", "Pattern title crashed");
        }
        return false;
    }

    private static Pattern getAutoTitlePattern(){
        // The pattern is compiled lazily, once. The lock ensures that concurrent callers do not
        // compile it twice and do not see a half-set field.
        synchronized(patternLock) {
            if (titlePattern == null){
                // file names generated by cameras, phones and screenshot tools
                titlePattern = Pattern.compile("(20\\d{6}_.*)"              + "|"
                                + "(VID( 20\\d{2}-.*|_\\d{4}.*|0\\d{4}.*|EO\\d{4}.*))" + "|"
                                + "(\\d{4}-\\d{2}-\\d{2} \\d{2}\\.\\d{2}\\.\\d{2})"    + "|"
                                + "(\\d{2}[a-c0-9]\\d{5})"                  + "|"
                                + "(IM(G_|AG|GP|G\\d{1}|\\d{2})(\\d{4}|\\d.*))"  + "|"
                                + "(IMG-.*)"             + "|"
                                + "(D(SC(0|_|N|F|I)|C(P\\d{1}|FC)?)\\d{4}(L|M|S)?)"    + "|"
                                + "(screenshot_(\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}-\\d{2}.*|(\\d)*))"  + "|"
                                + "(image-.*)"      + "|"
                                + "(realtime_.*)"   + "|"
                                + "(SA(M_|\\d{2}|NY)\\d{4})"     + "|"
                                + "(P[a-c0-9]\\d{6})"    + "|"
                                + "(p(ic(t|_)|dr(m|_)|ANA)\\d{4})"        + "|"
                                + "(C(AM\\d{1}|IMG)\\d{4})"      + "|"
                                + "(E(X\\d{2}|PSN)\\d{4})"        + "|"
                                + "(G(EDC|OPR)\\d{4})"          + "|"
                                + "(HPIM\\d{4})"             + "|"
                                + "(KIMG\\d{4})"            + "|"
                                + "(KVID\\d{4})"            + "|"
                                + "(KI(F_|CX)\\d{4})"        + "|"
                                + "(L\\d{7})"        + "|"
                                + "(mvc[-0-9]\\d{4})"        + "|"
                                + "(R(IMG|\\d{3}|MOV)\\d{4})"       + "|"
                                + "(1\\d{2}(-|_)\\d{4}(_.*)?)"              + "|"
                                + "(S(DC\\d{1}|N\\d{2}|TH\\d{1}|V\\d{2})\\d{4})"     + "|"
                                + "(VCLP\\d{4})"             + "|"
                                + "(WP_\\d{8}_\\d{2}_\\d{2}_\\d{2})"       + "|"
                                + "(_(DSC|MG_)(\\d)*)", Pattern.CASE_INSENSITIVE);
            }
        }
        return titlePattern;
    }

    /**
     * Returns null if the given title is auto generated by the devices else returns the title.
     *
     * @param title may be null.
     * @return null if auto generated by the device, else returns the title.
     */
    public static String filterAutoGeneratedTitle(String title) {
        if (title == null) {
            return null;
        }
        if (isAutoGeneratedTitle(title)) {
            TagLogger.verbose("RP-Photo", "Ignoring the title: " + title + " since it fit our autogeneration criteria.");
            return null;
        } else {
            return title;
        }
    }

    /**
     * @return true if the stored version code is lower than the version code of the installed app.
     */
    public static boolean hasNewVersion() {
        boolean upgraded = false;
        try {
            PackageInfo info = AppContext.getInstance().getPackageManager().getPackageInfo(AppContext.getInstance().getPackageName(), 0);
            int deviceAppVersionCode = info.versionCode;
            // A missing stored value reads as 0, so this reports an upgrade until
            // storeVersionCode() has run once.
            int storedVersionCode = (int) AppConfig.getLong("VERSION_CODE", 0L);
            if (storedVersionCode < deviceAppVersionCode) {
                upgraded = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return upgraded;
    }

    /**
     *  This method will get the current version code and store it in the properties.
     *
     */
    public static void storeVersionCode() {
        int deviceAppVersionCode = 0;
        try {
            PackageInfo info = AppContext.getInstance().getPackageManager().getPackageInfo(AppContext.getInstance().getPackageName(), 0);
            deviceAppVersionCode = info.versionCode;
            AppConfig.putLong("VERSION_CODE", deviceAppVersionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return always true.
     */
    public static boolean isAllowed() {
        return true;
    }

    public static boolean shouldUseWatermark() {
        return AppConfig.getBoolean("useWatermark", true);
    }

    /**
     * @return true if: created time is set as start time
     */
    public static boolean isAudioStartTimeEnabled() {
        // The getter and setter must use the exact same key string. Changing it in one place loses
        // the stored setting.
        return AppConfig.getBoolean("application.set.audio.strat.time", true);
    }

    /** true until the audio selection hint has been shown once */
    public static boolean shouldShowAudioSelectionHint() {
        return AppConfig.getBoolean("application.show.audio.selection.hint", true);
    }

    public static void setShowAudioSelectionHint(boolean show) {
        AppConfig.putBoolean("application.show.audio.selection.hint", show);
    }

    /**
     * Sets the flag for is audio start time enabled for narrations
     */
    public static void setAudioStartTimeEnabled(boolean enabled){
        AppConfig.putBoolean("application.set.audio.strat.time", enabled);
    }

    /**
     * @param value can be null
     * @return Returns true if the string is non-null and has non-zero length, false otherwise.
     */
    public static boolean isNonEmpty(String value) {
        return (value != null) && (value.length() > 0);
    }

    /**
     * Iterates over the entries of a directory and returns the next file name index for the given prefix and suffix.
     *
     * @param prefix is the prefix of the file name.
     * @param suffix is the suffix of the file name.
     * @param directory is the directory where to get the files from.
     * @return the next available index for the prefix and suffix in the given directory.
     */
    public static int nextFileIndex(String prefix, String suffix, File directory) {
        int index = 0;

        // listFiles() returns null if the directory does not exist or cannot be read. In that case
        // the result is 0, while an empty directory gives 1.
        File[] files = directory.listFiles();
        if (files != null) {
            if (suffix == null) {
                suffix = "";
            }

            for (File file : files) {
                String fileName = file.getName();
                // Only the digits right after the prefix are read. For example, prefix "IMG_" with
                // "IMG_3.jpg" and "IMG_12.jpg" gives 13. A matching name with no digits counts as
                // 0.
                if (fileName.startsWith(prefix) && fileName.endsWith(suffix)) {
                    int current = 0;
                    for (int i = prefix.length(); i < fileName.length(); ++i) {
                        char digit = fileName.charAt(i);
                        if (Character.isDigit(digit)) {
                            current = current * 10 + (digit - '0');
                        } else {
                            break;
                        }
                    }

                    index = Math.max(index, current);
                }
            }

            index++;
        }

        return index;
    }

    /**
     * @param inputPath is the full path to the source file.
     * @param outputPath is the full path to the destination file.
     * @return true if the file has been successfully copied, and false otherwise.
     */
    public static boolean copyFile(String inputPath, String outputPath) {
        boolean result = false;

        InputStream in = null;
        OutputStream out = null;

        byte[] buf = new byte[1024];
        int len;

        try {
            in = new FileInputStream(inputPath);
            // FileOutputStream creates the destination or truncates an existing one. A failed copy
            // can leave a partial output file.
            out = new FileOutputStream(outputPath);

            // read() returns -1 at end of stream, which ends the loop.
            while ((len = in.read(buf)) > 0){
                out.write(buf, 0, len);
            }

            result = true;
        } catch (IOException e) {
            TagLogger.error("RP-Application", "Error copying file: " + e.getMessage());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                //  safe to ignore
            }
        }

        return result;
    }

    /**
     * Compares two versions withe the format "x.y.z.w.r.t.f.a" E.g. 1.0.2789.0.0.0.57.32
     *
     * @param v1 the first version.
     * @param v2 the second version.
     * @return -1, 0, or 1 if <code>v1</code> is less than, equal to, or greater than <code>v2</code>, respectively.
     */
    public static Integer compareVersions(String v1, String v2) {
        String[] vals1 = v1.split("\\."); //  escape the dot so it won't be interpreted as a single char (pattern).
        String[] vals2 = v2.split("\\.");
        int iEnd = vals1.length;
        int jEnd = vals2.length;
        int i = 0;
        int j = 0;
        // Skips the leading segments that are equal as strings.
        while (i < iEnd && j < jEnd && vals1[i].equals(vals2[j])) {
            i++;
            j++;
        }
        if (i < vals1.length && j < vals2.length) {
            // The first differing segments are compared numerically. For example, "1.0.2789" vs
            // "1.0.2800" gives -1. A non-numeric differing segment throws NumberFormatException.
            return Integer.signum(Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[j])));
        } else {
            // When one version is a prefix of the other, the longer one is greater. For example,
            // "1.2" vs "1.2.0" gives -1.
            return Integer.signum(vals1.length - vals2.length);
        }
    }

    /**
     * Reads in the first readable serialization file and sets various aspects of the override settings from it.
     */
    public static void restoreOverrideSettings() {

        FileInputStream fis = null;
        try {
            StorageLocator storage = StorageLocator.getInstance();
            // Only the first readable file is applied. After its values are applied it is deleted
            // and the loop stops.
            for (File folder : storage.findFolders(0)) {
                final File file = new File(folder.getPath() + "/rtsetting.ser");
                if (file.canRead()) {
                    fis = new FileInputStream(file);
                    // Any class not in SETTINGS_CLASSES makes readObject throw. The outer catch
                    // then logs the error, and that file is not deleted.
                    ObjectInputStream ois = openSettingsStream(fis);
                    Map desMap = (Map) ois.readObject();
                    desMap.get("version");

                    String mccOverride = (String) desMap.get("carrier.mcc.override");
                    // Empty or missing entries leave the current setting unchanged rather than
                    // clearing it.
                    if (IMPUtil.isNonEmpty(mccOverride)) {
                        IMPUtil.setCarrierMccOverride(mccOverride);
                    }

                    String mncOverride = (String) desMap.get("carrier.mnc.override");
                    if (IMPUtil.isNonEmpty(mncOverride)) {
                        IMPUtil.setCarrierMncOverride(mncOverride);
                    }

                    String mdnOverride = (String) desMap.get("mdn.override");
                    if (IMPUtil.isNonEmpty(mdnOverride)) {
                        IMPUtil.setMdnOverride(mdnOverride);
                    }

                    String carrierOverride = (String) desMap.get("carrier.override");
                    if (IMPUtil.isNonEmpty(carrierOverride)) {
                        AppConfig.putString("carrier.override", carrierOverride);
                    }

                    String versionOverride = (String) desMap.get("OVERRIDE.VERSION.POSTFIX");
                    if (IMPUtil.isNonEmpty(versionOverride)) {
                        AppEnvironment.setVersionSuffix(versionOverride);
                    }

                    String environment = (String) desMap.get("environment");
                    if (IMPUtil.isNonEmpty(environment)) {
                        // An environment host that is not recognised is ignored, and the current
                        // environment stays.
                        CloudEnvironment cloudEnv = CloudEnvironment.findByHost(environment);
                        if(cloudEnv  !=null)
                            CloudEnvironment.setCurrent(cloudEnv);
                    }

                    ois.close();
                    file.delete();
                    DeviceHelper.cloudSyncOrUpgradeStarted = true;
                    break;
                }
            }
        } catch(Exception e) {
            TagLogger.error("RP-Application", " Failed to write out setting serialization file", e);
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                    //  safe to ignore
                }
            }
        }

    }

    /**
     * java.lang.Number must be in this list because deserializing Integer, Long and similar types
     * also resolves their Number superclass descriptor.
     */
    private static final Set<String> SETTINGS_CLASSES = new HashSet<String>(Arrays.asList(
            "java.util.HashMap", "java.util.LinkedHashMap", "java.util.Hashtable", "java.util.TreeMap",
            "java.util.Properties", "java.lang.String", "java.lang.Number", "java.lang.Integer",
            "java.lang.Long", "java.lang.Short", "java.lang.Byte", "java.lang.Double",
            "java.lang.Float", "java.lang.Boolean", "java.lang.Character"));

    private static ObjectInputStream openSettingsStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // resolveClass is called for every class descriptor in the stream, so only the
                // listed types can be instantiated.
                if (!SETTINGS_CLASSES.contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "unexpected class in settings file");
                }
                return super.resolveClass(desc);
            }
        };
    }


    /**
     * Determines if this is a Japan SKU of the product, as determined by the carrier for this device. Carrier is determined by the mcc value.
     *
     * @return true if this is a Japan SKU, false otherwise.
     */
    public static boolean isJapanCarrier() {
        // The checks run in this order: the owner name prefix, then the carrier MCC (440 is the
        // code checked), then the user status prefix.
        String countryOverride =  User.getOwnerName();
        if(countryOverride!=null) {
            return countryOverride.toLowerCase(Locale.US).startsWith("jp");
        } else {
            String mcc = IMPUtil.getCarrierMcc();
            if (!mcc.equals("UNKNOWN")) {
                // This assumes any MCC other than "UNKNOWN", including an override, is numeric.
                // Otherwise Integer.valueOf throws.
                int cmcc = Integer.valueOf(mcc);
                return (440 == cmcc);
            } else {
                String currentCountry = DeviceHelper.getCurrentUserStatus();
                boolean isJp =  null != currentCountry && currentCountry.toLowerCase(Locale.US).startsWith("jp");
                return isJp;
            }
        }
    }

    public static String getHomeCountryOverride() {
        String override = AppConfig.getString("home.country.override", "Automatic");
        return override;
    }

    public static String getManualDeviceId() {
        String manualDeviceId = AppConfig.getString("manual.device.id", "");
        return manualDeviceId;
    }

    /**
     * Sets the mdn number override to the value of the mdnOverride parameter.
     *
     * @param mdnOverride the string that will replace the mdn number.
     */
    public static void setMdnOverride(@Nullable String mdnOverride) {
        AppConfig.putString("mdn.override", mdnOverride);
    }

    public static String getSimOperatorName() {
        String simOperatorName = "";
        TelephonyManager tManager = (TelephonyManager) AppContext.getInstance().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Returns the literal "UNKNOWN" whenever the SIM is not in the ready state.
        if (TelephonyManager.SIM_STATE_READY == tManager.getSimState()) {
            simOperatorName = tManager.getSimOperatorName();
        } else {
            simOperatorName = "UNKNOWN";
        }
        return simOperatorName;
    }

    /**
     * Obtains the override for the carrier mcc. There may not be any override.
     *
     * @return the carrier mcc, as a String, if overriden, or null if not overriden.
     */
    public static String getCarrierMccOverride() {
        String carrierMccOverride = AppConfig.getString("carrier.mcc.override", null);
        return carrierMccOverride;
    }

    /**
     * Sets the carrier mcc override value to the passed string value. To clear the override, an empty or null string should be passed.
     *
     * @param carrierMccOverride a string representing the carrier mcc, clears the override if null or empty.
     */
    public static void setCarrierMccOverride(String carrierMccOverride) {
        if (!IMPUtil.isNonEmpty(carrierMccOverride)) { // empty or null value, clear existing override
            AppConfig.remove("carrier.mcc.override");
        } else {
            AppConfig.putString("carrier.mcc.override", carrierMccOverride);
        }
    }

    /**
     * Obtains the override for the carrier mnc. There may not be any override.
     *
     * @return the carrier mnc, as a String, if overriden, or null if not overriden.
     */
    public static String getCarrierMncOverride() {
        String carrierMncOverride = AppConfig.getString("carrier.mnc.override", null);
        return carrierMncOverride;
    }

    /**
     * Sets the carrier mnc override value to the passed string value. To clear the override, an empty or null string should be passed.
     *
     * @param carrierMncOverride a string representing the carrier mnc, clears the override if null or empty.
     */
    public static void setCarrierMncOverride(String carrierMncOverride) {
        if (!IMPUtil.isNonEmpty(carrierMncOverride)) { // empty or null value, clear existing override
            AppConfig.remove("carrier.mnc.override");
        } else {
            AppConfig.putString("carrier.mnc.override", carrierMncOverride);
        }
    }

    /**
     * Gets the MCC (Mobile Country Code) for the SIM, or its override. The returned value is "UNKNOWN" if this value is not known.
     *
     * @return an MCC (Mobile Country Code).
     */
    public static String getCarrierMcc() {

        String mccOverride = getCarrierMccOverride();
        // A stored override always wins over the SIM value.
        if (mccOverride != null) {
            return mccOverride;
        }

        String mccRetVal = "UNKNOWN";
        TelephonyManager tManager = (TelephonyManager) AppContext.getInstance().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        int simState = tManager.getSimState();
        if (TelephonyManager.SIM_STATE_READY == simState) {
            String mccMnc = tManager.getSimOperator();
            if (IMPUtil.isNonEmpty(mccMnc)) {
                // getSimOperator() holds the MCC followed by the MNC. For example, "310260" gives
                // MCC "310" here and MNC "260" in getCarrierMnc(). The value must be at least 3
                // characters long.
                mccRetVal = mccMnc.substring(0, 3);
            }
        }
        return mccRetVal;
    }

    /**
     * Gets the MNC (Mobile Network Code) for the SIM, or its override. The returned value is "UNKNOWN" if the value is not known.
     *
     * @return an MNC (Mobile Network Code).
     */
    public static String getCarrierMnc() {
        String mncOverride = getCarrierMncOverride();
        if (mncOverride != null) {
            return mncOverride;
        }

        String mnc = "UNKNOWN";
        TelephonyManager tManager = (TelephonyManager) AppContext.getInstance().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        int simState = tManager.getSimState();
        if (TelephonyManager.SIM_STATE_READY == simState) {
            String operator = tManager.getSimOperator();
            if (IMPUtil.isNonEmpty(operator)) {
                mnc = operator.substring(3);
            }
        }
        return mnc;
    }

    /**
     * Returns the phone number, if present.
     *
     * @return the phone number present, or an empty string if it's not available.
     */
    public static String getUserPhoneNumber() {
        String phoneNumber = AppConfig.getString("user.phone.number", "");
        return phoneNumber;
    }

    public static void setUserPhoneNumber(String phoneNumber) {
        AppConfig.putString("user.phone.number", phoneNumber);
    }


    public static void scanMediaFile(File imageFile) {

        // On API 19 and up, only this one file is scanned. Older versions broadcast a
        // media-mounted event for the whole external storage root instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(imageFile);
            mediaScanIntent.setData(contentUri);
            AppContext.getInstance().sendBroadcast(mediaScanIntent);

        } else {
            String relPath = Environment.getExternalStorageDirectory().toString();
            AppContext.getInstance().sendBroadcast(new Intent(
                    Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + relPath)));
        }

    }

    /**
     * Determines if the input string is null or consists of only whitespace.
     *
     */
    public static boolean isBlank(String string) {
        // Null, "" and whitespace-only strings such as "   " all count as blank.
        return (string == null) || (string.trim().length() <= 0);
    }

    public static String getDeviceHomeCountry() {
        String home = null;
        try {
            TelephonyManager tm = (TelephonyManager)AppContext.getInstance().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

            home = tm.getSimCountryIso();
            // An empty ISO code is turned into null, so callers only need to check for null. Any
            // exception also yields null.
            if (home != null && home.isEmpty()) home = null;
        } catch (Exception e) {
            TagLogger.error("RP-Application", "determineDeviceHomeCountryFromAndroid failed, will use cloud info", e);
        }
        return  home;
    }


    @SuppressLint("NewApi")
    public static String normalizePhoneNumber(String phoneNumber) {
        // Null and empty input are returned unchanged.
        if ((phoneNumber == null) || (phoneNumber.length()<= 0)) return phoneNumber;
        final boolean isInternational = PhoneNumberFormatter.isInternational(phoneNumber);
        // Numbers already in international form are returned as they are.
        if (!isInternational ) {
            String userPhoneNumber = getUserPhoneNumber();
            String deviceHomeCountry = getDeviceHomeCountry();
            if (debugLogging) TagLogger.verbose("RP-Application", "phoneNumber= " + phoneNumber + " userPhoneNumber= " + userPhoneNumber + " deviceHomeCountry= " + deviceHomeCountry);
            // If the user's own number is known, its area code is applied first and the country
            // code second. Without a known home country, the number is left as is.
            if (userPhoneNumber != null && !userPhoneNumber.isEmpty()) {
                userPhoneNumber = normalizePhoneDigits(userPhoneNumber); //  will normalize with SDK
                if (debugLogging) TagLogger.verbose("RP-Application", "normalizePhoneNumber= " + userPhoneNumber);
                if (deviceHomeCountry != null) {
                    String phoneNumberWithAreaCode = PhoneNumberFormatter.appendAreaCode(userPhoneNumber, deviceHomeCountry, phoneNumber);
                    phoneNumber = PhoneNumberFormatter.toInternational(deviceHomeCountry, phoneNumberWithAreaCode);
                    if (debugLogging) TagLogger.verbose("RP-Application", "phoneNumber after adding international code and area code: " + phoneNumber);
                }
            } else if (deviceHomeCountry != null) {
                //Case when device does not have phone number
                if (debugLogging) TagLogger.verbose("RP-Application", "Case when device does not have phone number ");
                String trimmedNumber = phoneNumber.trim();
                // Without the user's number, only numbers that start with '0' are converted to
                // international form.
                if (trimmedNumber != null && trimmedNumber.length() > 0 && trimmedNumber.charAt(0) == '0') {
                    phoneNumber = PhoneNumberFormatter.toInternational(deviceHomeCountry, phoneNumber);
                    if (debugLogging) TagLogger.verbose("RP-Application", "phoneNumber after adding international code and area code: " + phoneNumber);
                }
            }
        }
        return phoneNumber;
    }

    /***
     * Strips everything but digits and '+' from the phone number.
     */

    @SuppressLint("NewApi")
    public static String normalizePhoneDigits(String number) {
        String formatted = null;
        // PhoneNumberUtils.normalizeNumber exists only from API 21.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // API 21 and over
            formatted = PhoneNumberUtils.normalizeNumber(number);
        } else {
            //API 20 and below - backport logic. close enough
            formatted = number.trim().replaceAll("[^+0-9]", "");
        }
        return formatted;
    }

    /*
        Returns true if every item in the list is an external item.
     */
    public static boolean areAllExternal(List<MediaItem> set) {
        // An empty list returns true.
        for (MediaItem item: set) {
            if (!isExternalItem(item))
                return false;
        }
        return true;
    }

    public static boolean isExternalItem(MediaItem item) {
        // A null item or a null ID counts as not external.
        String id = item != null ? item.getGlobalPersistentID() : null;
        return id != null && id.startsWith("ext");
    }

    /**
     * Indicates whether an entity is available for a given device type (phone, tablet, etc).
     *
     * @param entity entity to query.
     * @param deviceType device type flag to check against.
     * @return true if the entity and, for a group, all of its items and subgroups match the device type.
     */
    public static boolean matchesDeviceType(MediaEntity entity, int deviceType) {
        int deviceMask = entity.getDeviceTypeMask();
        // deviceType is a bit mask. Sharing any one bit with the entity's mask is enough.
        if (0 == (deviceMask & deviceType)) {
            return false;
        }

        // A group matches only if it matches itself and every item and subgroup below it matches
        // too, checked recursively. An empty group depends on its own mask alone.
        if (entity instanceof MediaItemGroup) {
            MediaItemGroup group = (MediaItemGroup)entity;
            for (MediaItem item : group.getItems()) {
                if (!matchesDeviceType(item, deviceType)) {
                    return false;
                }
            }

            for (MediaItemGroup subgroup : group.getGroups()) {
                if (!matchesDeviceType(subgroup, deviceType)) {
                    return false;
                }
            }
        }

        return true;
    }

    public enum ParentPartnerId {
        Verizon,
        verizon_standalone,
        Vodafone_standalone,
        SKT_standalone,
        PublicSDK;


        public static ParentPartnerId fromNameIgnoreCase(String codename) {
            ParentPartnerId retVal = null;
            // Null, empty and unmatched names all return null. Matching ignores case, and the
            // constant names differ by more than case, so at most one constant can match.
            if (IMPUtil.isNonEmpty(codename)) {

                for (ParentPartnerId value : values()) {
                    if (codename.equalsIgnoreCase(value.name())) {
                        retVal = value;
                        break;
                    }
                }
            }
            return retVal;
        }
    }

}
