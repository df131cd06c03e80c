/*
 * Populates the bundle's service registry for the contact-sync client in one fixed sequence.
 * initServices sets the bundle headers, takes the BundleContext and registers services through it.
 * Android objects come first, then executor, event, logging, session, configuration, storage, DAO
 * and mapping services. A long run of EventHandler registrations follows, each bound to its
 * "event.topics" and many given a ranking that orders them against other handlers on the same
 * topic. It ends by handing over the service manager, registering an empty ContentValues and
 * stopping the bundle. The one XmlPullParser registered is built by the private getXmlPullParser
 * helper.
 */
package com.torsavio.android.sync.service.impl;

import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;

import com.torsavio.android.Session;
import com.torsavio.android.alarm.AlarmManager;
import com.torsavio.android.contactSync.SyncManager;
import com.torsavio.android.dsp.SimpleDb.DocumentStore;
import com.torsavio.android.dsp.SimpleDb.SharedPreferenceDocumentStore;
import com.torsavio.android.dsp.service.prefs.AndroidPreferencesService;
import com.torsavio.android.dsp.session.SessionManager;
import com.torsavio.android.dsp.session.SessionManagerImpl;
import com.torsavio.android.dsp.sysinfo.AndroidAssetsSystemInfo;
import com.torsavio.android.dsp.sysinfo.AndroidSystemInfo;
import com.torsavio.android.eventRunner.EventExecutor;
import com.torsavio.android.eventRunner.EventRunner;
import com.torsavio.android.handler.ConfigHandler;
import com.torsavio.android.handler.DataclassStatisticsHandler;
import com.torsavio.android.handler.DeviceContactsCleanupHandler;
import com.torsavio.android.handler.GetAccountPropertiesHandler;
import com.torsavio.android.handler.InitHandler;
import com.torsavio.android.handler.NotificationHandler;
import com.torsavio.android.handler.RetryHandler;
import com.torsavio.android.handler.SendUserEventHandler;
import com.torsavio.android.handler.SessionHandler;
import com.torsavio.android.handler.SyncHandler;
import com.torsavio.android.handler.UpdateInstalledHandler;
import com.torsavio.android.handler.WSGAttributesHandler;
import com.torsavio.android.handler.accountmerge.AccountDetailHandler;
import com.torsavio.android.handler.googleExperianceDevice.GedDetectionHandler;
import com.torsavio.android.handler.provisioning.WsgProvisionHandler;
import com.torsavio.android.handler.vzselect.DeviceEligibilityCheckHandler;
import com.torsavio.android.sync.glue.configurator.ConfigurationService;
import com.torsavio.android.sync.glue.dao.AccountsManager;
import com.torsavio.android.sync.glue.dao.AndroidDAO;
import com.torsavio.android.sync.glue.dao.accounts.SupportedAccountsService;
import com.torsavio.android.sync.glue.dao.contacts.ContactsDAOImpl;
import com.torsavio.android.sync.glue.dao.groups.GroupsDAOImpl;
import com.torsavio.android.sync.glue.dao.mapping.AndroidDBMapping;
import com.torsavio.android.sync.glue.dao.mapping.AndroidDBPullParserMapping;
import com.torsavio.android.sync.glue.dao.mapping.MappingManager;
import com.torsavio.android.sync.glue.dao.mapping.MappingProcessor;
import com.torsavio.android.sync.glue.database.AndroidContactUtil;
import com.torsavio.android.sync.glue.database.AndroidDatabaseFactory;
import com.torsavio.android.sync.glue.database.DatabaseFactoryService;
import com.torsavio.android.sync.glue.settings.SettingsStorageService;
import com.torsavio.android.sync.glue.transport.NabOkHttpTransport;
import com.torsavio.android.sync.service.impl.handler.AndroidAlarmManager;
import com.torsavio.android.sync.service.impl.handler.AndroidApplySettingsHandler;
import com.torsavio.android.sync.service.impl.handler.AndroidEventPropertyHandler;
import com.torsavio.android.sync.service.impl.handler.AndroidNetworkNotificationHandler;
import com.torsavio.android.sync.service.impl.handler.AndroidSyncRequestHandler;
import com.torsavio.android.sync.service.impl.handler.AndroidUpdateSettingsHandler;
import com.torsavio.android.sync.service.impl.handler.ApplySettingsHandler;
import com.torsavio.android.sync.service.impl.handler.DataMigrator;
import com.torsavio.android.sync.service.impl.handler.PostConfigHandler;
import com.torsavio.android.sync.service.impl.handler.PostDataclassStaticsticsHandler;
import com.torsavio.android.sync.service.impl.handler.PostSyncHandler;
import com.torsavio.android.sync.service.impl.handler.TokenHandler;
import com.torsavio.android.sync.service.impl.handler.UpdateServiceHandler;
import com.torsavio.android.sync.service.impl.handler.WsgPostProvisionHandler;
import com.torsavio.android.wsg.ResponseParser;
import com.torsavio.android.wsg.WsgManager;
import com.torsavio.android.wsg.WsgService;
import com.torsavio.android.xml.handler.ResponseParserImpl;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.framework.SystemBundle;
import com.torsavio.dsp.framework.impl.EventAdminImpl;
import com.torsavio.dsp.framework.impl.ThreadPoolExecutor;
import com.torsavio.dsp.service.event.EventAdmin;
import com.torsavio.dsp.service.event.EventHandler;
import com.torsavio.dsp.service.executor.ExecutorService;
import com.torsavio.dsp.service.prefs.PreferencesService;
import com.torsavio.dsp.service.systeminfo.SystemInfo;
import com.torsavio.syncml.sdk.OkTransport.NabTransport;
import com.torsavio.syncml.sdk.configurator.Configuration;
import com.torsavio.syncml.sdk.configurator.DeviceInformation;
import com.torsavio.syncml.sdk.database.Database;
import com.torsavio.syncml.sdk.database.DatabaseFactory;
import com.torsavio.syncml.sdk.datacodecs.ContentCodec;
import com.torsavio.syncml.sdk.datacodecs.versit.AggregatedVersitCodecContacts;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;
import com.torsavio.syncml.sdk.utils.Encryption;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.util.Log;

import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Static-only holder for the registration routine; it is final and has no usable constructor, so
 * it is never instantiated or subclassed.
 */
public final class SystemRegistration
{
    /**
     * Value given below as the "xmlMappingFile" property of the AndroidDBMapping registration; it
     * is public, so other code can refer to the same name.
     */
    public static final String ANDROID_DATABASE_MAPPING_XML_ASSETS_FILE = "dbMapping.xml";

    /**
     * Private so the class cannot be instantiated.
     */
    private SystemRegistration() {}

    /**
     * Registers every service of the bundle through its context, in order. Some services are
     * passed as live objects: context, parser, account manager, log, session manager, encryption,
     * analytics, document store and ContentValues. The rest are passed as class-name strings. Any
     * exception from parser creation or from a registration call propagates to the caller, and the
     * remaining steps are then skipped.
     */
    protected static void initServices(final SystemBundle sb, final Context aContext,
            final SyncManagerImpl aSM, final Log log, final Analytics analytics, final Encryption encryption) throws Exception {

    // The activator list goes into the headers empty; nothing in this method adds to it.
    final Vector activators = new Vector();
    final Hashtable<String, Object> props = new Hashtable<>();
    // set up initial services
    props.put("systembundle.activators", activators);
    // Headers are set on the bundle before its context is taken and before any service is
    // registered.
    sb.setHeaders(props);
    // Every registration below goes through this one context.
    final BundleContext bc = sb.getContext();

    // Preregister the Android services
    bc.registerService(Context.class.getName(), aContext);
    // Built once here; a parser failure aborts the method before any service after the account
    // manager is registered.
    final XmlPullParser xpp = getXmlPullParser();
    // The single parser instance built above is the object registered under the XmlPullParser
    // interface.
    bc.registerService(XmlPullParser.class.getName(), xpp);
    // AccountManager.get returns the Android account manager bound to the given context, and that
    // object is registered directly.
    bc.registerService(AccountManager.class.getName(), AccountManager.get(aContext));

    // Register the Executor Service
    bc.registerService(ExecutorService.class.getName(), ThreadPoolExecutor.class.getName(), null, -1,
            ExecutorService.THREAD_POOL_EXECUTOR).setProperty("numthreads",
            Integer.valueOf(10));

    // Register the Event Admin
    bc.registerService(EventAdmin.class.getName(), EventAdminImpl.class.getName());

    // Register the logging service
    bc.registerService(Log.class.getName(), log, null, 0).setRanking(Integer.MAX_VALUE);

    // Register the Session Manager
    SessionManagerImpl sm = new SessionManagerImpl(aContext);
    // The session manager is built here from the Android context and registered as an object with
    // the maximum ranking.
    bc.registerService(SessionManager.class.getName(), sm, null, 0).setRanking(Integer.MAX_VALUE);

    // Register the supported accounts service.
    bc.registerService(SupportedAccountsService.class.getName(), AccountsManager.class.getName()).setRanking(
            Integer.MAX_VALUE);

    // Register the event runner
    bc.registerService(EventRunner.class.getName(), EventExecutor.class.getName()).setRanking(Integer.MAX_VALUE);

    // Register the Encryption mechanism
    bc.registerService(Encryption.class.getName(), encryption);

    // register the Analytics Service
    bc.registerService(Analytics.class.getName(), analytics, null, 0);

    // Register the mapping manager
    bc.registerService(MappingManager.class.getName(), MappingManager.class.getName(), null, 0);

    // Register the Preferences Service
    bc.registerService(PreferencesService.class.getName(), AndroidPreferencesService.class.getName());

    // Register the System Info Service
    bc.registerService(SystemInfo.class.getName(), AndroidSystemInfo.class.getName());

    // Override with the assets based system info
    bc.registerService(SystemInfo.class.getName(), AndroidAssetsSystemInfo.class.getName())
            .setRanking(1000);

    // Register the Session service
    bc.registerService(Session.class.getName(), Session.class.getName(), null, 0);

    // Override the systeminfo service to always get the session stuff first.
    bc.registerService(SystemInfo.class.getName(), Session.class.getName(), null, 0)
            .setRanking(Integer.MAX_VALUE);

    // Register the Init handler
    bc.registerService(EventHandler.class.getName(), InitHandler.class.getName()).setProperty("event.topics",
            new String[] { "sp/action/init" });

    // Register the data migrator
    ServiceReference dataMigrator = bc.registerService(EventHandler.class.getName(), DataMigrator.class.getName());
    // DataMigrator shares the "sessionManagement/load" topic with SessionHandler below.
    dataMigrator.setProperty("event.topics", new String[] { "sp/action/sessionManagement/load" });
    // Maximum ranking places the migrator above SessionHandler, which sets no ranking, on the load
    // topic.
    dataMigrator.setRanking(Integer.MAX_VALUE);

    // Register the Session Handler to catch the session events
    bc.registerService(EventHandler.class.getName(), SessionHandler.class.getName()).setProperty("event.topics",
            new String[] { "sp/action/sessionManagement/load", "sp/action/sessionManagement/store" });

    // Register the GED detection Handler
    ServiceReference gedDetection = bc.registerService(EventHandler.class.getName(),
            GedDetectionHandler.class.getName());
    // GED detection is the only handler on "sp/action/determineGED".
    gedDetection.setProperty("event.topics", new String[] { "sp/action/determineGED" });
    // Ranking 5000 is the highest finite ranking in this method.
    gedDetection.setRanking(5000);

    // Register the ConfigurationService
    bc.registerService(Configuration.class.getName(), ConfigurationService.class.getName(), null, 0);
    // The same ConfigurationService class name is registered under a second interface,
    // DeviceInformation, with the same arguments as the Configuration registration.
    bc.registerService(DeviceInformation.class.getName(), ConfigurationService.class.getName(), null, 0);

    // Register the settings storage service
    bc.registerService(SettingsStorage.class.getName(), SettingsStorageService.class.getName());

    // register the database facilities for the glue layer
    bc.registerService(DatabaseFactory.class.getName(), DatabaseFactoryService.class.getName());

    // Registration for the Contacts DAO implementation
    bc.registerService(AndroidDAO.class.getName(), ContactsDAOImpl.class.getName(), null, -1,
            AndroidDAO.ANDROID_CONTACTS_DAO_PID).setProperty("pageSize", Integer.valueOf(
            100));

    // Register the content codecs we use in the glue layer
    bc.registerService(ContentCodec.class.getName(), AggregatedVersitCodecContacts.class.getName());

    // Registration for the mapping service
    ServiceReference refDbMapping = bc.registerService(AndroidDBMapping.class.getName(),
            AndroidDBPullParserMapping.class.getName(), null, -1, AndroidDBMapping.PROPERTIES_PID);
    // The mapping service reads its source through this property, set from the class constant
    // "dbMapping.xml".
    refDbMapping.setProperty("xmlMappingFile",
            ANDROID_DATABASE_MAPPING_XML_ASSETS_FILE);
    // Maximum ranking for the mapping registration.
    refDbMapping.setRanking(Integer.MAX_VALUE);

    // Registration for the Mapping processor service
    bc.registerService(MappingProcessor.class.getName(), MappingProcessor.class.getName());

    // Registration for the AndroidContactsUtil services
    bc.registerService(AndroidContactUtil.class.getName(), AndroidContactUtil.class.getName());

    // Registration for the Database service
    bc.registerService(Database.class.getName(), AndroidDatabaseFactory.class.getName()).setProperty(	"source", "contacts");

    // Registration for the GroupContacts DAO implementation
   	bc.registerService(GroupsDAOImpl.class.getName(), GroupsDAOImpl.class.getName(), null, -1, AndroidDAO.ANDROID_GROUPCONTACTS_DAO_PID );


    // Register the Transport service
    bc.registerService(NabTransport.class.getName(), NabOkHttpTransport.class.getName());

    // Register the Update Settings handler
    ServiceReference hUpdateSettings = bc.registerService(EventHandler.class.getName(),
            AndroidUpdateSettingsHandler.class.getName());
    // Four topics on one handler; "sp/action/init" is also taken by InitHandler,
    // AndroidAlarmManager and AndroidNetworkNotificationHandler.
    hUpdateSettings.setProperty("event.topics", new String[] { "sp/action/init",
            "sp/action/reset", "sp/action/applyTableSettingsChanges",
            "sp/action/applyUrlChanges"});
    // At -30 this handler sits above the network handler (-50) and the alarm handler (-100) on the
    // init topic.
    hUpdateSettings.setRanking(-30);

    // Register the apply settings handler to look handle the request to apply new settings
    bc.registerService(EventHandler.class.getName(), ApplySettingsHandler.class.getName()).setProperty(
            "event.topics", new String[] { "sp/action/applySettings" });
    // Register the handler for before we apply data class settings
    ServiceReference applySettingsPreApply = bc.registerService(EventHandler.class.getName(),
            AndroidApplySettingsHandler.class.getName(), null, 0,
            AndroidApplySettingsHandler.STAGE_PRE_APPLY);
    // The same handler class is registered twice on "applyDataclassSettings", told apart only by
    // the stage constant passed at registration.
    applySettingsPreApply.setProperty("event.topics",
            new String[] { "sp/action/applyDataclassSettings" });
    // The pre-apply stage ranks +10, above the post-apply registration.
    applySettingsPreApply.setRanking(10);

    // Register the handler for after we apply the data class settings
    ServiceReference applySettingsPostApply = bc.registerService(EventHandler.class.getName(),
            AndroidApplySettingsHandler.class.getName(), null, 0,
            AndroidApplySettingsHandler.STAGE_POST_APPLY);
    // Second registration of AndroidApplySettingsHandler on the same topic, with the post-apply
    // stage constant.
    applySettingsPostApply.setProperty("event.topics",
            new String[] { "sp/action/applyDataclassSettings" });
    // At -10 the post-apply stage ranks below the pre-apply stage (+10) on the same topic.
    applySettingsPostApply.setRanking(-10);

    // Register the Post Config handler
    ServiceReference hPostConfigHandler = bc.registerService(EventHandler.class.getName(),PostConfigHandler.class.getName());
    // "sp/action/reset" is shared with the update-settings handler (-30), TokenHandler (5),
    // ConfigHandler and both event-property handlers (1000).
    hPostConfigHandler.setProperty("event.topics", new String[]{ "sp/action/reset"});
    // At -10 on reset, this handler ranks above the update-settings handler (-30) and below
    // TokenHandler (5).
    hPostConfigHandler.setRanking(-10);

    // Register the Post Data Class Statistics Handler
    ServiceReference postDataClass = bc.registerService(EventHandler.class.getName(),
            PostDataclassStaticsticsHandler.class.getName());
    // The same topic is also handled by DataclassStatisticsHandler, registered further down at -5.
    postDataClass.setProperty("event.topics", new String[] { "sp/action/updateItemsCountDataclassStatistics"});
    // The same flag is set on the post-sync stage, the statistics handler, the post-retry stage
    // and the network handler; each of these has a negative ranking.
    postDataClass.setProperty("event.handle.fail.events", Boolean.TRUE);
    // At -20 it ranks below DataclassStatisticsHandler (-5) on the item-count topic.
    postDataClass.setRanking(-20);

    // Register the TokenHandler
    ServiceReference tokenHandlerRef = bc.registerService(EventHandler.class.getName(), TokenHandler.class.getName());
    // TokenHandler answers token requests and also sees every reset.
    tokenHandlerRef.setProperty("event.topics",
            new String[] { "sp/action/getTokens", "sp/action/reset" });
    // At 5 on reset it ranks above PostConfigHandler (-10).
    tokenHandlerRef.setRanking(5);

    // Register the Account detail handler
    bc.registerService(EventHandler.class.getName(), AccountDetailHandler.class.getName()).setProperty(
            "event.topics", new String[] { "sp/action/getAccountInfo" });

    // AccountDetailHandler is registered a second time, as a separate handler bound only to the
    // link-account topic.
    bc.registerService(EventHandler.class.getName(), AccountDetailHandler.class.getName()).setProperty(
      "event.topics", new String[] { "sp/action/linkAccount" });

    // Single topic for sending user events; no ranking is set.
    bc.registerService(EventHandler.class.getName(), SendUserEventHandler.class.getName()).setProperty(  "event.topics", new String[] { "sp/action/sendevents" });

    // Register the config handler
    bc.registerService(EventHandler.class.getName(), ConfigHandler.class.getName()).setProperty("event.topics",
            new String[] { "sp/action/reset", "sp/action/cancel" });

    // Register a document store service implementation
    SharedPreferenceDocumentStore sDocStore = SharedPreferenceDocumentStore.create(aContext,
            "DocumentStore");
    // The document store is created here on a store named "DocumentStore" and registered as that
    // object, not as a class name.
    bc.registerService(DocumentStore.class.getName(), sDocStore);

    // Register the sync handler
    bc.registerService(EventHandler.class.getName(), SyncHandler.class.getName()).setProperty("event.topics",
            new String[] { "sp/action/sync", "sp/action/cancel" });

    // Register the Sync Manager Service
    bc.registerService(SyncManager.class.getName(), SyncManager.class.getName(), null, 0);
    // Register the sync manager
    bc.registerService(EventHandler.class.getName(), SyncManager.class.getName(), null, 0).setProperty(
            "event.topics", new String[] { SyncManager.requestEventName,
                    SyncManager.cancelEventName });

    // Register the Post Sync Handlers
    ServiceReference rSyncPre = bc.registerService(EventHandler.class.getName(), PostSyncHandler.class.getName(), null, 0, PostSyncHandler.STAGE_PRE_SYNC);
    // Pre-sync stage of PostSyncHandler; the stage constant distinguishes it from the post-sync
    // registration below.
    rSyncPre.setProperty("event.topics", new String[] { "sp/action/sync" });
    // Ranking 5 runs the pre-sync stage on the sync topic above the handlers left unranked and the
    // negative post stages.
    rSyncPre.setRanking(5);

    // Second PostSyncHandler registration, for the post-sync stage.
    ServiceReference rPostPre = bc.registerService(EventHandler.class.getName(), PostSyncHandler.class.getName(), null, 0, PostSyncHandler.STAGE_POST_SYNC);
    // Shares the "sp/action/sync" topic with the pre-sync stage.
    rPostPre.setProperty("event.topics", new String[] { "sp/action/sync" });
    // Flagged like the other negatively ranked post-stage handlers.
    rPostPre.setProperty("event.handle.fail.events", Boolean.TRUE);
    // At -10 on sync it ranks above the post-retry stage (-40) and the network handler (-50).
    rPostPre.setRanking(-10);

    // Register the DataClass Statistics Handler
    ServiceReference dataclassStatisticsRef = bc.registerService(EventHandler.class.getName(), DataclassStatisticsHandler.class.getName());
    // The statistics handler listens on both sync and the item-count topic.
    dataclassStatisticsRef.setProperty("event.topics", new String[] { "sp/action/sync", "sp/action/updateItemsCountDataclassStatistics" });
    // Flagged the same way as the post-sync stage.
    dataclassStatisticsRef.setProperty("event.handle.fail.events", Boolean.TRUE);
    // At -5 on sync it ranks just above the post-sync stage (-10).
    dataclassStatisticsRef.setRanking(-5);

    // Register the Sync Request Handler
    bc.registerService(EventHandler.class.getName(), AndroidSyncRequestHandler.class.getName()).setProperty(
            "event.topics", new String[] { "sp/action/clientSync" });

    // Register the trigger handler
    ServiceReference trigger = bc.registerService(EventHandler.class.getName(), NotificationHandler.class.getName());
    // The trigger handler receives SMS and alarm-notification broadcasts as well as sync.
    trigger.setProperty("event.topics", new String[] { "sp/broadcast/sms", "sp/broadcast/alarmNotification", "sp/action/sync" });
    // At 45 on sync it ranks below the update-installed (50) and contacts-cleanup (47) handlers
    // and above the pre-retry stage (40).
    trigger.setRanking(45);

    // RetryHandler is registered twice; the fifth argument is the pre-retry constant.
    ServiceReference rPreRetry = bc.registerService(EventHandler.class.getName(), RetryHandler.class.getName(), null, 0, RetryHandler.PRE_RETRY_TOPIC);
    // Pre-retry stage listens on sync.
    rPreRetry.setProperty("event.topics", new String[] { "sp/action/sync" });
    // At 40 the pre-retry stage ranks above the pre-sync stage (5) on sync.
    rPreRetry.setRanking(40);

    // Second RetryHandler registration, with the post-retry constant.
    ServiceReference rPostRetry = bc.registerService(EventHandler.class.getName(), RetryHandler.class.getName(), null, 0, RetryHandler.POST_RETRY_TOPIC);
    // Post-retry stage also listens on sync.
    rPostRetry.setProperty("event.topics", new String[] { "sp/action/sync" });
    // Flagged like the other negatively ranked post-stage handlers.
    rPostRetry.setProperty("event.handle.fail.events", Boolean.TRUE);
    // At -40 the post-retry stage mirrors the pre-retry stage's +40.
    rPostRetry.setRanking(-40);

    // Register the Android Event Property Resolution Handler
    ServiceReference propertyResolutionHandler = bc.registerService(EventHandler.class.getName(), AndroidEventPropertyHandler.class.getName());
    // Seven topics, including account summary and check-account, on the first event-property
    // handler.
    propertyResolutionHandler.setProperty("event.topics", new String [] { "sp/action/applySettings", "sp/action/accountSummary", "sp/action/checkAccount", "sp/action/prov", "sp/action/reset", "sp/action/sync", "sp/action/updateOperation" });
    // At 1000 it outranks every other handler on its topics except WsgProvisionHandler (2000) on
    // account summary.
    propertyResolutionHandler.setRanking(1000);

    //Register Android Specific handlers
    bc.registerService(AlarmManager.class.getName(), AndroidAlarmManager.class.getName(), null, 0);
    // Register the alarm trigger handler
    ServiceReference triggerAndroid = bc.registerService(EventHandler.class.getName(), AndroidAlarmManager.class.getName(), null, 0);
    // The alarm manager class also serves as the alarm-broadcast and init handler, besides being
    // the AlarmManager service registered above.
    triggerAndroid.setProperty("event.topics", new String[] { "sp/broadcast/alarm", "sp/action/init"});
    // At -100 this is the lowest ranking in the method.
    triggerAndroid.setRanking(-100);

    // The network handler listens on network broadcasts, sync and init.
    ServiceReference networkHandlerRef = bc.registerService(EventHandler.class.getName(), AndroidNetworkNotificationHandler.class.getName());
    // Sync and init are both shared with many other handlers registered here.
    networkHandlerRef.setProperty("event.topics", new String[] { "sp/broadcast/network", "sp/action/sync", "sp/action/init" });
    // At -50 it ranks below the post-retry stage (-40) on sync and below the update-settings
    // handler (-30) on init.
    networkHandlerRef.setRanking(-50);
    // Flagged like the other negatively ranked post-stage handlers.
    networkHandlerRef.setProperty("event.handle.fail.events", Boolean.TRUE);

    // Register the Android Specific Event Property Resolution Handler
    ServiceReference androidPropertyResolutionHandler = bc.registerService(EventHandler.class.getName(), AndroidEventPropertyHandler.class.getName());
    // Same class and ranking as the earlier event-property registration, with the same topics
    // minus account summary and check-account.
    androidPropertyResolutionHandler.setProperty("event.topics", new String []{ "sp/action/applySettings", "sp/action/prov", "sp/action/reset", "sp/action/sync", "sp/action/updateOperation"});
    // Same 1000 ranking as the first event-property registration.
    androidPropertyResolutionHandler.setRanking(1000);

    // Register the ResponseParser
    bc.registerService(ResponseParser.class.getName(), ResponseParserImpl.class.getName());

    // Register the WSGManager
    bc.registerService(WsgManager.class.getName(), WsgManager.class.getName());

    // Register the WSG Provision handler
    ServiceReference wsgHandlerRef = bc.registerService(EventHandler.class.getName(), WsgProvisionHandler.class.getName());
    // Five topics, including cancel, which is also routed to ConfigHandler and SyncHandler.
    wsgHandlerRef.setProperty("event.topics", new String[] { "sp/action/accountSummary", "sp/action/wsgProvision", "sp/action/wsg/updateAccount", "sp/action/wsg/updateEndpoints", "sp/action/cancel" });
    // At 2000 it ranks above the event-property handler (1000) on account summary.
    wsgHandlerRef.setRanking(2000);

    // Register the postProvision handler
    ServiceReference wsgPostHandlerRef = bc.registerService(EventHandler.class.getName(), WsgPostProvisionHandler.class.getName());
    // Three of the provision handler's topics are shared with the post-provision handler.
    wsgPostHandlerRef.setProperty("event.topics", new String[] { "sp/action/wsgProvision", "sp/action/wsg/updateEndpoints", "sp/action/accountSummary"});
    // At -10 the post-provision handler ranks below the provision handler (2000) on each shared
    // topic.
    wsgPostHandlerRef.setRanking(-10);

    // Register the UpdateService handler
    bc.registerService(EventHandler.class.getName(), UpdateServiceHandler.class.getName()).setProperty("event.topics", new String[] { "sp/action/updateOperation" });

    // Register the Update Installed handler
    ServiceReference updateRef = bc.registerService(EventHandler.class.getName(), UpdateInstalledHandler.class.getName());
    // The update-installed handler listens only on sync.
    updateRef.setProperty("event.topics", new String[] { "sp/action/sync" });
    // At 50 it is the highest ranking on sync apart from the event-property handler (1000).
    updateRef.setRanking(50);

    // Register the device contacts cleanup handler
    ServiceReference contactsCleanupReference = bc.registerService(EventHandler.class.getName(), DeviceContactsCleanupHandler.class.getName());
    // The contacts cleanup handler also listens only on sync.
    contactsCleanupReference.setProperty("event.topics", new String[] { "sp/action/sync" });
    // At 47 it sits between the update-installed handler (50) and the trigger handler (45).
    contactsCleanupReference.setRanking(47);

    // Register the getEndpoints handler
    bc.registerService(EventHandler.class.getName(), WSGAttributesHandler.class.getName()).setProperty(
            "event.topics", new String[] { "sp/action/wsg/addEndpoints",
                    "sp/action/wsg/modifyEndpoints", "sp/action/wsg/getEndpoints" });

    // WsgService is registered both as a service and, just below, as the handler for its own
    // request and cancel topics, the same way SyncManager is.
    bc.registerService(WsgService.class.getName(), WsgService.class.getName(), null, 0);

    // Register the WSG Service runner
    bc.registerService(EventHandler.class.getName(), WsgService.class.getName(), null, 0).setProperty(
            "event.topics", new String[] { WsgService.REQUEST_TOPIC, WsgService.CANCEL_TOPIC });

    // Register the Event handler for VZWSelect Device Eligibility Check
    bc.registerService(EventHandler.class.getName(), DeviceEligibilityCheckHandler.class.getName()).setProperty(
          "event.topics", new String[] { "sp/action/deviceEligibility", "sp/action/deviceNotify"});
    // Register the Event handler for getAccountProperties
    bc.registerService(EventHandler.class.getName(), GetAccountPropertiesHandler.class.getName()).setProperty(
          "event.topics", new String[] { "sp/action/getAccountProperties"});

    // Register the service manager
    bc.registerServiceManager(aSM);

    // An empty ContentValues is created and registered as a live object.
    final ContentValues item = new ContentValues();
    // Registered after the service manager is handed over.
    bc.registerService(ContentValues.class.getName(), item);
     // The bundle is stopped as the final step, after every registration.
     sb.stop();
    }

    /**
     * Get XML pull parser instance
     *
     * @return parser instance
     * @throws XmlPullParserException
     */
    private static XmlPullParser getXmlPullParser() throws XmlPullParserException
    {
    // The parser comes from the XmlPullParserFactory found at runtime; a factory failure raises
    // XmlPullParserException.
    final XmlPullParserFactory xppf = XmlPullParserFactory.newInstance();
    // Namespace awareness must be set on the factory before newPullParser for the parser to report
    // namespaces.
    xppf.setNamespaceAware(true);
    // A new parser is returned on each call; initServices calls this once.
    return xppf.newPullParser();
    }
}
