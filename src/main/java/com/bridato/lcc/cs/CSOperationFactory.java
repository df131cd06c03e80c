package com.bridato.lcc.cs;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCObject;
import com.bridato.lcc.LCCOperation;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.cs.auth.Refresh;
import com.bridato.lcc.cs.model.CSObject;
import com.bridato.lcc.cs.model.Errors;
import com.bridato.lcc.cs.model.Members;
import com.bridato.lcc.cs.model.Resources;
import com.bridato.lcc.cs.model.Share;
import com.bridato.lcc.cs.shares.Count;
import com.bridato.lcc.cs.shares.ShareUid;
import com.bridato.lcc.cs.shares.shareuid.Leave;
import com.bridato.lcc.cs.shares.shareuid.View;
import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.platform.DateFormatter;
import com.bridato.lcc.platform.Log;
import com.bridato.lcc.platform.Platform;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResponse;

import java.util.Date;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CSOperationFactory  {

    /**
     * The first entry is both the only accepted response type and the content type sent with every
     * request, through getContentType(), so it must stay at index 0.
     */
    private static final String[] acceptTypes =
        {"application/vnd.bridato.cloud.share-1.0+xml"};
    Configuration configuration;
    RESTDispatcher dispatcher;
    HttpUtils httpUtils;
    DateFormatter dateFormatter;
    /**
     * Pattern used to turn the created-newer and created-older dates in getShares into strings. It
     * gives whole seconds and a zone offset, with no fraction of a second.
     */
    static String dateFormat = "yyyy-MM-dd'T'HH:mm:ssZ";
    private Log log;
    String token;
    String userUid;

    /**
     * The dispatcher is built here, so a platform with no XML parser factory fails in the
     * constructor instead of on the first request.
     */
    public CSOperationFactory(Platform platform, Configuration configuration
            , String myUserAgent, String rc) {
        this.configuration = configuration;
        this.log = platform.getLog();
        log.debug("CSOperationFactory", "CSOperationFactory constructor");
        dispatcher = createDispatcher(platform);
        httpUtils = new HttpUtils(platform);
        dateFormatter = platform.getDateFormatter();
        // Token and user uid start unset. Operations read them only when run, so set them before
        // running calls that need them.
        token = null;
        userUid = null;
    }

    /**
     * Read when an operation runs, not when it is built. A token set after building an operation
     * but before calling run() is the one sent.
     */
    public final void setToken(String token) {
        this.token = token;
    }

    /**
     * putShare and getUserShare pass this to their operation when run, so it must be set before
     * those run.
     */
    public final void setUserUid(String userUid) {
        this.userUid = userUid;
    }

    public final String getToken() {
        return token;
    }

    /**
     * Returns the single media type the dispatcher was built with.
     */
    static String getContentType() {
        return acceptTypes[0];
    }

    /**
     * Turns REST results into LCCCallback calls. Each response is wrapped in a new LCCResponse,
     * and a failure passes on the same Throwable.
     */
    class CSRESTCallback implements RESTCallback {

        protected LCCCallback callback;

        public CSRESTCallback(LCCCallback callback) {
            this.callback = callback;
        }

        @Override
        public final void onResponse(RESTResponse response) {
            callback.onResponse(new LCCResponse(response));
        }

        @Override
        public final void onError(Throwable t) {
            callback.onError(t);
        }

    }

    // Builds the REST operation and runs it; any failure goes to the callback.
    abstract class CSLCCOperation implements LCCOperation {
        RESTOperation operation;
        LCCCallback callback;

        public CSLCCOperation(LCCCallback callback) {
            this.callback = callback;
        }

        /**
         * Each run builds a new REST operation. Running the same instance again therefore picks up
         * the factory's current token and user uid.
         */
        @Override
        public void run() {
            try {
                operation = createOperation();
                operation.run();
            } catch (Throwable t) {
                // Catching Throwable sends failures thrown while building the request, or thrown
                // at once by run(), to onError instead of out of run().
                callback.onError(t);
            }
        }

        /**
         * Implementations read factory state such as the token and server at this point, which is
         * run time.
         */
        protected abstract RESTOperation createOperation()
            throws Throwable;

    }

    /**
     * Every operation from this factory shares this one dispatcher. It is given CSObject as the
     * model instance, the Errors class, the accept types and the namespace string.
     */
    private RESTDispatcher createDispatcher(Platform platform) {
        LCCObject[] instances = {new CSObject()};
        XmlPullParserFactory factory;
        try {
            factory = platform.getParserFactory("xml");
        } catch (XmlPullParserException xppe) {
            // Only the parser exception's message is carried into the RuntimeException.
            throw new RuntimeException(xppe.getMessage());
        }
        RESTDispatcher dispatcher = new RESTDispatcher(platform.getHttpClient()
            , instances
            , new Errors().getClass()
            , factory
            , acceptTypes
            , "http://cloud.share.bridato.com/ns/1.0"
            , log);
        return dispatcher;
    }

    /**
     * Returns an operation that has not run yet. Nothing is sent until run() is called.
     */
    public final LCCOperation authenticate(final String clientId
        , final String password, final String clientSecret
        , final String grantType, Object payload
        , final LCCCallback callback) {

        return new CSLCCOperation(callback) {

            public RESTOperation createOperation() throws Throwable {
                Auth operation = new Auth(
                    dispatcher,
                    httpUtils,
                    configuration.getValue("defaultServer"),
                    null,
                    null);
                // The current token field goes along with the client credentials and grant type.
                return operation.authenticate(
                    false,
                    null,
                    new CSRESTCallback(callback),
                    token,
                    clientId,
                    password,
                    clientSecret,
                    grantType,
                    getContentType());
            }
        };
    }

    /**
     * Sends the refresh token through Refresh when run. The current token field is passed as well.
     */
    public final LCCOperation refreshAuth(final String refreshToken
        , Object payload, final LCCCallback callback) {

        return new CSLCCOperation(callback) {
            public RESTOperation createOperation() throws Throwable {
                Refresh operation = new Refresh(
                    dispatcher,
                    httpUtils,
                    configuration.getValue("defaultServer"),
                    null,
                    null);
                return operation.refresh(
                    false,
                    null,
                    new CSRESTCallback(callback),
                    token,
                    refreshToken,
                    getContentType());
            }
        };
    }

    public final LCCOperation getShares(String status, String direction
        , Date createdNewer, Date createdOlder, Integer limit, Object payload
        , final LCCCallback callback) {

        return new CSLCCOperation(callback) {

            public RESTOperation createOperation() throws Throwable {
                Shares operation = new Shares(
                    dispatcher,
                    httpUtils,
                    configuration.getValue("defaultServer"),
                    null,
                    null);
                // createdOlder comes before createdNewer in this argument list. Swapping them here
                // would swap the bounds sent. A null date or limit stays null, and a limit of 25
                // is sent as "25".
                return operation.getShares(
                    false,
                    null,
                    new CSRESTCallback(callback),
                    token,
                    status,
                    null,
                    direction,
                    createdOlder != null
                        ? dateFormatter.format(createdOlder, dateFormat)
                        : null,
                    createdNewer != null
                        ? dateFormatter.format(createdNewer, dateFormat)
                        : null,
                    limit != null ? limit.toString() : null,
                    null,
                    getContentType());
            }
        };
    }

    /**
     * shareUid goes to the ShareUid constructor, not to getShare.
     */
    public final LCCOperation getShareUid(final String shareUid
        , Object payload, final LCCCallback callback) {

        return new CSLCCOperation(callback) {
            public RESTOperation createOperation() throws Throwable {
                ShareUid operation = new ShareUid(
                    dispatcher,
                    httpUtils,
                    configuration.getValue("defaultServer"),
                    null,
                    null,
                    shareUid);
                return operation.getShare(
                    false,
                    null,
                    new CSRESTCallback(callback),
                    token,
                    null,
                    getContentType());
            }
        };
    }

    public final LCCOperation putShare(final Share share, Object payload
        , final LCCCallback callback) {

        return new CSLCCOperation(callback) {
            public RESTOperation createOperation() throws Throwable {
                // userUid is read here at run time, so the value current when run() is called is
                // the one used.
                com.bridato.lcc.cs.user.useruid.Shares operation =
                    new com.bridato.lcc.cs.user.useruid.Shares(
                    dispatcher,
                    httpUtils,
                    configuration.getValue("defaultServer"),
                    null,
                    null,
                    userUid);
                return operation.putShare(
                    false,
                    null,
                    new CSRESTCallback(callback),
                    token,
                    share,
                    getContentType());
            }
        };
    }

    public final LCCOperation getUserShare(final String shareUid
        , Object payload, final LCCCallback callback) {

        return new CSLCCOperation(callback) {
            public RESTOperation createOperation() throws Throwable {
                // Uses both userUid and shareUid, so setUserUid must have been called before this
                // runs.
                com.bridato.lcc.cs.user.useruid.shares.ShareUid operation
                    = new com.bridato.lcc.cs.user.useruid.shares.ShareUid(
                    dispatcher,
                    httpUtils,
                    configuration.getValue("defaultServer"),
                    null,
                    null,
                    userUid,
                    shareUid);
                return operation.getShare(
                    false,
                    null,
                    new CSRESTCallback(callback),
                    token,
                    getContentType());
            }
        };
    }

    public final LCCOperation getShareCount(String status, String direction
        , Date createdNewer, Date createdOlder, Object payload, final LCCCallback callback) {

        return new CSLCCOperation(callback) {

            public RESTOperation createOperation() throws Throwable {
                Count operation = new Count(
                    dispatcher,
                    httpUtils,
                    configuration.getValue("defaultServer"),
                    null,
                    null);
                return operation.getCount(
                    false,
                    null,
                    new CSRESTCallback(callback),
                    token,
                    status,
                    direction,
                    createdOlder != null
                        ? dateFormatter.format(createdOlder, dateFormat)
                        : null,
                    createdNewer != null
                        ? dateFormatter.format(createdNewer, dateFormat)
                        : null,
                    null,
                    getContentType());
            }
        };
    }

    public final LCCOperation updateMembers(final String shareUid
        , final Members members, Object payload
        , final LCCCallback callback) {

        return new CSLCCOperation(callback) {
            public RESTOperation createOperation() throws Throwable {
                com.bridato.lcc.cs.shares.shareuid.Members operation =
                    new com.bridato.lcc.cs.shares.shareuid.Members(
                    dispatcher,
                    httpUtils,
                    configuration.getValue("defaultServer"),
                    null,
                    null,
                    shareUid);
                return operation.updateMembers(
                    false,
                    null,
                    new CSRESTCallback(callback),
                    token,
                    members,
                    getContentType());
            }
        };
    }

    public final LCCOperation getMembers(final String shareUid
        , final String[] filter, Object payload
        , final LCCCallback callback) {

        return new CSLCCOperation(callback) {
            public RESTOperation createOperation() throws Throwable {
                com.bridato.lcc.cs.shares.shareuid.Members operation =
                    new com.bridato.lcc.cs.shares.shareuid.Members(
                    dispatcher,
                    httpUtils,
                    configuration.getValue("defaultServer"),
                    null,
                    null,
                    shareUid);
                return operation.getMembers(
                    false,
                    null,
                    new CSRESTCallback(callback),
                    token,
                    filter,
                    getContentType());
            }
        };
    }

    public final LCCOperation updateResources(final String shareUid
        , final Resources resources, Object payload
        , final LCCCallback callback) {

        return new CSLCCOperation(callback) {
            public RESTOperation createOperation() throws Throwable {
                com.bridato.lcc.cs.shares.shareuid.Resources operation =
                    new com.bridato.lcc.cs.shares.shareuid.Resources(
                    dispatcher,
                    httpUtils,
                    configuration.getValue("defaultServer"),
                    null,
                    null,
                    shareUid);
                return operation.updateResources(
                    false,
                    null,
                    new CSRESTCallback(callback),
                    token,
                    resources,
                    getContentType());
            }
        };
    }

    /**
     * resourceUid, members, files and folders are all Strings passed by position. Their order must
     * match getResources, because the compiler cannot catch a swap.
     */
    public final LCCOperation getResources(final String shareUid, final String resourceUid
        , final String members, final String files, final String folders
        , Object payload, final LCCCallback callback) {

        return new CSLCCOperation(callback) {
            public RESTOperation createOperation() throws Throwable {
                com.bridato.lcc.cs.shares.shareuid.Resources operation =
                    new com.bridato.lcc.cs.shares.shareuid.Resources(
                    dispatcher,
                    httpUtils,
                    configuration.getValue("defaultServer"),
                    null,
                    null,
                    shareUid);
                return operation.getResources(
                    false,
                    null,
                    new CSRESTCallback(callback),
                    token,
                    resourceUid,
                    members,
                    files,
                    folders,
                    null,
                    getContentType());
            }
        };
    }

    /**
     * shareUid picks the share on the Resources constructor. The resources array is passed to
     * deleteResources as given.
     */
    public final LCCOperation deleteResources(final String shareUid
            , final String[] resources
            , Object payload, final LCCCallback callback) {

        return new CSLCCOperation(callback) {
            public RESTOperation createOperation() throws Throwable {
                com.bridato.lcc.cs.shares.shareuid.Resources operation =
                        new com.bridato.lcc.cs.shares.shareuid.Resources(
                        dispatcher,
                        httpUtils,
                        configuration.getValue("defaultServer"),
                        null,
                        null,
                        shareUid);
                return operation.deleteResources(
                        false,
                        null,
                        new CSRESTCallback(callback),
                        token,
                        resources,
                        getContentType());
            }
        };
    }

    public final LCCOperation updateNotifications(final String shareUid
            , final com.bridato.lcc.cs.model.Notification notifications
            , Object payload, final LCCCallback callback) {

        return new CSLCCOperation(callback) {
            public RESTOperation createOperation() throws Throwable {
                com.bridato.lcc.cs.shares.shareuid.Notifications operation =
                        new com.bridato.lcc.cs.shares.shareuid.Notifications(
                        dispatcher,
                        httpUtils,
                        configuration.getValue("defaultServer"),
                        null,
                        null,
                        shareUid);
                return operation.updateNotifications(
                        false,
                        null,
                        new CSRESTCallback(callback),
                        token,
                        notifications,
                        getContentType());
            }
        };
    }

    public final LCCOperation leaveShare(final String shareUid
            , Object payload, final LCCCallback callback) {

            return new CSLCCOperation(callback) {
                public RESTOperation createOperation() throws Throwable {
                    Leave operation =
                        new Leave(
                        dispatcher,
                        httpUtils,
                        configuration.getValue("defaultServer"),
                        null,
                        null,
                        shareUid);
                    return operation.leave(
                        false,
                        null,
                        new CSRESTCallback(callback),
                        token,
                        getContentType());
                }
            };
    }

    /**
     * viewShares and viewShare build the same View request for resourceUid.
     */
    public final LCCOperation viewShares(final String resourceUid
            , Object payload, final LCCCallback callback) {
            return new CSLCCOperation(callback) {
                public RESTOperation createOperation() throws Throwable {
                    View operation =
                        new View(
                        dispatcher,
                        httpUtils,
                        configuration.getValue("defaultServer"),
                        null,
                        null,
                        resourceUid);
                    return operation.view(
                        false,
                        null,
                        new CSRESTCallback(callback),
                        token,
                        getContentType());
                }
            };
    }

    public final LCCOperation viewShare(final String resourceUid
            , Object payload, final LCCCallback callback) {
            return new CSLCCOperation(callback) {
                public RESTOperation createOperation() throws Throwable {
                    View operation =
                        new View(
                        dispatcher,
                        httpUtils,
                        configuration.getValue("defaultServer"),
                        null,
                        null,
                        resourceUid);
                    return operation.view(
                        false,
                        null,
                        new CSRESTCallback(callback),
                        token,
                        getContentType());
                }
            };
    }


}
