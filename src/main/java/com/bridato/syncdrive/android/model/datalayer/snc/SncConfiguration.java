/*
 * Keeps the app's SNC, carrier and client configuration and serves its values. Download methods
 * fetch the XML files over HTTP with a GET, or read them from local debug files when the debug
 * property "local.snc.config" is set, write them to paths from DataStorage and parse them. load()
 * rebuilds the state from disk by parsing the carrier file on top of the client config file,
 * copying the values into fields and resetting cached URLs. It then notifies listeners, parses the
 * SncConfig file, selects a carrier and marks the instance ready. init(), called from the
 * constructor, fills defaults from an injected Config and FeatureFlag. Debug URL overrides go to
 * the settings provider, and a background task asks the sync manager to apply them.
 */
package com.bridato.syncdrive.android.model.datalayer.snc;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.torsavio.android.sync.provider.Settings;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.cast.SlideShowTransition;
import com.bridato.syncdrive.android.model.configuration.CarrierDetails;
import com.bridato.syncdrive.android.model.configuration.ConfigChangedType;
import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageHandler;
import com.bridato.syncdrive.android.model.datalayer.api.sng.resp.Config;
import com.bridato.syncdrive.android.model.datalayer.api.sng.resp.SncConfig;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.SyncManagerClientHelper;
import com.bridato.syncdrive.android.model.nab.SyncManagerClientHelperFactory;
import com.bridato.syncdrive.android.model.schedulers.IntentsBuilder;
import com.bridato.syncdrive.android.model.transport.OkHttp.StreamUtil;
import com.bridato.syncdrive.android.model.transport.OkHttp.Transport;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestData;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestDataFactory;
import com.bridato.syncdrive.android.model.transport.http.HttpResponseData;
import com.bridato.syncdrive.android.model.transport.xml.XmlCarrierParserFactory;
import com.bridato.syncdrive.android.model.transport.xml.XmlConfigParserFactory;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.CustomFileInputStream;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.FallbackException;
import com.bridato.syncdrive.android.model.util.FileInputStreamFactory;
import com.bridato.syncdrive.android.model.util.IOUtils;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.Recipe;
import com.bridato.syncdrive.android.model.util.alarms.AlarmSchedulerUtil;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParserException;

/**
 * One instance holds all of this state. load() writes most fields with no lock; only ready
 * (synchronized accessors), changeListeners (its own monitor), dirty and updating (volatile) have
 * synchronization.
 */
@Singleton
public class SncConfiguration {

    /**
     * Builds parsers for the SNC config and the client config files, and also answers
     * getPromoCardConfig.
     */
    private final XmlConfigParserFactory configParserFactory;

    /**
     * Builds parsers for carrier files; their parseConfig takes a base Config, or null for none.
     */
    private final XmlCarrierParserFactory carrierParserFactory;

    /**
     * init() calls get() twice, once for config and once for carrierConfig.
     */
    private final Provider<Config> configProvider;

    /**
     * Supplies the FeatureFlag whose flags map init() fills with default values.
     */
    private final Provider<FeatureFlag> featureFlagProvider;

    /**
     * Supplies every config file path, buffers streams into lists, writes files with a storage
     * fallback, and receives the Config that load() builds.
     */
    private final DataStorage dataStorage;

    private final Log log;

    private final Context context;

    /**
     * "local.snc.config" switches both download paths to local files. It also supplies the
     * "sncconfig.url", "sync.url" and "wsg.url" overrides.
     */
    private final DebugProperties debugProperties;

    private final HttpRequestDataFactory requestDataFactory;

    private final PreferenceManager preferenceManager;

    /**
     * Opens the local debug files whose names toFileName derives from a URL.
     */
    private final FileInputStreamFactory fileInputStreamFactory;

    /**
     * Passed to each ApplyUrlSettingsTask that updateSetting starts.
     */
    private final LooperUtils looperUtils;

    /**
     * Performs every HTTP GET in the download methods.
     */
    private final Transport transport;

    private final StreamUtil streamUtil;

    /**
     * Builds the intent that startFlashBackService starts.
     */
    private IntentsBuilder intentsBuilder;

    /**
     * Resolved only inside load(), when a flashback alarm has to be scheduled.
     */
    private Provider<AlarmSchedulerUtil> alarmSchedulerProvider;

    /**
     * Guarded by its own monitor in add and notify. A listener must not add a listener from
     * onConfigChanged: the for-each in notifyChangeListeners would then fail with
     * ConcurrentModificationException.
     */
    private final List<SncConfigurationChangeListener> changeListeners = new ArrayList<>();

    /**
     * Created once from the context in the constructor and used by ApplyUrlSettingsTask on a
     * background thread.
     */
    private SyncManagerClientHelper syncManagerClientHelper;

    /**
     * getSystemProperty loads the asset into this same object on every call, so its keys build up
     * across calls.
     */
    Properties systemProperties = new Properties();

    /**
     * Holds version "0" from the constructor until load() replaces it with the parsed result,
     * which may be null.
     */
    private SncConfig sncConfig = new SncConfig();

    /**
     * Read from the preferences at construction. setOpcoKey keeps this field and the "opcokey"
     * preference in step.
     */
    private String opcoKey;

    /**
     * Stays "0" until load() parses a non-null SncConfig.
     */
    private String sncVersion = "0";

    /**
     * -1 means no carrier is selected, and the carrier URL getters then return "". Otherwise it
     * indexes carrierDetailsList.
     */
    private int selectedCarrierIndex = -1;

    /**
     * Set to true only at the end of a load() that opened and parsed the SncConfig file.
     */
    private boolean ready;

    /**
     * Marks the loaded configuration as stale; ApiConfigUpdater clears it around a reload.
     */
    private volatile boolean dirty;

    /**
     * True while a carrier or client configuration file is being downloaded; no reload runs then.
     */
    private volatile boolean updating;

    /**
     * Base folder for the "default" opco when the debug property "sncconfig.url" is absent;
     * setDefaultConfigUrl sets it.
     */
    private String defaultConfigUrl;

    /**
     * Field default until load() copies the client config's value.
     */
    private int maxUploadSize = 20971520;

    private int maxDownloadSize = 20971520;

    /**
     * Held in bytes. load() multiplies the config's value by 1024, so 1024 from the config gives
     * this field's default of 1048576.
     */
    private int logEntryLimitBytes = 1048576;

    /**
     * 512 * 1024 = 524288 bytes, which load() replaces with the config's value times 1024.
     */
    private int logFlushSizeBytes = 512 * 1024;

    private int maxRetries = 3;

    /**
     * Taken from the provider in init(). load() replaces it when the unversioned config file
     * exists.
     */
    private Config carrierConfig;

    private String upgradeUrl;

    /**
     * This and the other cached* URL fields are filled lazily by their getters and cleared in
     * init() and load(), so the next call rebuilds them from the current config.
     */
    private String cachedPrimaryHostUrl;

    private String cachedSecondaryHostUrl;

    private String cachedAlternateUrl;

    private String cachedTertiaryHostUrl;

    private String cachedBackupUrl;

    private String cachedUpgradeMessageUrl;

    private String cachedSupportUrl;

    private String cachedUploadUrl;

    /**
     * The five page sizes come from the config. load() replaces any value of 0 or less with
     * defaultPageLimit.
     */
    private int photoPageSize;

    private int videoPageSize;

    private int musicPageSize;

    private int documentPageSize;

    private int contactPageSize;

    /**
     * 350 * 1024 = 358400 until load() copies the config's chunk size.
     */
    private int chunkSize = 350 * 1024;

    /**
     * 20 * 1024 = 20480 until load() copies the config's value.
     */
    private long minChunkBytes = 20 * 1024;

    /**
     * Stays "480" until load() finds digits after a 'w' in the video recipe name. A failed match
     * keeps the earlier value.
     */
    private String defaultWidth = "480";

    private int albumCoverSize;

    private int albumGridSize = 40;

    private int mediaPreviewSize = 100;

    private int mediaListSize = 100;

    private int contactPreviewSize = 100;

    private int shareLinkSize = 20;

    private int syncBatchSize = 20;

    private int backupIntervalMinutes = 20;

    private int photoQualityPercent = 90;

    private int videoQualityPercent = 90;

    private long cacheExpiryHours = 168;

    private String photoPrefix;

    private String videoPrefix;

    private String audioPrefix;

    private String documentPrefix;

    private String contactPrefix;

    private String albumPrefix;

    private String folderPrefix;

    private String otherPrefix;

    /**
     * "SyncDrive" from init(). load() replaces it only with a non-empty root folder from the
     * config.
     */
    private String appName;

    /**
     * null after init(). load() sets it from the config's primary host when that is non-empty.
     */
    private String clientConfigAppVersion;

    private float compressionRatio;

    private int uploadBatchSize;

    private int downloadBatchSize;

    private int downloadBatchSizeAlt;

    private int uploadRetryLimit;

    private int downloadRetryLimit;

    /**
     * May be null until load() or setCarrierDetailsList fills it. selectCarrier and the carrier
     * URL getters read it.
     */
    private List<CarrierDetails> carrierDetailsList;

    /**
     * Filled with default flags by init(). isFlashBackEnabled reads the "flashBack" flag from it.
     */
    private FeatureFlag featureFlag;

    /**
     * Set to 50 by init() and used by load() as the fallback for sizes of 0 or less.
     */
    private int defaultPageLimit;

    /**
     * The active Config: set by init(), replaced by load(), and read live by every delegating
     * getter.
     */
    private Config config;

    /**
     * Refreshed by each isFlashBackEnabled call.
     */
    private boolean flashBackEnabled;

    /**
     * Assignment order matters. init() needs configProvider and featureFlagProvider, and
     * applyDebugUrls needs debugProperties, context, log, looperUtils and syncManagerClientHelper,
     * so all of these are set before those two calls.
     */
    @Inject
    public SncConfiguration(final DataStorage dataStorage, final Log log, final Context context,
            final PreferenceManager preferenceManager, final HttpRequestDataFactory requestDataFactory,
            final XmlConfigParserFactory xmlConfigParserFactory, final XmlCarrierParserFactory xmlCarrierParserFactory,
            final Provider<Config> configProvider, final Provider<FeatureFlag> featureFlagProvider,
            final DebugProperties debugProperties, final FileInputStreamFactory fileInputStreamFactory,
            final LooperUtils looperUtils, final SyncManagerClientHelperFactory clientHelperFactory,
            final Transport transport, final StreamUtil streamUtil, final IntentsBuilder intentsBuilder,
            final Provider<AlarmSchedulerUtil> alarmSchedulerProvider) {
        this.dataStorage = dataStorage;
        this.log = log;
        this.looperUtils = looperUtils;
        this.context = context;
        this.preferenceManager = preferenceManager;
        this.requestDataFactory = requestDataFactory;
        this.configParserFactory = xmlConfigParserFactory;
        this.carrierParserFactory = xmlCarrierParserFactory;
        this.configProvider = configProvider;
        this.featureFlagProvider = featureFlagProvider;
        this.debugProperties = debugProperties;
        this.fileInputStreamFactory = fileInputStreamFactory;
        // Built once here; the background settings task reuses it for every applySettings call.
        syncManagerClientHelper = clientHelperFactory.create(context);
        // Gives the initial SncConfig the "0" version that sncVersion holds until load().
        sncConfig.setVersion(sncVersion);
        // Loads the opco key stored by an earlier setOpcoKey, so selectCarrier in load() can use
        // it.
        opcoKey = this.preferenceManager.getOpcoKey();
        this.transport = transport;
        this.streamUtil = streamUtil;
        this.intentsBuilder = intentsBuilder;
        this.alarmSchedulerProvider = alarmSchedulerProvider;
        // Fills the defaults from the provider Config and FeatureFlag before any load().
        init();
        // The contacts engine's first wsg call may come before the first fetch.
        applyDebugUrls();
    }

    /**
     * Debug overrides for the sync and wsg URLs are written to the settings provider, at the start and
     * before each fetch. Each write starts its own background applySettings task.
     */
    private void applyDebugUrls() {
        // getRawProperty returns null when no override is set, and no setting is written for that
        // key.
        String wsgWproxyUrl = debugProperties.getRawProperty("sync.url");
        String wsgWwsgUrl = debugProperties.getRawProperty("wsg.url");
        if (wsgWproxyUrl != null) {
            updateSetting(context.getContentResolver(), "sync.url", wsgWproxyUrl);
        }
        if (wsgWwsgUrl != null) {
            updateSetting(context.getContentResolver(), "wsg.url", wsgWwsgUrl);
        }
    }

    /**
     * Downloads the SNC config for the opco, writes it to the SncConfig path and returns the
     * parsed SncConfig. An XML parse failure is only printed, so the result is null. IO errors, a
     * non-200 status, a missing location URI for a non-default opco, or no space after the storage
     * fallback all end in ModelException.
     */
    public final SncConfig downloadSncConfig(final String opco, final int version) throws ModelException {
        String dataPath = dataStorage.getSncConfigPath();
        // Resets the config and cache paths when the stored path is empty, contains "null", or is
        // exactly "/sncconfig" (the String.format result). For example, "null/sncconfig" contains
        // "null" and triggers the reset.
        if (TextUtils.isEmpty(dataPath) || dataPath.contains("null") || String.format("/%s", "sncconfig").equals(dataPath)) {
            log.verboseFormat("SncConfiguration", "ensurePathsAreSetup: "
                    + "Wrong snc config path detected: %s", dataPath);
            dataStorage.resetConfigAndCachePaths("SncConfiguration", false);
        }
        log.verboseFormat("SncConfiguration", "> downloadSNCConfigFile (meaning SncConfig)");
        String folderPath = null;
        // The "default" opco takes its folder from the debug property, falling back to
        // defaultConfigUrl. Any other opco needs the "location.uri" preference.
        if ("default".equals(opco)) {
            folderPath = debugProperties.getString("sncconfig.url", defaultConfigUrl);
        } else {
            folderPath = getLocationUri();
            if (TextUtils.isEmpty(folderPath)) {
                throw new ModelException("err_url",
                        "Can not download local SNC config: NabUtil.SNC_LOCATION_URI is empty");
            }
        }
        // Adds the separator so the opco becomes the last path segment: "cfg" and opco "abc" give
        // "cfg/abc", and "cfg/" stays as is.
        if (folderPath != null && !folderPath.endsWith("/")) {
            folderPath += "/";
        }
        String url = folderPath + opco;
        log.verboseFormat("downloadSNCConfigFile: url: ", url);
        // Writes the debug URL overrides again before each fetch.
        applyDebugUrls();
        SncConfig config = null;
        // Local mode reads a file named after the URL instead of sending a request.
        if (debugProperties.getBoolean("local.snc.config", false)) {
            try {
                ArrayList cascade = new ArrayList<>();
                InputStream in = fileInputStreamFactory.open(toFileName(url));
                int fileLen;
                try {
                    // Buffers the whole stream and returns the byte length that
                    // saveArrayListToFile needs.
                    fileLen = dataStorage.saveStreamToArrayList(in, cascade);
                } finally {
                    in.close();
                }
                // If the write fails, storageFallBack switches storage and the write is tried once
                // more. A second failure becomes err_no_space_on_device.
                try {
                    dataStorage.saveArrayListToFile(cascade, dataStorage.getSncConfigPath(), fileLen);
                } catch (FallbackException e) {
                    e.printStackTrace();
                    log.error("SncConfiguration", "FallbackException caught 1");
                    dataStorage.storageFallBack("SncConfiguration", HandsetStorageHandler.DetectionReason.READ_WRITE_ACCESS);
                    try {
                        dataStorage.saveArrayListToFile(cascade, dataStorage.getSncConfigPath(), fileLen);
                    } catch (FallbackException e2) {
                        log.verboseFormat("SncConfiguration", "------- FallbackException 2 pre - we will show a warning screen now");
                        e2.printStackTrace();
                        log.verboseFormat("SncConfiguration", "------- FallbackException 2 after print");
                        log.warn("SncConfiguration", "FallbackException caught 2, throwing ModelException");
                        throw new ModelException("err_no_space_on_device");
                    }
                }
                in = dataStorage.getFileInputStream(dataStorage.getSncConfigPath());
                try {
                    // Parses the file just written, not the buffered list, so the result matches
                    // what load() will read from disk later.
                    config = configParserFactory.create(in).parseSncConfig();
                } finally {
                    in.close();
                }
                // A null parse result deletes the file so load() will not parse it from the
                // SncConfig path.
                if (config == null) {
                    File srcFile = new File(dataStorage.getSncConfigPath());
                    srcFile.delete();
                }

            } catch (IOException e) {
                e.printStackTrace();
                throw new ModelException("err_io", e.getMessage(), e);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }
        } else {
            CustomFileInputStream in = null;
            HttpRequestData req = requestDataFactory.create(url);
            // Only a non-default opco sends its version as an int query parameter.
            if (!"default".equals(opco)) {
                req.addIntParam("version", version);
            }
            // The request is sent without Authorization and Accept-encoding headers.
            req.removeHeader("Authorization");
            req.removeHeader("Accept-encoding");

            log.verboseFormat("SncConfiguration", "------- requesting sncconfig using GET -------");

            HttpResponseData resp = null;
            try {
                // A transport IOException becomes err_io before any response handling.
                resp = transport.get(req);
            } catch (IOException e) {
                e.printStackTrace();
                log.warn("SncConfiguration", "IOException caught when performing 'get', throwing ModelException");
                throw new ModelException("err_io", e.getMessage(), e);
            }

            log.verboseFormat("SncConfiguration", "------- response with sncconfig returned -------");

            try {
                // Only HTTP 200 is stored. Any other status closes the response and throws
                // ModelException with its status code and text.
                if (HttpURLConnection.HTTP_OK == resp.getStatusCode()) {
                    log.verboseFormat("SncConfiguration", "------- response with sncconfig returned - HTTP_CODE_OK -------");
                    ArrayList cascade = new ArrayList<>();
                    InputStream contentStream = resp.getContent();
                    // Buffers the whole body before writing, so the write and its one fallback
                    // retry use the same bytes.
                    int fileLen = dataStorage.saveStreamToArrayList(contentStream, cascade);
                    try {
                        dataStorage.saveArrayListToFile(cascade, dataStorage.getSncConfigPath(), fileLen);
                    } catch (FallbackException e) {
                        e.printStackTrace();
                        log.error("SncConfiguration", "FallbackException caught 1");
                        dataStorage.storageFallBack("SncConfiguration", HandsetStorageHandler.DetectionReason.READ_WRITE_ACCESS);
                        try {
                            dataStorage.saveArrayListToFile(cascade, dataStorage.getSncConfigPath(), fileLen);
                        } catch (FallbackException e2) {
                            log.verboseFormat("SncConfiguration", "------- FallbackException 2 pre - we will show a warning screen now");
                            e2.printStackTrace();
                            log.verboseFormat("SncConfiguration", "------- FallbackException 2 after print");
                            log.warn("SncConfiguration", "FallbackException caught 2, throwing ModelException");
                            throw new ModelException("err_no_space_on_device");
                        }
                    }
                    in = dataStorage.getFileInputStream(dataStorage.getSncConfigPath());
                    // Parses from the file on disk after the write.
                    config = configParserFactory.create(in).parseSncConfig();
                    in.close();
                    // As in local mode, a null result removes the file from the SncConfig path.
                    if (config == null) {
                        File srcFile = new File(dataStorage.getSncConfigPath());
                        srcFile.delete();
                    }
                } else {
                    StreamUtil.closeData(resp);
                    throw new ModelException(resp.getStatusCode(), resp.getStatusText());
                }

            } catch (IOException e) {
                e.printStackTrace();
                throw new ModelException("err_io", e.getMessage(), e);
            } catch (XmlPullParserException e) {
                // An XML error is only printed, so the method returns null with the file still on
                // disk.
                e.printStackTrace();
            } finally {
                // Runs on every path, including after the non-200 close and the exceptions above.
                StreamUtil.closeData(resp);
                IOUtils.closeQuietly(in);
            }
        }
        log.verboseFormat("SncConfiguration", "< downloadSNCConfigFile (meaning SncConfig)");
        return config;
    }

    private String toFileName(final String url) {
        // Replaces every '/', ':' and '.' with '_' before resolving, so "a.b/c:d" becomes
        // "a_b_c_d".
        return debugProperties.resolveFilePath(url.replaceAll("[/:\\.]", "_"));
    }

    /**
     * Fetches url into destPath with no parsing, using the same local-or-HTTP split and one-retry
     * storage fallback as downloadSncConfig. A non-200 status throws ModelException with the
     * status code only.
     */
    private void downloadFile(String url, String destPath) throws ModelException {
        log.verboseFormat("SncConfiguration", "> downloadFile");
        // Local mode ignores the URL's host and reads the debug file named by toFileName.
        if (debugProperties.getBoolean("local.snc.config", false)) {
            try {
                ArrayList cascade = new ArrayList<>();
                InputStream in = fileInputStreamFactory.open(toFileName(url));
                int fileLen;
                try {
                    fileLen = dataStorage.saveStreamToArrayList(in, cascade);
                } finally {
                    in.close();
                }
                try {
                    dataStorage.saveArrayListToFile(cascade, destPath, fileLen);
                } catch (FallbackException e) {
                    e.printStackTrace();
                    log.error("SncConfiguration", "FallbackException caught 1");
                    dataStorage.storageFallBack("SncConfiguration", HandsetStorageHandler.DetectionReason.READ_WRITE_ACCESS);
                    try {
                        dataStorage.saveArrayListToFile(cascade, destPath, fileLen);
                    } catch (FallbackException e2) {
                        log.verboseFormat("SncConfiguration", "------- downloadFile FallbackException 2");
                        e2.printStackTrace();
                        throw new ModelException("err_no_space_on_device");
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                log.warn("SncConfiguration", "IOException caught, throwing ModelException");
                throw new ModelException("err_io", e.getMessage(), e);
            }
        } else {
            HttpRequestData createData = requestDataFactory.create(url);
            // Like the SNC request, this GET goes without Authorization and Accept-encoding
            // headers.
            createData.removeHeader("Authorization");
            createData.removeHeader("Accept-encoding");
            HttpResponseData fromData = null;

            log.verboseFormat("SncConfiguration", "------ requesting: %s", url);
            try {
                fromData = transport.get(createData);
                // Only a 200 response writes destPath; any other status throws after closing the
                // response.
                if (HttpURLConnection.HTTP_OK == fromData.getStatusCode()) {
                    log.verboseFormat("SncConfiguration", "------ response returned - HTTP_CODE_OK ------");
                    ArrayList cascade = new ArrayList<>();
                    InputStream contentStream = fromData.getContent();
                    int fileLen = dataStorage.saveStreamToArrayList(contentStream, cascade);
                    try {
                        dataStorage.saveArrayListToFile(cascade, destPath, fileLen);
                    } catch (FallbackException e) {
                        e.printStackTrace();
                        log.error("SncConfiguration", "FallbackException caught 1");
                        dataStorage.storageFallBack("SncConfiguration", HandsetStorageHandler.DetectionReason.READ_WRITE_ACCESS);
                        try {
                            dataStorage.saveArrayListToFile(cascade, destPath, fileLen);
                        } catch (FallbackException e2) {
                            log.verboseFormat("SncConfiguration", "------- downloadFile FallbackException 2");
                            e2.printStackTrace();
                            throw new ModelException("err_no_space_on_device");
                        }
                    }
                } else {
                    StreamUtil.closeData(fromData);
                    throw new ModelException(fromData.getStatusCode());
                }
            } catch (IOException e) {
                e.printStackTrace();
                log.warn("SncConfiguration", "IOException caught, throwing ModelException");
                throw new ModelException("err_io", e.getMessage(), e);
            } finally {
                // Closes the response on success, on the non-200 throw and on IOException.
                StreamUtil.closeData(fromData);
            }
        }
        log.verboseFormat("SncConfiguration", "< downloadFile");
    }

    /**
     * Downloads a carrier file and parses it with no base Config. updating is true for the
     * download and parse and is reset in finally whatever happens. IO, XML and any other exception
     * each become ModelException with err_io, err_xml or err_generic.
     */
    public final Config downloadCarrierFile(String url, String destPath) throws ModelException {
        log.verboseFormat("SncConfiguration", "downloadCarrierFile");

        Config config = null;
        CustomFileInputStream in = null;
        updating = true;
        try {
            downloadFile(url, destPath);
            in = dataStorage.getFileInputStream(destPath);
            // A null base means parseConfig builds the Config from the carrier file alone.
            config = carrierParserFactory.create(in).parseConfig(null);
        } catch (IOException e) {
            e.printStackTrace();
            log.warn("SncConfiguration", "IOException caught, throwing ModelException");
            throw new ModelException("err_io", e.getMessage(), e);
        } catch (XmlPullParserException e) {
            log.verboseFormat("SncConfiguration", "------- XmlPullParserException before");
            e.printStackTrace();
            log.verboseFormat("SncConfiguration", "------- XmlPullParserException after");
            throw new ModelException("err_xml", e.getMessage(), e);
        } catch (Exception e) {
            e.printStackTrace();
            log.warn("SncConfiguration", "Exception caught, throwing ModelException");
            throw new ModelException("err_generic", e.getMessage(), e);
        } finally {
            updating = false;
            IOUtils.closeQuietly(in);
        }
        log.verboseFormat("SncConfiguration", "< downloadClientConfigurationFile");
        return config;
    }

    /**
     * Same flow as downloadCarrierFile, but the file goes to the client config parser.
     */
    public final Config downloadClientConfigFile(String url, String destPath) throws ModelException {
        Config config = null;
        CustomFileInputStream in = null;
        updating = true;
        try {
            downloadFile(url, destPath);
            in = dataStorage.getFileInputStream(destPath);
            // parseClientConfig of the config parser, not the carrier parser, reads this file.
            config = configParserFactory.create(in).parseClientConfig();
        } catch (IOException e) {
            e.printStackTrace();
            log.warn("SncConfiguration", "IOException caught, throwing ModelException");
            throw new ModelException("err_io", e.getMessage(), e);
        } catch (XmlPullParserException e) {
            log.verboseFormat("SncConfiguration", "------- XmlPullParserException before");
            e.printStackTrace();
            log.verboseFormat("SncConfiguration", "------- XmlPullParserException after");
            throw new ModelException("err_xml", e.getMessage(), e);
        } catch (Exception e) {
            e.printStackTrace();
            log.warn("SncConfiguration", "Exception caught, throwing ModelException");
            throw new ModelException("err_generic", e.getMessage(), e);
        } finally {
            // Cleared on every exit, so isUpdating cannot stay true after a failure.
            updating = false;
            IOUtils.closeQuietly(in);
        }
        log.verboseFormat("SncConfiguration", "< downloadClientConfigurationFile");
        return config;
    }

    private boolean fileExists(String filename) {
        // Checks the path as given and logs the result; deleteConfigFiles and load() rely on it.
        File file = new File(filename);
        boolean exists = file.exists();
        log.verboseFormat("SncConfiguration", "file: %s exist?: %b", filename, exists);
        return exists;
    }

    /**
     * Loads the configuration data from the disk.
     *
     * @return true if the change listeners were notified of a new configuration, false otherwise.
     */
    public final boolean load() {
        // Exceptions below are only logged, so the method returns normally whatever happens on
        // disk.
        log.verboseFormat("SncConfiguration", "> load()");
        Config clientConfig = null;
        boolean hasClientConfig = false;

        boolean alreadyNotifyChanges = false;
        CustomFileInputStream in = null;
        try {
            // The carrier file's presence picks the path. Without it no Config is built, and the
            // method throws only when the SncConfig path itself is null.
            if (hasCarrierConfigFile()) {
                // The unversioned file updates only carrierConfig and takes no part in the Config
                // that listeners see.
                if (fileExists(dataStorage.getUnversionedConfigPath())) {
                    in = dataStorage.getFileInputStream(dataStorage.getUnversionedConfigPath());
                    carrierConfig = configParserFactory.create(in).parseClientConfig();
                    in.close();
                }
                clientConfig = loadConfigFile(null);
                // Recorded before layering, because loadCarrierConfigFile can return a Config even
                // when the client file is missing. For example, no client file and a good carrier
                // file give CARRIER, not CARRIER_AND_CLIENT.
                hasClientConfig = clientConfig != null;
                clientConfig = loadCarrierConfigFile(clientConfig);
            } else {
                if (dataStorage.getSncConfigPath() == null) {
                    log.verboseFormat("SncConfiguration", "load(): Carriers data not found, throwing exception");
                    throw new FileNotFoundException();
                }
            }
            if (clientConfig != null) {
                ConfigChangedType configChangedType;
                if (hasClientConfig) {
                    configChangedType = ConfigChangedType.CARRIER_AND_CLIENT;
                } else {
                    configChangedType = ConfigChangedType.CARRIER;
                }
                // The new Config replaces the active one and is handed to dataStorage, before the
                // cached URLs are cleared below.
                config = clientConfig;
                dataStorage.setConfig(clientConfig);
                // Clearing the caches makes each URL getter rebuild from the new config on its
                // next call.
                cachedPrimaryHostUrl = null;
                cachedTertiaryHostUrl = null;
                cachedSecondaryHostUrl = null;
                cachedAlternateUrl = null;
                cachedBackupUrl = null;
                cachedUpgradeMessageUrl = null;
                cachedSupportUrl = null;
                cachedUploadUrl = null;
                upgradeUrl = clientConfig.getUpgradeUrl();
                musicPageSize = clientConfig.getMusicPageSize();
                videoPageSize = clientConfig.getVideoPageSize();
                documentPageSize = clientConfig.getDocumentPageSize();
                contactPageSize = clientConfig.getContactPageSize();
                photoPageSize = clientConfig.getPhotoPageSize();
                maxUploadSize = clientConfig.getMaxUploadSize();
                // The client config holds one max download size for every feature code; the stored
                // "existing_feature_code" is read but does not change it.
                String existingFeatureCode = preferenceManager.getChPreferences().getString(
                        "existing_feature_code", null);
                maxDownloadSize = clientConfig.getMaxDownloadSize();
                // The config gives kilobytes: a log entry limit of 1024 yields 1048576 bytes, and
                // a flush size of 512 yields 524288.
                logEntryLimitBytes = clientConfig.getLogEntryLimit() * 1024;
                logFlushSizeBytes = clientConfig.getLogFlushSize() * 1024;
                maxRetries = clientConfig.getMaxRetries();
                chunkSize = clientConfig.getChunkSize();
                minChunkBytes = clientConfig.getMinChunkBytes();
                albumCoverSize = clientConfig.getAlbumCoverSize();
                albumGridSize = clientConfig.getAlbumGridSize();
                mediaPreviewSize = clientConfig.getMediaPreviewSize();
                mediaListSize = clientConfig.getMediaListSize();
                contactPreviewSize = clientConfig.getContactPreviewSize();
                shareLinkSize = clientConfig.getShareLinkSize();
                syncBatchSize = clientConfig.getSyncBatchSize();
                backupIntervalMinutes = clientConfig.getBackupIntervalMinutes();
                photoQualityPercent = clientConfig.getPhotoQualityPercent();
                videoQualityPercent = clientConfig.getVideoQualityPercent();

                // Greedy ".+" needs at least one character before the 'w' and takes the last 'w'
                // followed by digits. "vid_w640_h360" gives "640"; "w720" does not match, so
                // defaultWidth is unchanged.
                Pattern pattern = Pattern.compile("^.+w([0-9]+).*");
                if (clientConfig.getVideoRecipeName() != null) {
                    Matcher matcher = pattern.matcher(clientConfig.getVideoRecipeName());
                    if (matcher.find()) {
                        defaultWidth = matcher.group(1);
                    }
                }
                carrierDetailsList = clientConfig.getCarrierDetails();
                uploadBatchSize = clientConfig.getUploadBatchSize();
                downloadBatchSize = clientConfig.getDownloadBatchSize();
                // Reads the same getter as downloadBatchSize.
                downloadBatchSizeAlt = clientConfig.getDownloadBatchSize();
                uploadRetryLimit = clientConfig.getUploadRetryLimit();
                downloadRetryLimit = clientConfig.getDownloadRetryLimit();
                // An empty root folder keeps the earlier appName, "SyncDrive" after init().
                if (!TextUtils.isEmpty(clientConfig.getRootFolder())) {
                    appName = clientConfig.getRootFolder();
                }
                // The primary host is stored as clientConfigAppVersion only when it is non-empty.
                if (!TextUtils.isEmpty(clientConfig.getPrimaryHost())) {
                    clientConfigAppVersion = clientConfig.getPrimaryHost();
                }
                compressionRatio = clientConfig.getCompressionRatio();
                carrierDetailsList = clientConfig.getCarrierDetails();
                photoPrefix = clientConfig.getPhotoPrefix();
                videoPrefix = clientConfig.getVideoPrefix();
                audioPrefix = clientConfig.getAudioPrefix();
                documentPrefix = clientConfig.getDocumentPrefix();
                contactPrefix = clientConfig.getContactPrefix();
                albumPrefix = clientConfig.getAlbumPrefix();
                folderPrefix = clientConfig.getFolderPrefix();
                otherPrefix = clientConfig.getOtherPrefix();
                cacheExpiryHours = clientConfig.getCacheExpiryHours();

                // The flashback work below runs only when the stored "flashbacksFeatureFlag"
                // differs from the current flag, and the stored value is updated first.
                SharedPreferences chSharedPrefs = preferenceManager.getChPreferences();
                flashBackEnabled = isFlashBackEnabled();
                if (chSharedPrefs.getBoolean("flashbacksFeatureFlag", false) != flashBackEnabled) {
                    preferenceManager.getChPreferences().edit().putBoolean("flashbacksFeatureFlag",
                            flashBackEnabled).apply();
                    log.verboseFormat("SncConfiguration", "onFlashBackFlagChanged - Flashbacks - %b", flashBackEnabled);
                    SharedPreferences sharedPreferences = context.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
                    boolean isFlashBackTriggered = sharedPreferences.getBoolean(
                            "FLASHBACK_TRIGGRED_ABSTRACTLAUNCHER", false);
                    // A stored alarm time of 0 (unset) is always before the current time, so it
                    // counts as expired and the service starts at once.
                    if (isFlashBackEnabled() && isFlashBackTriggered) {
                        boolean isExpired = System.currentTimeMillis() > getFlashBackAlarmTime(sharedPreferences);
                        if (isExpired) {
                            // Marks the alarm as not registered, so a later load with a future
                            // time schedules it again.
                            sharedPreferences.edit().putBoolean("IS_FLASHBACK_ALARM_REGISTER", false).apply();
                            startFlashBackService(context);
                        } else if (!sharedPreferences.getBoolean("IS_FLASHBACK_ALARM_REGISTER", false)) {
                            final AlarmSchedulerUtil alarmSchedulerUtil = alarmSchedulerProvider.get();
                            // The registered flag is set only when a scheduler was obtained.
                            if (null!=alarmSchedulerUtil) {
                                alarmSchedulerUtil.scheduleFlashBackAlarm(getFlashBackAlarmTime(sharedPreferences));
                                sharedPreferences.edit().putBoolean("IS_FLASHBACK_ALARM_REGISTER", true).apply();
                            }
                        }
                    }
                }

                // Any size of 0 or less falls back to defaultPageLimit: a backupIntervalMinutes of
                // 0 becomes 50 after init(). The upload, download and chunk sizes get no such
                // fallback.
                if (musicPageSize <= 0) {
                    musicPageSize = defaultPageLimit;
                }
                if (videoPageSize <= 0) {
                    videoPageSize = defaultPageLimit;
                }
                if (documentPageSize <= 0) {
                    documentPageSize = defaultPageLimit;
                }
                if (contactPageSize <= 0) {
                    contactPageSize = defaultPageLimit;
                }
                if (photoPageSize <= 0) {
                    photoPageSize = defaultPageLimit;
                }
                if (albumCoverSize <= 0) {
                    albumCoverSize = defaultPageLimit;
                }
                if (albumGridSize <= 0) {
                    albumGridSize = defaultPageLimit;
                }
                if (mediaPreviewSize <= 0) {
                    mediaPreviewSize = defaultPageLimit;
                }
                if (mediaListSize <= 0) {
                    mediaListSize = defaultPageLimit;
                }
                if (contactPreviewSize <= 0) {
                    contactPreviewSize = defaultPageLimit;
                }
                if (shareLinkSize <= 0) {
                    shareLinkSize = defaultPageLimit;
                }
                if (syncBatchSize <= 0) {
                    syncBatchSize = defaultPageLimit;
                }
                if (backupIntervalMinutes <= 0) {
                    backupIntervalMinutes = defaultPageLimit;
                }

                // Listeners run before the SncConfig is parsed and before ready is set, so on a
                // first load isReady() is still false during onConfigChanged.
                notifyChangeListeners(configChangedType);
                alreadyNotifyChanges = true;
            }
            in = dataStorage.getFileInputStream(dataStorage.getSncConfigPath());
            // Runs whether or not a Config was built. A missing or unreadable SncConfig file goes
            // to the catches and ready stays unchanged.
            SncConfig sncConfig = configParserFactory.create(in).parseSncConfig();
            in.close();
            this.sncConfig = sncConfig;
            // A null result is still stored, but sncVersion keeps its earlier value.
            if (sncConfig != null) {
                sncVersion = sncConfig.getVersion();
            }
            // Uses the field opcoKey; a null field falls back to the stored preference inside
            // selectCarrier.
            selectCarrier(opcoKey);
            setReady(true);
        } catch (IOException e) {
            log.verboseFormat("SncConfiguration", "[load] %s", e.getMessage());
        } catch (SecurityException e) {
            log.verboseFormat("SncConfiguration", "[load] %s", e.getMessage());
        } catch (XmlPullParserException e) {
            log.verboseFormat("SncConfiguration", "[load] %s", e.getMessage());
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(null);
        }
        log.verboseFormat("SncConfiguration", "< load() ,alreadyNotifyChanges: %b", alreadyNotifyChanges);
        return alreadyNotifyChanges;
    }

    /**
     * Loads the client configuration file from the disk.
     *
     * @param configFromCarrier Configuration returned when the file cannot be opened or parsed.
     * @return Returns configuration for the client.
     */
    private Config loadConfigFile(Config configFromCarrier) {
        Config config = configFromCarrier;

        CustomFileInputStream in = null;
        Config configFormat = null;
        try {
            in = dataStorage.getFileInputStream(dataStorage.getClientConfigPath());
            configFormat = configParserFactory.create(in).parseClientConfig();
            // A null parse result also replaces the fallback; only an exception keeps
            // configFromCarrier.
            config = configFormat;
            in.close();
        } catch (IOException e) {
            log.verboseFormat("SncConfiguration", "[load] %s", e.getMessage());
        } catch (SecurityException e) {
            log.verboseFormat("SncConfiguration", "[load] %s", e.getMessage());
        } catch (XmlPullParserException e) {
            log.verboseFormat("SncConfiguration", "[load] %s", e.getMessage());
        } finally {
            IOUtils.closeQuietly(in);
        }
        return config;
    }

    /**
     * Loads the carrier file from the device, parsing it with the passed clientConfig as its base.
     *
     * @param clientConfig Base configuration for the carrier data, or null.
     * @return Returns the parsed configuration, or clientConfig if the file cannot be opened or parsed.
     */
    private Config loadCarrierConfigFile(Config clientConfig) {
        Config config = clientConfig;

        CustomFileInputStream in = null;
        Config configFormat = null;
        try {
            in = dataStorage.getFileInputStream(dataStorage.getCarrierConfigPath());
            // Values from the carrier file are layered onto clientConfig. As in loadConfigFile, a
            // null parse result replaces the fallback.
            configFormat = carrierParserFactory.create(in).parseConfig(clientConfig);
            config = configFormat;
            in.close();
        } catch (IOException e) {
            log.verboseFormat("SncConfiguration", "[load] %s", e.getMessage());
        } catch (SecurityException e) {
            log.verboseFormat("SncConfiguration", "[load] %s", e.getMessage());
        } catch (XmlPullParserException e) {
            log.verboseFormat("SncConfiguration", "[load] %s", e.getMessage());
        } finally {
            IOUtils.closeQuietly(in);
        }
        return config;
    }

    /**
     * Deletes the client, carrier, unversioned and SncConfig files that exist. A SecurityException
     * is printed and the loop goes on to the next path.
     */
    public final void deleteConfigFiles() {
        String[] files = new String[] { dataStorage.getClientConfigPath(), dataStorage.getCarrierConfigPath(),
                dataStorage.getUnversionedConfigPath(), dataStorage.getSncConfigPath() };
        for (String f : files) {
            if (fileExists(f)) {
                try {
                    File file = new File(f);
                    file.delete();
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public final boolean hasCarrierConfigFile() {
        // This is the check load() uses to choose its path; after deleteConfigFiles it is false.
        return new File(dataStorage.getCarrierConfigPath()).exists();
    }

    /** The promo card values the client configuration brought. */
    public final PromoCardConfig getPromoCardConfig() { return configParserFactory.getPromoCardConfig(); }

    /**
     * Must be set before downloadSncConfig("default") unless the debug "sncconfig.url" property is
     * present.
     */
    public final void setDefaultConfigUrl(String defaultConfigUrl) {
        this.defaultConfigUrl = defaultConfigUrl;
    }

    public final List<CarrierDetails> getCarrierDetailsList() {
        // Returns the list held in the field itself, so changes made through it change what
        // selectCarrier and the URL getters see.
        return carrierDetailsList;
    }

    public final int getSelectedCarrierIndex() {
        return selectedCarrierIndex;
    }

    /**
     * A null key falls back to the stored opco key. With "default" or a null key, a single carrier
     * is selected and its opco kept; otherwise -1. Else the index is the first carrier whose server
     * URL equals the key, or -1.
     */
    public final void selectCarrier(String posCo) {
        // The stored key replaces only a null argument; an empty string is searched as it is.
        if (null==posCo) {
            posCo=preferenceManager.getOpcoKey();
        }
        if ("default".equals(posCo) || posCo == null) {
            selectedCarrierIndex = -1;
            // A single carrier is picked without matching: with one carrier whose server URL is
            // "x", the opco key and preference become "x" and the index 0.
            if (null != carrierDetailsList && 1 == carrierDetailsList.size()) {
                setOpcoKey(carrierDetailsList.get(0).getServerUrl());
                selectedCarrierIndex = 0;
            }
        } else {
            selectedCarrierIndex = -1;
            if (null != carrierDetailsList) {
                int index = 0;
                // Matching uses the server URL with equals, and the first match wins among
                // duplicates.
                for (CarrierDetails carrier : carrierDetailsList) {
                    if (carrier.getServerUrl().equals(posCo)) {
                        selectedCarrierIndex = index;
                        break;
                    }
                    index++;
                }
            }
        }
    }

    public final void setCarrierDetailsList(List<CarrierDetails> carrierDetailsList) {
        // selectedCarrierIndex is left unchanged and is still used as an index into the new list.
        this.carrierDetailsList = carrierDetailsList;
    }

    public final String getOpcoKey() {
        return opcoKey;
    }

    public final void setOpcoKey(String opcoKey) {
        this.opcoKey = opcoKey;
        // Writing the preference keeps a later null-key selectCarrier and a fresh construction in
        // step with this field.
        preferenceManager.putString("opcokey", opcoKey);
    }

    public final void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public final boolean isUpdating() {
        // True only while downloadCarrierFile or downloadClientConfigFile is running.
        return updating;
    }

    public final synchronized boolean isReady() {
        // Synchronized with setReady so other threads see the value load() wrote.
        return ready;
    }

    public final synchronized void setReady(boolean ready) {
        this.ready = ready;
    }

    private static long getFlashBackAlarmTime(final SharedPreferences sharedPreferences) {
        // Returns 0 when no alarm time is stored, which load() treats as already expired.
        return sharedPreferences.getLong("save_flash_back_alarm_time", 0L);
    }

    private void startFlashBackService(final Context context) {
        // Any exception from startService is logged only, so load() goes on with the other steps.
        final Intent flashBackIntent = intentsBuilder.createFlashBacksServiceIntent();
        try {
            context.startService(flashBackIntent);
        } catch (final Exception e) {
            log.verboseFormat("SncConfiguration", "Exception at startService(FlashBacksGenerationService.class)");
        }
    }

    public final void addChangeListener(SncConfigurationChangeListener changeListener) {
        // Duplicates are not filtered, so a listener added twice is notified twice per change.
        synchronized (changeListeners) {
            changeListeners.add(changeListener);
        }
    }

    private void notifyChangeListeners(ConfigChangedType configChangedType) {
        // Listeners run on the thread that called load(), with the list's monitor held.
        synchronized (changeListeners) {
            for (SncConfigurationChangeListener changeListener : changeListeners) {
                changeListener.onConfigChanged(configChangedType);
            }
        }
    }

    /**
     * Public and also called from the constructor. A later call replaces config with a fresh
     * provider Config and resets the defaults, dropping loaded values until the next load(). Page
     * sizes taken here get no fallback for values of 0 or less.
     */
    public final void init() {
        cachedPrimaryHostUrl = null;
        cachedTertiaryHostUrl = null;
        cachedSecondaryHostUrl = null;
        cachedAlternateUrl = null;
        cachedBackupUrl = null;
        cachedUpgradeMessageUrl = null;
        cachedSupportUrl = null;
        cachedUploadUrl = null;
        appName = "SyncDrive";
        clientConfigAppVersion = null;
        // Must be set before load() reads it for the size fallbacks.
        defaultPageLimit = 50;
        config = configProvider.get();
        featureFlag = featureFlagProvider.get();
        // These values are written into the provider's FeatureFlag. isFlashBackEnabled later reads
        // "flashBack" from the same object.
        featureFlag.flags.put("pseudoUninstall", true);
        featureFlag.flags.put("vobs", true);
        featureFlag.flags.put("clientContactsDedupe", true);
        featureFlag.flags.put("smartAlbums", false);
        featureFlag.flags.put("clientLogging", true);
        featureFlag.flags.put("storiesEnLargeThumbnailNotification", true);
        featureFlag.flags.put("flashBack", true);
        featureFlag.flags.put("flashBacksEnLargeThumbnailNotification", true);
        featureFlag.flags.put("fujiPrintService", true);
        featureFlag.flags.put("vzSelectsNewUser", false);
        featureFlag.flags.put("smartTVEnabled", true);
        featureFlag.flags.put("restoreTimeRange", true);
        featureFlag.flags.put("erpLoggingEnabled", false);
        featureFlag.flags.put("restoreNoMMCounters", true);
        featureFlag.flags.put("premiumCloudStorage", true);
        featureFlag.flags.put("samlFeatureEnabled", true);
        featureFlag.flags.put("imageEnrichment", true);
        // A second provider call, separate from the one for config.
        carrierConfig = configProvider.get();
        upgradeUrl = config.getUpgradeUrl();
        musicPageSize = config.getMusicPageSize();
        videoPageSize = config.getVideoPageSize();
        documentPageSize = config.getDocumentPageSize();
        photoPageSize = config.getPhotoPageSize();
        contactPageSize = config.getContactPageSize();
        albumCoverSize = config.getAlbumCoverSize();
        albumGridSize = config.getAlbumGridSize();
        mediaPreviewSize = config.getMediaPreviewSize();
        mediaListSize = config.getMediaListSize();
        contactPreviewSize = config.getContactPreviewSize();
        shareLinkSize = config.getShareLinkSize();
        syncBatchSize = config.getSyncBatchSize();
        backupIntervalMinutes = config.getBackupIntervalMinutes();
        photoQualityPercent = config.getPhotoQualityPercent();
        videoQualityPercent = config.getVideoQualityPercent();
        compressionRatio = config.getCompressionRatio();
        photoPrefix = config.getPhotoPrefix();
        videoPrefix = config.getVideoPrefix();
        audioPrefix = config.getAudioPrefix();
        documentPrefix = config.getDocumentPrefix();
        contactPrefix = config.getContactPrefix();
        albumPrefix = config.getAlbumPrefix();
        folderPrefix = config.getFolderPrefix();
        otherPrefix = config.getOtherPrefix();
        cacheExpiryHours = config.getCacheExpiryHours();
    }

    public final String getTertiaryHostUrl() {
        // The cache counts as empty only while it is null or ""; appendSlash always adds a
        // character, so after the first call the value is reused until init() or load() clears it.
        if (TextUtils.isEmpty(cachedTertiaryHostUrl)) {
            cachedTertiaryHostUrl = appendSlash(config.getTertiaryHost());
        }
        return cachedTertiaryHostUrl;
    }

    public final String getHelpAddr() {
        String result = "";
        // Without a selected carrier this returns "" and logs; with one, it reads the carrier's
        // web URL.
        if (-1 != selectedCarrierIndex) {
            result = carrierDetailsList.get(selectedCarrierIndex).getWebUrl();
        } else {
            log.verboseFormat("SncConfiguration", "HelpAddr - No carrier selected yet!");
        }
        return result;
    }

    public final String getTAndCAddr() {
        String result = "";
        // Returns the selected carrier's content URL, or "" with a log entry when none is
        // selected.
        if (-1 != selectedCarrierIndex) {
            result = carrierDetailsList.get(selectedCarrierIndex).getContentUrl();
        } else {
            log.verboseFormat("SncConfiguration", "TAndCAddr - No carrier selected yet!");
        }
        return result;
    }

    public final String getPrivacyPolicyUrl() {
        String result = "";
        // Returns the selected carrier's help URL, or "" with a log entry when none is selected.
        if (-1 != selectedCarrierIndex) {
            result = carrierDetailsList.get(selectedCarrierIndex).getHelpUrl();
        } else {
            log.verboseFormat("SncConfiguration", "PrivacyPolicyURL - No carrier selected yet!");
        }
        return result;
    }

    private static String appendSlash(String aUrl) {
        // Appends one '/' to the value as given: "host" becomes "host/".
        return aUrl + '/';
    }

    public final String getBackupUrl() {
        // Built from the config's tertiary port and cached like the other URL getters.
        if (TextUtils.isEmpty(cachedBackupUrl)) {
            cachedBackupUrl = appendSlash(config.getTertiaryPort());
        }
        return cachedBackupUrl;
    }

    public final String getUpgradeMessageUrl() {
        // Built from the config's upgrade message value and cached until cleared.
        if (TextUtils.isEmpty(cachedUpgradeMessageUrl)) {
            cachedUpgradeMessageUrl = appendSlash(config.getUpgradeMessage());
        }
        return cachedUpgradeMessageUrl;
    }

    public final String getSecondaryHostUrl() {
        // Built from the config's secondary host and cached until cleared.
        if (TextUtils.isEmpty(cachedSecondaryHostUrl)) {
            cachedSecondaryHostUrl = appendSlash(config.getSecondaryHost());
        }
        return cachedSecondaryHostUrl;
    }

    public final String getPrimaryUrl() {
        // Built from the config's primary port and cached until cleared.
        if (TextUtils.isEmpty(cachedPrimaryHostUrl)) {
            cachedPrimaryHostUrl = appendSlash(config.getPrimaryPort());
        }
        return cachedPrimaryHostUrl;
    }

    public final String getSupportUrl() {
        // Built from the config's upload host and cached until cleared.
        if (TextUtils.isEmpty(cachedSupportUrl)) {
            cachedSupportUrl = appendSlash(config.getUploadHost());
        }
        return cachedSupportUrl;
    }

    public final String getUploadUrl() {
        // Built from the config's download host and cached until cleared.
        if (TextUtils.isEmpty(cachedUploadUrl)) {
            cachedUploadUrl = appendSlash(config.getDownloadHost());
        }
        return cachedUploadUrl;
    }

    public final String getVideoMimeType() {
        return config.getVideoMimeType();
    }

    public final String getAudioExtensions() {
        return config.getAudioExtensions();
    }

    public final String getDocumentExtensions() {
        return config.getDocumentExtensions();
    }

    public final String getVideoRecipeName() {
        return config.getVideoRecipeName();
    }

    public final Recipe getRecipe(int photoWidth, int photoHeight) {
        // The config picks the JPEG recipe from the photo's width and height.
        return config.findJpegRecipe(photoWidth, photoHeight);
    }

    public final String getAudioRecipeName() {
        return config.getAudioRecipeName();
    }

    public final int getPhotoPageSize() {
        return photoPageSize;
    }

    public final int getDocumentPageSize() {
        return documentPageSize;
    }

    public final int getVideoPageSize() {
        return videoPageSize;
    }

    public final int getMusicPageSize() {
        return musicPageSize;
    }

    public final int getContactPageSize() {
        return contactPageSize;
    }

    public final String getPhotoPrefix() {
        return photoPrefix;
    }

    public final String getVideoPrefix() {
        return videoPrefix;
    }

    public final String getAudioPrefix() {
        return audioPrefix;
    }

    public final String getDocumentPrefix() {
        return documentPrefix;
    }

    public final String getContactPrefix() {
        return contactPrefix;
    }

    public final String getAlbumPrefix() {
        return albumPrefix;
    }

    public final String getFolderPrefix() {
        return folderPrefix;
    }

    public final String getOtherPrefix() {
        return otherPrefix;
    }

    public final int getAlbumCoverSize() {
        return albumCoverSize;
    }

    public final int getMaxUploadSize() {
        return maxUploadSize;
    }

    public final int getMaxDownloadSize() {
        return maxDownloadSize;
    }

    /**
     * Reads the max download size from the current config again; the config holds one size for
     * every feature code.
     */
    public final void setExistingFeatureCode(String existingFatureCode) {
        maxDownloadSize = config.getMaxDownloadSize();
    }

    /**
     * Returns the max size of the log entries.
     *
     * @return Size of the log entries.
     */
    public final int getLogEntryLimitBytes() {
        return logEntryLimitBytes;
    }

    /**
     * Returns the log size limit to flush.
     *
     * @return The limit size of the log.
     */
    public final int getLogFlushSizeBytes() {
        return logFlushSizeBytes;
    }

    public final int getMaxRetries() {
        return maxRetries;
    }

    public final int getChunkSize() {
        return chunkSize;
    }

    public final long getMinChunkBytes() {
        return minChunkBytes;
    }

    public final String getDefaultWidth() {
        return defaultWidth;
    }

    public final long getCacheExpiryHours() {
        return cacheExpiryHours;
    }

    public final String getAppName() {
        return appName;
    }

    /**
     * The app's own folder on a storage (the configuration's root folder, "/SyncDrive" unless it
     * names another), whose files the backup leaves out.
     */
    public final String getExcludedFolder() {
        return "/" + appName;
    }

    public final String getClientConfigAppVersion() {
        return clientConfigAppVersion;
    }

    public final float getCompressionRatio() {
        return compressionRatio;
    }

    public final int getDefaultPageLimit() {
        return defaultPageLimit;
    }

    public final int getAlbumGridSize() {
        return albumGridSize;
    }

    public final int getMediaPreviewSize() {
        return mediaPreviewSize;
    }

    public final int getMediaListSize() {
        return mediaListSize;
    }

    public final int getContactPreviewSize() {
        return contactPreviewSize;
    }

    public final int getShareLinkSize() {
        return shareLinkSize;
    }

    public final int getSyncBatchSize() {
        return syncBatchSize;
    }

    public final int getBackupIntervalMinutes() {
        return backupIntervalMinutes;
    }

    public final int getPhotoQualityPercent() {
        return photoQualityPercent;
    }

    public final int getVideoQualityPercent() {
        return videoQualityPercent;
    }

    public final String getDownloadFolderPath() {
        // Returns "" only when config is null; init() sets config from the provider.
        if (config != null) {
            return config.getDownloadFolderPath();
        } else {
            return "";
        }
    }

    public final int getConnectionRetries() {
        return config.getConnectionRetries();
    }

    public final int getConnectionTimeoutMs() {
        return config.getConnectionTimeoutMs();
    }

    public final int getSessionTimeoutSeconds() {
        return config.getSessionTimeoutSeconds();
    }

    public final int getRetryCount() {
        return config.getRetryCount();
    }

    public final int getTokenExpirySeconds() {
        return config.getTokenExpirySeconds();
    }

    public final String getLocationUri() {
        // Returns null when the key is unset. downloadSncConfig then throws err_url for any
        // non-default opco.
        return context.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE).getString("location.uri", null);
    }

    public final void setLocationUri(String uri) {
        final SharedPreferences prefs = context.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
        // An empty or null URI removes the key rather than storing "", so getLocationUri returns
        // null.
        if (TextUtils.isEmpty(uri)) {
            prefs.edit().remove("location.uri").apply();
        } else {
            prefs.edit().putString("location.uri", uri).apply();
        }
    }

    public final void setPrevLocationUri(String uri) {
        final SharedPreferences prefs = context.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
        // Same rule as setLocationUri, for the "prev_location.uri" key.
        if (TextUtils.isEmpty(uri)) {
            prefs.edit().remove("prev_location.uri").apply();
        } else {
            prefs.edit().putString("prev_location.uri", uri).apply();
        }
    }

    private void updateSetting(final ContentResolver resolver, String settingName, String settingValue) {
        log.verboseFormat("SncConfig", "\nkey: %s \nvalue: %s", settingName, settingValue);
        // On a first start the provider holds no row to update yet.
        ContentProviderUtils.createOrUpdateSetting(resolver, settingName, settingValue);
        // Each call starts its own task, so two overrides in applyDebugUrls start two
        // applySettings runs. The one-element array is ignored by doInBackground.
        new ApplyUrlSettingsTask(log, looperUtils).execute(new String[] { "" });
    }

    public final long getLastSyncTime() {
        return config.getLastSyncTime();
    }

    public final boolean getAutoSyncEnabled() {
        return config.getAutoSyncEnabled();
    }

    public final String getThumbnailPrefix() {
        return config.getThumbnailPrefix();
    }

    public final String getThumbnailSize() {
        return config.getThumbnailSize();
    }

    public final String getVideoThumbnailPrefix() {
        return config.getVideoThumbnailPrefix();
    }

    public final long getSyncTimeoutMs() {
        return config.getSyncTimeoutMs();
    }

    public final long getUploadTimeoutMs() {
        return config.getUploadTimeoutMs();
    }

    public final long getDownloadChunkBytes() {
        return config.getDownloadChunkBytes();
    }

    public final long getUploadChunkBytes() {
        return config.getUploadChunkBytes();
    }

    public final long getFileReadBufferBytes() {
        return config.getFileReadBufferBytes();
    }

    public final long getPollIntervalMs() {
        return config.getPollIntervalMs();
    }

    public final boolean getCacheEnabled() {
        return config.getCacheEnabled();
    }

    public final int getPhotoBatchSize() {
        return config.getPhotoBatchSize();
    }

    public final int getHoursBetweenSyncs() {
        return config.getHoursBetweenSyncs();
    }

    public final int getVideoBatchSize() {
        return config.getVideoBatchSize();
    }

    public final int getMusicBatchSize() {
        return config.getMusicBatchSize();
    }

    public final int getDocumentBatchSize() {
        return config.getDocumentBatchSize();
    }

    public final int getQueueSize() {
        return config.getQueueSize();
    }

    public final int getMaxCacheEntries() {
        return config.getMaxCacheEntries();
    }

    public final int getThreadCount() {
        return config.getThreadCount();
    }

    public final String getSupportEmail() {
        return config.getSupportEmail();
    }

    private boolean isFlashBackEnabled() {
        // Has a side effect: it also updates the flashBackEnabled field.
        flashBackEnabled = featureFlag.getFlag("flashBack");
        return flashBackEnabled;
    }

    public final String getAlternateUrl() {
        return config.getAlternateUrl();
    }

    public final String getOauthUrl() {
        return config.getOauthUrl();
    }

    public final String getDemoVideoUrl() {
        return config.getDemoVideoUrl();
    }

    public final String getHelpUrl() {
        return config.getHelpUrl();
    }

    public final int getMaxDevices() {
        return config.getMaxDevices();
    }

    public final long getConnectTimeoutMs() {
        return config.getConnectTimeoutMs();
    }

    public final long getRetryBackoffSeconds() {
        return config.getRetryBackoffSeconds();
    }

    public final long getCacheMaxAgeMs() {
        return config.getCacheMaxAgeMs();
    }

    public final String getSmartTvAppUrl() {
        String smartTvUrl = "";
        // The config's share link prefix doubles as the cache. Only "" triggers a read from
        // system.properties, and a null prefix is returned as it is. A missing property stores and
        // returns null, so later calls do not read the asset again.
        if (!"".equals(config.getShareLinkPrefix())) {
            smartTvUrl = config.getShareLinkPrefix();
        } else {
            try {
                smartTvUrl = getSystemProperty("smart_tv_app_url");
                config.setShareLinkPrefix(smartTvUrl);
            } catch (Exception e) {
                log.verboseFormat("SncConfiguration", e.toString());
            }
            log.verboseFormat("SncConfiguration", "Tizen URL: " + smartTvUrl);
        }
        return smartTvUrl;
    }

    public final String getChromecastAppId() {
        String applicationId = "";
        // Same pattern with the share link suffix: "" triggers the asset read and the result is
        // written back to the config.
        if (!"".equals(config.getShareLinkSuffix())) {
            applicationId = config.getShareLinkSuffix();
        } else {
            try {
                applicationId = getSystemProperty("chromecast_app_id");
                config.setShareLinkSuffix(applicationId);
            } catch (Exception e) {
                log.verboseFormat("SncConfiguration", e.toString());
            }
            log.verboseFormat("SncConfiguration", "Chromecast ID: " + applicationId);
        }
        return applicationId;
    }

    public final String getDefaultMusicArtworkUrl() {
        String defaultArtworkUrl = "";
        // Same pattern with the share link host as the cache for the artwork URL.
        if (!"".equals(config.getShareLinkHost())) {
            defaultArtworkUrl = config.getShareLinkHost();
        } else {
            try {
                defaultArtworkUrl = getSystemProperty("default_music_artwork_url");
                config.setShareLinkHost(defaultArtworkUrl);
            } catch (Exception e) {
                log.verboseFormat("SncConfiguration", e.toString());
            }
            log.verboseFormat("SncConfiguration", "Default Music Artwork URL: " + defaultArtworkUrl);
        }
        return defaultArtworkUrl;
    }

    /**
     * Opens the "system.properties" asset on every call and closes it in finally. A missing key
     * gives null, and IO errors go to the callers, which catch Exception and log.
     */
    private String getSystemProperty(String propertyName) throws Exception {
        InputStream is =null;
        String propertyValue;
        try {
            is = context.getAssets().open("system.properties");
            systemProperties.load(is);
            propertyValue = systemProperties.getProperty(propertyName);
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return propertyValue;
    }

    public final boolean isBackgroundSyncEnabled() {
        return config.getBackgroundSyncEnabled();
    }

    public final String getSlideShowMusicUrl() {
        String musicUrl = "";
        // Same pattern with the config's account id as the cache for the music URL.
        if (!"".equals(config.getAccountId())) {
            musicUrl = config.getAccountId();
        } else {
            try {
                musicUrl = getSystemProperty("slide_show_bg_music_url");
                config.setAccountId(musicUrl);
            } catch (Exception e) {
                log.verboseFormat("SncConfiguration", e.toString());
            }
            log.verboseFormat("SncConfiguration", "Slide Show Music base URL: " + musicUrl);
        }
        return musicUrl;
    }

    public final Map<String, String> getOptionMap() {
        return config.getOptionMap();
    }

    public final List<String> getEntryList() {
        return config.getEntryList();
    }

    public final Map<String, SlideShowTransition> getSlideShowTransitions() {
        return config.getSlideShowTransitions();
    }

    public final int getMaxAlbumItems() {
        return config.getMaxAlbumItems();
    }

    public final int getMaxPlaylistItems() {
        return config.getMaxPlaylistItems();
    }

    public final int getMaxSyncAttempts() {
        return config.getMaxSyncAttempts();
    }

    public final long getRefreshIntervalMs() {
        return config.getRefreshIntervalMs();
    }

    public final int getSearchPageSize() {
        return config.getSearchPageSize();
    }

    public final boolean getShuffleEnabled() {
        return config.getShuffleEnabled();
    }

    public final int getMaxConcurrentUploads() {
        return config.getMaxConcurrentUploads();
    }

    public final int getMaxConcurrentDownloads() {
        return config.getMaxConcurrentDownloads();
    }

    /**
     * load() calls onConfigChanged with CARRIER or CARRIER_AND_CLIENT after it installs a new
     * Config.
     */
    public interface SncConfigurationChangeListener {

        void onConfigChanged(ConfigChangedType type);
    }

    /**
     * Inner class, so the background run uses the outer syncManagerClientHelper.
     */
    private class ApplyUrlSettingsTask extends AsyncTask {

        public ApplyUrlSettingsTask(Log log, LooperUtils looperUtils) {
            super(log, looperUtils);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Returns the NabException, or null on success.
            return applyUrlSettings();
        }

        /**
         * Passes the settings table URI as "PROVIDER_URI" so the sync manager reapplies the values
         * that updateSetting wrote. A NabException is returned, not thrown, so the task ends
         * normally.
         */
        private NabException applyUrlSettings() {
            NabException aex = null;
            final Map<String, Object> params = new HashMap<>();
            params.put("PROVIDER_URI", Settings.SettingsTable.CONTENT_URI);
            try {
                syncManagerClientHelper.getSyncManager().applySettings(params, null);
            } catch (NabException ex) {
                aex = ex;
            }
            return aex;
        }
    }
}
