/*
 * Decides, for four content types, whether a file path is left out, using comma-separated include
 * and exclude rule strings from ApiConfigManager. resolveStorageRoots gathers storage root
 * directories from Storage and the file system, then turns each type's rule strings into Rule
 * objects, binding the // rules to those roots. isExcluded calls it lazily on first use. It then
 * tests the lowercased path against the include rules, the exclude rules and finally
 * FileDownloadController. Both public methods are synchronized because they share the per-type
 * rule lists, which resolveStorageRoots clears and rebuilds on every call.
 */
package com.bridato.syncdrive.android.model.configuration;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageHandler;
import com.bridato.syncdrive.android.model.workers.FileDownloadController;
import com.minonia.android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ExcludePathsHelper {

    public enum ContentType {
        PICTURES,
        VIDEOS,
        MUSIC,
        DOCUMENTS
    }

    private static final String LOG_TAG = "ExcludePathsHelper";

    private final Log log;
    private final Storage storage;
    private final ApiConfigManager apiConfigManager;
    private final FileDownloadController fileDownloadController;
    /**
     * Known parent directories: each immediate subdirectory of one that exists and can be listed
     * becomes a storage root.
     */
    private final String[] knownStorageRoots = new String[] {
            "/storage/",
            "/storage/emulated/",
            "/mnt/"
    };
    /**
     * Holds one RuleListRefs per ContentType from construction onward, so lookups by type never
     * return null; the lists stay empty until resolveStorageRoots fills them.
     */
    private final HashMap<ContentType, RuleListRefs> ruleListsByType;
    private boolean rootsResolved;

    @Inject
    public ExcludePathsHelper(Log log, Storage storage, ApiConfigManager apiConfigManager,
                              FileDownloadController fileDownloadController) {
        this.log = log;
        this.storage = storage;
        this.apiConfigManager = apiConfigManager;
        this.fileDownloadController = fileDownloadController;
        ruleListsByType = new HashMap<>();
        // Entries must exist before any parsing or lookup, because addRulesForContentType and
        // isExcluded use the map result without a null check.
        initRuleLists();
    }

    private void initRuleLists() {
        for (ContentType contentType : ContentType.values()) {
            ruleListsByType.put(contentType, new RuleListRefs());
        }
    }

    /**
     * Collects root paths, each ending in a slash and without duplicates, then rebuilds all four
     * types' rule lists from the current ApiConfigManager strings. Calling it again re-reads both
     * storage and rules.
     */
    public final synchronized void resolveStorageRoots() {
        final boolean hasPhoneStorage =
                storage.isAvailable(HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS);
        // The external storage path always takes slot 0, and slot 1 exists only when phone storage
        // is reported available. Either path may be null, which addDeviceRootPath skips.
        String[] storagePaths = new String[hasPhoneStorage ? 2 : 1];
        storagePaths[0] =
                storage.getExternalStoragePath(HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS);
        log.verboseFormat(LOG_TAG, "getStorageRoots: - %s", storagePaths[0]);
        if (hasPhoneStorage) {
            storagePaths[1] =
                    storage.getPhoneStoragePath(HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS);
            log.verboseFormat(LOG_TAG, "getStorageRoots: - %s", storagePaths[1]);
        }

        final ArrayList<String> roots = new ArrayList<>();
        for (String knownStorageRoot : knownStorageRoots) {
            File absoluteStorageRoot = new File(knownStorageRoot);
            if (absoluteStorageRoot.exists() && absoluteStorageRoot.isDirectory()) {
                // listFiles returns null when the directory cannot be read, so an unreadable known
                // root adds nothing.
                File[] dirs = absoluteStorageRoot.listFiles();
                if (dirs != null) {
                    for (File file : dirs) {
                        if (file.isDirectory()) {
                            addDeviceRootPath(roots, file.getAbsolutePath());
                        }
                    }
                }
            }
        }
        // Added whether or not these paths exist on the device.
        addDeviceRootPath(roots, "/sdcard/");
        addDeviceRootPath(roots, "/mnt/sdcard/");

        // Each storage path is added with its counterpart with or without the /mnt prefix:
        // /mnt/sdcard gives /sdcard through substring(4), and /storage/emulated/0 gives
        // /mnt/storage/emulated/0.
        for (String storagePath : storagePaths) {
            addDeviceRootPath(roots, storagePath);
            if (!TextUtils.isEmpty(storagePath)) {
                if (storagePath.startsWith("/mnt/")) {
                    addDeviceRootPath(roots, storagePath.substring(4));
                } else if (storagePath.startsWith("/")) {
                    addDeviceRootPath(roots, "/mnt" + storagePath);
                } else {
                    log.verboseFormat(LOG_TAG, "Storage root does not start " +
                            "with a slash!?!: %s", storagePath);
                }
            }
        }

        // Passed on as null rather than empty when no root was found, and parseRuleDefinitions
        // then drops every // rule.
        String[] rootArray = null;
        if (!roots.isEmpty()) {
            rootArray = roots.toArray(new String[roots.size()]);
        }

        addRulesForContentType(ContentType.PICTURES, rootArray,
                apiConfigManager.getPicturesIncludeRules(), apiConfigManager.getPicturesExcludeRules());

        addRulesForContentType(ContentType.VIDEOS, rootArray,
                apiConfigManager.getVideosIncludeRules(), apiConfigManager.getVideosExcludeRules());

        addRulesForContentType(ContentType.MUSIC, rootArray,
                apiConfigManager.getMusicIncludeRules(), apiConfigManager.getMusicExcludeRules());

        addRulesForContentType(ContentType.DOCUMENTS, rootArray,
                apiConfigManager.getDocumentsIncludeRules(), apiConfigManager.getDocumentsExcludeRules());

        rootsResolved = true;
    }

    /**
     * Replaces both rule lists of one content type and caches whether each is non-empty, which
     * isExcluded checks before iterating.
     */
    private void addRulesForContentType(final ContentType contentType,
                                        final String[] deviceSpecificRootPathsWithSlash,
                                        final String includeRuleDefs, final String excludeRuleDefs) {
        log.verboseFormat(LOG_TAG, "addRulesForContentType: contentType=%s, " +
                "includeRuleDefs=%s, excludeRuleDefs=%s", contentType,
                includeRuleDefs, excludeRuleDefs);
        RuleListRefs ruleListRefs = ruleListsByType.get(contentType);

        parseRuleDefinitions(ruleListRefs.includeRules, true,
                deviceSpecificRootPathsWithSlash, includeRuleDefs);
        parseRuleDefinitions(ruleListRefs.excludeRules, false,
                deviceSpecificRootPathsWithSlash, excludeRuleDefs);

        ruleListRefs.hasIncludes = !ruleListRefs.includeRules.isEmpty();
        ruleListRefs.hasExcludes = !ruleListRefs.excludeRules.isEmpty();
    }

    /**
     * Returns true when the path should be skipped for the given content type; pathAbsolute must
     * be non-null since it is lowercased directly. Checks run in order, and each later one is
     * skipped once an earlier one has excluded the path: include rules, exclude rules, then the
     * pending-download test for files that exist.
     */
    public final synchronized boolean isExcluded(String pathAbsolute, ContentType contentType) {
        if (!rootsResolved) {
            resolveStorageRoots();
        }
        boolean retval = false;

        RuleListRefs ruleListRefs = ruleListsByType.get(contentType);

        // use lowercase absolute path for comparing
        String pathLowerCase = pathAbsolute.toLowerCase();
        Boolean downloadPending = null;

        // Include rules report a match when the path does not satisfy their pattern, so retval
        // stays true only when the path fails every include pattern. With includes *.jpg and
        // *.png, a.png makes the png rule return false, so retval becomes false and the path stays
        // in.
        if (ruleListRefs.hasIncludes) {
            // set this to true for the includes case!
            retval = true;
            for (Rule rule : ruleListRefs.includeRules) {
                if (!rule.matches(pathLowerCase)) {
                    retval = false;
                    break;
                }
            }
        }

        // Any single matching exclude rule is enough.
        if (!retval && ruleListRefs.hasExcludes) {
            for (Rule rule : ruleListRefs.excludeRules) {
                if (rule.matches(pathLowerCase)) {
                    retval = true;
                    break;
                }
            }
        }

        // If the file is missing, or the controller returns null, the path stays included.
        if (!retval) {
            File srcFile = new File(pathAbsolute);
            if (srcFile.exists()) {
                downloadPending = fileDownloadController.isDownloadPending(srcFile.length());
                if (downloadPending != null) {
                    // if download isn't pending => exclude!
                    retval = !downloadPending;
                }
            }
        }
        return retval;
    }

    /**
     * Clears ruleList and refills it from ruleDefs, split on commas without trimming, so a space
     * after a comma becomes part of the next pattern. Tokens starting with // become one rule per
     * root path, tokens starting with *. become suffix rules on the text after the asterisk, and
     * anything else becomes a substring rule.
     */
    private void parseRuleDefinitions(final ArrayList<Rule> ruleList,
                                      final boolean applyAsIncludeRule,
                                      final String[] deviceSpecificRootPathsWithSlash,
                                      String ruleDefs) {
        ruleList.clear();
        if (!TextUtils.isEmpty(ruleDefs)) {
            String[] rules = ruleDefs.split(",");
            // A string made only of commas splits into an empty array.
            if (rules.length > 0) {
                for (String rule : rules) {
                    if (!TextUtils.isEmpty(rule)) {
                        if (rule.startsWith("//")) {
                            // With no root paths, a // token is dropped without logging.
                            if (deviceSpecificRootPathsWithSlash != null &&
                                    deviceSpecificRootPathsWithSlash.length > 0) {
                                // A trailing /. limits the rule to entries directly inside the
                                // folder. For //DCIM/. the code keeps DCIM/, and with root
                                // /storage/emulated/0/ the pattern becomes
                                // /storage/emulated/0/dcim/ once lowercased.
                                boolean hasEndMarker = rule.endsWith("/.");
                                boolean failed = false;
                                try {
                                    if (hasEndMarker) {
                                        rule = rule.substring(2, rule.length() - 1);
                                    } else {
                                        // Without the marker, //DCIM keeps DCIM and the rule is a
                                        // plain prefix. It then also covers deeper subfolders and
                                        // any sibling name that starts with the same text.
                                        rule = rule.substring(2);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    failed = true;
                                }
                                if (!failed) {
                                    for (String rootPath : deviceSpecificRootPathsWithSlash) {
                                        // construct instance of desired rule
                                        Rule rootRule;
                                        if (applyAsIncludeRule) {
                                            if (hasEndMarker) {
                                                rootRule = new IncludeRestrictedRootRule(
                                                        rootPath + rule);
                                            } else {
                                                rootRule =
                                                        new IncludeRootRule(rootPath + rule);
                                            }
                                        } else {
                                            if (hasEndMarker) {
                                                rootRule = new ExcludeRestrictedRootRule(
                                                        rootPath + rule);
                                            } else {
                                                rootRule =
                                                        new ExcludeRootRule(rootPath + rule);
                                            }
                                        }
                                        // Duplicates are found through Rule.equals, so a repeated
                                        // token, or two roots whose lowercased patterns coincide,
                                        // yield one rule. Extension and contains rules are added
                                        // without this check.
                                        if (!ruleList.contains(rootRule)) {
                                            ruleList.add(rootRule);
                                        }
                                    }
                                } else {
                                    log.verboseFormat(LOG_TAG, " - could not add rule for: %s",
                                            rule);
                                }
                            }
                        } else if (rule.startsWith("*.")) {
                            // substring(1) drops only the asterisk, so *.jpg yields the suffix
                            // .jpg.
                            ruleList.add(applyAsIncludeRule ?
                                    new IncludeExtensionRule(rule.substring(1)) :
                                    new ExcludeExtensionRule(rule.substring(1)));
                        } else {
                            ruleList.add(applyAsIncludeRule ?
                                    new IncludeContainsRule(rule) :
                                    new ExcludeContainsRule(rule));
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignores null or empty paths and appends a trailing slash so rule text can be concatenated
     * directly. Skips exact duplicates; the comparison is case-sensitive.
     */
    private void addDeviceRootPath(ArrayList<String> roots, String path) {
        if (!TextUtils.isEmpty(path)) {
            if (!path.endsWith("/")) {
                path = path + "/";
            }
            if (!roots.contains(path)) {
                log.verboseFormat(LOG_TAG, " - addDeviceSpecificRootPathWithSlash: %s", path);
                roots.add(path);
            }
        }
    }

    /**
     * Rule lists of one content type, plus flags that addRulesForContentType sets to record
     * whether each list is non-empty.
     */
    private static class RuleListRefs {

        private final ArrayList<Rule> includeRules = new ArrayList<>();

        private final ArrayList<Rule> excludeRules = new ArrayList<>();

        private boolean hasIncludes;

        private boolean hasExcludes;
    }

    /**
     * Base of all path tests. The pattern is lowercased to match the lowercased path from
     * isExcluded, and the flags feed equals.
     */
    private static abstract class Rule {

        protected final int slashCount;

        protected final String pattern;

        protected final boolean include;

        protected final boolean rootMatch;

        protected final boolean restrictedDepth;

        protected final boolean extensionMatch;

        public Rule(String pattern, boolean include, boolean rootMatch, boolean restrictedDepth,
                    boolean extensionMatch) {
            this.pattern = pattern.toLowerCase();
            this.include = include;
            this.rootMatch = rootMatch;
            this.restrictedDepth = restrictedDepth;
            this.extensionMatch = extensionMatch;
            // Counted on the pattern: /storage/emulated/0/dcim/ has five slashes. Unrestricted
            // rules keep zero.
            this.slashCount = this.restrictedDepth ? countSlashes(pattern) : 0;
        }

        public abstract boolean matches(String abspath);

        @Override
        public boolean equals(Object o) {
            // Identity first, then field-by-field equality, which parseRuleDefinitions relies on
            // through ArrayList.contains.
            boolean result = super.equals(o);
            if (!result && o instanceof Rule) {
                Rule other = (Rule) o;
                result = (other.include == this.include && other.rootMatch == this.rootMatch &&
                        other.restrictedDepth == this.restrictedDepth &&
                        other.extensionMatch == this.extensionMatch &&
                        other.pattern.equals(this.pattern));
            }
            return result;
        }

        protected static int countSlashes(String abspath) {
            // Counts slashes by the length lost when they are removed: /a/b/ has length 5, ab has
            // 2, giving 3.
            return abspath.length() - abspath.replace("/", "").length();
        }

        @Override
        public String toString() {
            return String.format("%s[mask=%s]", this.getClass().getSimpleName(), pattern);
        }
    }

    private static abstract class ContainsRule extends Rule {

        public ContainsRule(String pattern, boolean include) {
            super(pattern, include, false, false, false);
        }

        @Override
        public boolean matches(String abspath) {
            // An empty path matches every base rule; the include subclasses negate the result, so
            // for them an empty path never matches.
            return TextUtils.isEmpty(abspath) || abspath.contains(pattern);
        }
    }

    private static abstract class ExtensionRule extends Rule {

        public ExtensionRule(String pattern, boolean include) {
            super(pattern, include, false, false, true);
        }

        @Override
        public boolean matches(String abspath) {
            // Plain suffix test on the lowercased path, so .jpg also matches a file named
            // photo.JPG.
            return TextUtils.isEmpty(abspath) || abspath.endsWith(pattern);
        }
    }

    private static abstract class RootRule extends Rule {

        public RootRule(String pattern, boolean include) {
            super(pattern, include, true, false, false);
        }

        @Override
        public boolean matches(String abspath) {
            // Prefix test against root plus rule text; it also matches any depth below the root.
            return TextUtils.isEmpty(abspath) || abspath.startsWith(pattern);
        }
    }

    private static abstract class RestrictedRootRule extends Rule {

        public RestrictedRootRule(String pattern, boolean include) {
            super(pattern, include, true, true, false);
        }

        @Override
        public boolean matches(String abspath) {
            // Matches only at the pattern's depth. With /storage/emulated/0/dcim/ (5 slashes),
            // /storage/emulated/0/dcim/a.jpg matches but /storage/emulated/0/dcim/x/a.jpg (6
            // slashes) does not.
            return TextUtils.isEmpty(abspath) || (abspath.startsWith(pattern) &&
                    slashCount == countSlashes(abspath));
        }
    }

    /**
     * Include variants invert the base test, so isExcluded's include loop sees true exactly when
     * the path lacks the pattern.
     */
    private static class IncludeContainsRule extends ContainsRule {

        public IncludeContainsRule(String pattern) {
            super(pattern, true);
        }

        @Override
        public final boolean matches(String abspath) {
            return !super.matches(abspath);
        }
    }

    /**
     * Uses the base test unchanged: a path containing the pattern anywhere is excluded.
     */
    private static class ExcludeContainsRule extends ContainsRule {

        public ExcludeContainsRule(String pattern) {
            super(pattern, false);
        }
    }

    private static class IncludeExtensionRule extends ExtensionRule {

        public IncludeExtensionRule(String pattern) {
            super(pattern, true);
        }

        @Override
        public final boolean matches(String abspath) {
            return !super.matches(abspath);
        }
    }

    private static class ExcludeExtensionRule extends ExtensionRule {

        public ExcludeExtensionRule(String pattern) {
            super(pattern, false);
        }
    }

    /**
     * Inverted like the other include rules: true when the path lies outside the root prefix.
     */
    private static class IncludeRootRule extends RootRule {

        public IncludeRootRule(String pattern) {
            super(pattern, true);
        }

        @Override
        public final boolean matches(String abspath) {
            return !super.matches(abspath);
        }
    }

    private static class ExcludeRootRule extends RootRule {

        public ExcludeRootRule(String pattern) {
            super(pattern, false);
        }

    }

    /**
     * True for paths that are not directly inside the folder, including paths in its subfolders.
     */
    private static class IncludeRestrictedRootRule extends RestrictedRootRule {

        public IncludeRestrictedRootRule(String pattern) {
            super(pattern, true);
        }

        @Override
        public final boolean matches(String abspath) {
            return !super.matches(abspath);
        }
    }

    private static class ExcludeRestrictedRootRule extends RestrictedRootRule {

        public ExcludeRestrictedRootRule(String pattern) {
            super(pattern, false);
        }
    }
}
