/*
 * Keeps the signed-in cloud user persisted in AppConfig and drives sign-in, account creation,
 * token renewal and sign-out through a CloudDeviceClient. Static helpers write a User's profile,
 * cloud token and external identities to AppConfig keys and rebuild a User from those keys, while
 * clearStoredUser removes them again. signIn either reuses the stored user, when the bSignedIn
 * flag is set and its token has not expired by server time, or sends a login request chosen by the
 * user's device type. Each successful login or creation request runs switchUser first, which
 * purges media and stored data when the account id changed, and then writes the new session. The
 * static pendingUid and currentUser fields are shared by all instances, while loggedOut and
 * lastRequestTime belong to each instance.
 */
package com.altarel.IMP.device.cloud;

import android.content.Context;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.device.User;
import com.altarel.IMP.mediaserver.DeviceInfo2;
import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.UpdateOperation;
import com.altarel.IMP.server.ServerRequest;
import com.altarel.IMP.server.ServerInfoHolder.ServerEndpoint;
import com.altarel.util.IMPUtil;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpStatus;

/**
 * Instance state is only loggedOut and lastRequestTime; the current user, the pending uid and all
 * persisted data are static or in AppConfig, so separate instances share them but keep their own
 * logged-out flag.
 */
public class CloudUserManager {

    /**
     * Set by signIn and createUserWithUid before any request is sent, and read by loginWithDevice
     * and createCloudUser after the response so it can be passed to switchUser; signOut resets it
     * to null.
     */
    private static String pendingUid = null;
    /**
     * Set when the stored user is reused or a login or creation request succeeds, and cleared by
     * signOut; getCurrentUser does not read this field but asks CloudDeviceClient instead.
     */
    private static User currentUser = null;

    /**
     * Server time at which renewToken last sent a request; it is left untouched when renewToken
     * answers locally, and signOut resets it to 0.
     */
    long lastRequestTime = 0;

    /**
     * Starts true; signIn's stored-token path sets it false, switchUser sets it from whether the
     * account id changed, and signOut sets it true again.
     */
    private boolean loggedOut = true;

    /**
     * Returns false only when uid, Cloudtoken, ext_facebook_token and token are all empty; a
     * stored uid alone or a cloud token alone is enough to return true. Example: uid set and
     * Cloudtoken empty skips the block and returns true, while both empty moves on to the two
     * social tokens.
     */
    public static boolean hasCredentials(Context context) {
        boolean result = true;
        String uid = AppConfig.getString("uid", "");
        String cloudToken = AppConfig.getString("Cloudtoken", "");
        if (!CloudUtils.isNotEmpty(uid) && !CloudUtils.isNotEmpty(cloudToken)) {
            // no cloud login stored: fall back to the Facebook tokens
            String facebookToken = AppConfig.getString("ext_facebook_token", "");
            if (facebookToken == null || facebookToken.isEmpty()) {
                String token = AppConfig.getString("token", "");
                if (token == null || token.isEmpty()) {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Rebuilds the user from AppConfig only while bSignedIn is true, and returns null when the
     * stored cloud token is empty or isTokenExpired reports it as past server time.
     */
    public static User getSignedInUser() {
        User user = null;
        if (AppConfig.getBoolean("bSignedIn", false)) {
            user = new User();
            // restoreExternalIdentities also loads the profile, the cloud token and its dates, so
            // the checks below see the stored values rather than the defaults of a new User.
            restoreExternalIdentities(user);
            if (!CloudUtils.isNotEmpty(user.getToken())) {
                user = null;
            } else {
                if (isTokenExpired(user)) {
                    // expired
                    user = null;
                }
            }
        }
        return user;
    }

    /**
     * Removes the stored profile, token, storage, sharing, identity and auth-mode keys, then the
     * in-app social login keys through clearFacebookConfig. bSignedIn, environment, primary_comm
     * and primary_comm_type are not among the removed keys, so a caller that ends a session must
     * reset bSignedIn on its own, as signOut does.
     */
    public static void clearStoredUser(Context context) {

        AppConfig.remove("firstname");
        AppConfig.remove("lastname");
        AppConfig.remove("email");
        AppConfig.remove("username");
        AppConfig.remove("username_type");
        AppConfig.remove("screenname");
        AppConfig.remove("photourl");
        AppConfig.remove("name_confirmed");
        AppConfig.remove("partner_id");
        AppConfig.remove("uid");
        AppConfig.remove("password");
        AppConfig.remove("Cloudtoken");
        AppConfig.remove("CloudtokenExpirationDate");
        AppConfig.remove("CloudtokenAcquisitionDate");
        AppConfig.remove("used_storage");
        AppConfig.remove("allocated_storage");
        AppConfig.remove("user_status");
        AppConfig.remove("cloud_user_type");
        AppConfig.remove("unlimited_stories_plan");
        AppConfig.remove("unlimited_stories_consumable");
        AppConfig.remove("user_home_country");
        AppConfig.remove("my_media");
        AppConfig.remove("shared_to_me_media");
        AppConfig.remove("shared_to_me");
        AppConfig.remove("shared_by_me");
        AppConfig.remove("featured_track_base_path");
        AppConfig.remove("featured_track_expiry_date");
        AppConfig.remove("featured_tracks_recommended_renewal_date");
        AppConfig.remove("featured_track_last_update_intent");
        AppConfig.remove("user_device_type");
        AppConfig.remove("user_hide_storage");
        AppConfig.remove("user_complete_profile");
        AppConfig.remove("ext_facebook_id");
        AppConfig.remove("ext_facebook_token");
        AppConfig.remove("ext_facebook_expiration");
        AppConfig.remove("ext_google_id");
        AppConfig.remove("ext_google_token");
        AppConfig.remove("ext_google_expiration");
        AppConfig.remove("ext_twitter_id");
        AppConfig.remove("ext_twitter_token");
        AppConfig.remove("ext_kddi_id");
        AppConfig.remove("ext_kddi_token");
        AppConfig.remove("ext_kddi_token_expiration");
        AppConfig.remove("ext_kddi_username");
        AppConfig.remove("ext_kddi_alias");
        AppConfig.remove("partner_id");
        AppConfig.remove("ext_vodafone_id");
        AppConfig.remove("ext_vodafone_token_expiration");
        AppConfig.remove("ext_vodafone_username");
        AppConfig.remove("ext_vivo_id");
        AppConfig.remove("ext_vivo_token_expiration");
        AppConfig.remove("ext_vivo_username");
        AppConfig.remove("dropbox_id");
        AppConfig.remove("dropbox_token");
        AppConfig.remove("rt_user_auth_mode");
        AppConfig.remove("rt_user_auth_modes");
        AppConfig.remove("RPCLOUD_USER");
        AppConfig.remove("RPCLOUD_USER_PLANS");

        // These keys must go too, since restoreExternalIdentities reads them back into an identity
        // whenever the token key is present.
        clearFacebookConfig();

        AppConfig.remove("InitialAddressBookMatchingCompleted");

        AppConfig.remove("CloudUserManagement.hasKddiIdentity");
        AppConfig.remove("has_dropbox_identity");

        AppConfig.remove("has_verizon_identity");
        AppConfig.remove("verizon_lcid");
        AppConfig.remove("verizon_mdn");
    }

    /**
     * Removes the four keys of the in-app social login; restoreExternalIdentities calls it right
     * after copying them into the identity, so they are consumed by the first restore.
     */
    private static void clearFacebookConfig() {
        AppConfig.remove("loginViaFacebook");
        AppConfig.remove("facebook_id");
        AppConfig.remove("token");
        AppConfig.remove("token_expiration");
    }

    /**
     * Both values are stored as longs; loadAuthModes narrows them back to int, and absent keys
     * load as 0.
     */
    public static void saveAuthModes(User user) {
        AppConfig.putLong("rt_user_auth_mode", user.getAuthMode());
        AppConfig.putLong("rt_user_auth_modes", user.getAuthModes());
    }

    public static void loadAuthModes(User user) {
        user.setAuthMode((int) AppConfig.getLong("rt_user_auth_mode", 0));
        user.setAuthModes((int) AppConfig.getLong("rt_user_auth_modes", 0));
    }

    /**
     * Persists a full user: records its primary contact in KnownUsersStore, stores the current
     * environment host, sets bSignedIn, writes the profile and token, then every external identity
     * the user carries and finally the auth modes. Unlike storeLoginSession it writes all identity
     * types regardless of the login device. saveUserProfile dereferences both token dates, so the
     * user must have non-null acquisition and expiration dates.
     */
    public static void saveUser(User user) {
        KnownUsersStore usersStore = new KnownUsersStore();
        usersStore.addKnownUser(user.getPrimaryComm());

        AppConfig.putString("environment", CloudEnvironment.getCurrent().getHost());
        AppConfig.putBoolean("bSignedIn", true);

        saveUserProfile(user);

        // Save every external identity the user has

        // Facebook
        User.ExternalIdentity identity = user.findIdentity(User.ExternaIdentityType.Facebook);
        if (identity != null) {
            AppConfig.putString("ext_facebook_id", identity.getExternalId());
            AppConfig.putString("ext_facebook_token", identity.getToken());
            // The expiration is optional here; when it is null no value is written, so any earlier
            // ext_facebook_expiration stays in AppConfig.
            if (identity.getExpiresAt() != null)
                AppConfig.putLong("ext_facebook_expiration", identity.getExpiresAt().getTime());
        }

        // Google
        identity = user.findIdentity(User.ExternaIdentityType.Google);
        if (identity != null) {
            AppConfig.putString("ext_google_id", identity.getExternalId());
            AppConfig.putString("ext_google_token", identity.getToken());
            Date tokenExpirationDate = identity.getExpiresAt();
            if (tokenExpirationDate != null)
                AppConfig.putLong("ext_google_expiration", tokenExpirationDate.getTime());
        }

        // KDDI
        identity = user.findIdentity(User.ExternaIdentityType.Kddi);
        if (identity != null) {
            AppConfig.putString("ext_kddi_id", identity.getExternalId());
            AppConfig.putString("ext_kddi_token", identity.getToken());
            AppConfig.putString("ext_kddi_username", identity.getUsername());
            AppConfig.putString("ext_kddi_alias", identity.getDisplayName());
            AppConfig.putBoolean("CloudUserManagement.hasKddiIdentity", true);
            if (identity.getExpiresAt() != null)
                AppConfig.putLong("ext_kddi_token_expiration", identity.getExpiresAt().getTime());
        }

        // Vodafone
        identity = user.findIdentity(User.ExternaIdentityType.Vodafone);
        // For this type no token is written, only the id, the username and the optional
        // expiration; signIn still requires a token on the identity before it sends this login
        // request.
        if (identity != null) {
            AppConfig.putString("ext_vodafone_id", identity.getExternalId());
            AppConfig.putString("ext_vodafone_username", identity.getUsername());
            if (identity.getExpiresAt() != null)
                AppConfig.putLong("ext_vodafone_token_expiration", identity.getExpiresAt().getTime());
        }

        // Vivo
        identity = user.findIdentity(User.ExternaIdentityType.Vivo);
        if (identity != null) {
            AppConfig.putString("ext_vivo_id", identity.getExternalId());
            AppConfig.putString("ext_vivo_username", identity.getUsername());
            if (identity.getExpiresAt() != null)
                AppConfig.putLong("ext_vivo_token_expiration", identity.getExpiresAt().getTime());
        }

        // Verizon
        User.ExternalIdentity verizonIdentity = user.findIdentity(User.ExternaIdentityType.Verizon);
        // The token and external id go to the two keys below, which loadVerizonIdentity reads back
        // and signIn compares against the identity of a new user.
        if (verizonIdentity != null) {
            AppConfig.putString("verizon_mdn", verizonIdentity.getToken());
            AppConfig.putString("verizon_lcid", verizonIdentity.getExternalId());
            AppConfig.putBoolean("has_verizon_identity", true);
        }

        // Dropbox
        User.ExternalIdentity dbIdentity = user.findIdentity(User.ExternaIdentityType.Dropbox);
        if (dbIdentity != null) {
            AppConfig.putString("dropbox_id", dbIdentity.getExternalId());
            AppConfig.putString("dropbox_token", dbIdentity.getToken());
            AppConfig.putBoolean("has_dropbox_identity", true);
        }

        // Written last, after the profile and identities, so the auth modes pair with the same
        // user that was just stored.
        saveAuthModes(user);
    }

    /**
     * Fills a fresh User from AppConfig: loads the profile first, then adds or updates identities
     * chosen by the stored user_device_type and the has-identity flags. Only one of the first two
     * branches can run, while each later block is independent, so a user can come back with
     * several identities. An identity already on the user is updated in place instead of being
     * added twice.
     */
    private static void restoreExternalIdentities(User user) {
        com.altarel.IMP.device.User.UserDevice device = null;
        try {
            // Enum.valueOf throws IllegalArgumentException for a name that is not a UserDevice
            // constant, and the catch maps that failure to the default device, the same value used
            // when the key is absent.
            device = Enum.valueOf(com.altarel.IMP.device.User.UserDevice.class, AppConfig.getString("user_device_type", com.altarel.IMP.device.User.UserDevice.RealTimes.name()));
        } catch (Exception exp) {
            device = com.altarel.IMP.device.User.UserDevice.RealTimes;
        }

        loadUserProfile(user);

        boolean isFacebookViaInApp = AppConfig.getBoolean("loginViaFacebook", false);

        // The in-app login flag alone selects this branch, even when the stored device type is a
        // different one.
        if ((com.altarel.IMP.device.User.UserDevice.Facebook == device) || isFacebookViaInApp) {
            User.ExternalIdentity identity = user.findIdentity(User.ExternaIdentityType.Facebook);
            if (identity == null) {
                identity = new User.ExternalIdentity(User.ExternaIdentityType.Facebook);
                user.addIdentity(identity);
            }

            // The in-app keys win when the flag is set or a token key exists; they are copied and
            // then removed, so the next restore reads the ext_facebook_* keys instead. A missing
            // expiration key gives a Date at epoch 0 here, unlike the Google branch, which leaves
            // it null.
            if (isFacebookViaInApp || AppConfig.getString("token", null) != null) {
                identity.setExternalId(AppConfig.getString("facebook_id", null));
                identity.setToken(AppConfig.getString("token", null));
                identity.setExpiresAt(new Date(AppConfig.getLong("token_expiration", 0)));
                clearFacebookConfig();
            } else {
                identity.setExternalId(AppConfig.getString("ext_facebook_id", null));
                identity.setToken(AppConfig.getString("ext_facebook_token", null));
                identity.setExpiresAt(new Date(AppConfig.getLong("ext_facebook_expiration", 0)));
            }

        } else if (com.altarel.IMP.device.User.UserDevice.Google == device) {
            User.ExternalIdentity identity = user.findIdentity(User.ExternaIdentityType.Google);
            if (identity == null) {
                identity = new User.ExternalIdentity(User.ExternaIdentityType.Google);
                user.addIdentity(identity);
            }

            identity.setExternalId(AppConfig.getString("ext_google_id", null));
            identity.setToken(AppConfig.getString("ext_google_token", null));
            // -1 marks an absent key, so the expiration stays null instead of becoming the epoch.
            long googleTokenExpiryDate = AppConfig.getLong("ext_google_expiration", -1);
            identity.setExpiresAt(googleTokenExpiryDate == -1 ? null : new Date(googleTokenExpiryDate));
        }

        // Runs when the stored device is this type or a save path set the has-identity flag, so
        // this identity is restored even after a login through another device.
        if ((com.altarel.IMP.device.User.UserDevice.Kddi == device) || AppConfig.getBoolean("CloudUserManagement.hasKddiIdentity", false)) {
            User.ExternalIdentity identity = user.findIdentity(User.ExternaIdentityType.Kddi);
            if (identity == null) {
                identity = new User.ExternalIdentity(User.ExternaIdentityType.Kddi);
                user.addIdentity(identity);
            }

            identity.setExternalId(AppConfig.getString("ext_kddi_id", null));
            identity.setToken(AppConfig.getString("ext_kddi_token", null));
            identity.setUsername(AppConfig.getString("ext_kddi_username", null));
            identity.setDisplayName(AppConfig.getString("ext_kddi_alias", null));
            long tokenTime = AppConfig.getLong("ext_kddi_token_expiration", 0);
            // Only a positive stored time sets the expiration; 0 means the key was absent and the
            // identity keeps whatever expiration it had.
            if (tokenTime > 0) {
                identity.setExpiresAt(new Date(tokenTime));
            }
        }

        if (com.altarel.IMP.device.User.UserDevice.Vodafone == device) {
            User.ExternalIdentity identity = user.findIdentity(User.ExternaIdentityType.Vodafone);
            if (identity == null) {
                identity = new User.ExternalIdentity(User.ExternaIdentityType.Vodafone);
                user.addIdentity(identity);
            }

            identity.setExternalId(AppConfig.getString("ext_vodafone_id", null));
            identity.setUsername(AppConfig.getString("ext_vodafone_username", null));
            long tokenTime = AppConfig.getLong("ext_vodafone_token_expiration", 0);
            if (tokenTime > 0) {
                identity.setExpiresAt(new Date(tokenTime));
            }
        }

        if (com.altarel.IMP.device.User.UserDevice.Vivo == device) {
            User.ExternalIdentity identity = user.findIdentity(User.ExternaIdentityType.Vivo);
            if (identity == null) {
                identity = new User.ExternalIdentity(User.ExternaIdentityType.Vivo);
                user.addIdentity(identity);
            }

            identity.setExternalId(AppConfig.getString("ext_vivo_id", null));
            identity.setUsername(AppConfig.getString("ext_vivo_username", null));
            long tokenTime = AppConfig.getLong("ext_vivo_token_expiration", 0);
            if (tokenTime > 0) {
                identity.setExpiresAt(new Date(tokenTime));
            }
        }

        // Driven only by the flag, never by the device type, matching how both save paths store
        // this identity whenever the user carries it.
        if (AppConfig.getBoolean("has_dropbox_identity", false)) {
            User.ExternalIdentity identity = user.findIdentity(User.ExternaIdentityType.Dropbox);
            if (identity == null) {
                identity = new User.ExternalIdentity(User.ExternaIdentityType.Dropbox);
                user.addIdentity(identity);
            }

            identity.setExternalId(AppConfig.getString("dropbox_id", null));
            identity.setToken(AppConfig.getString("dropbox_token", null));
        }
    }

    /**
     * Writes the profile, storage figures, token and both its dates, account flags and device
     * type. The uid comes from CloudDeviceClient.getCurrentUid, not from the user, so the client
     * must already hold the right uid. The two token dates are dereferenced without a check, so
     * both must be non-null. The avatar is written only when present, so an earlier photourl
     * remains otherwise.
     */
    private static void saveUserProfile(User user) {
        if (user != null) {
            AppConfig.putString("firstname", user.getFirstName());
            AppConfig.putString("lastname", user.getLastName());
            AppConfig.putBoolean("name_confirmed", user.isNameConfirmed());
            AppConfig.putString("partner_id", user.getPartnerId());
            AppConfig.putString("email", user.getEmail());
            AppConfig.putString("username", user.getUsername());
            AppConfig.putString("username_type", user.getUsernameType());
            AppConfig.putString("screenname", user.getScreenName());
            AppConfig.putString("uid", CloudDeviceClient.getCurrentUid());
            AppConfig.putString("primary_comm", user.getPrimaryComm());
            AppConfig.putString("primary_comm_type", user.getPrimaryCommType());
            AppConfig.putLong("used_storage", user.getStorageUsed());
            AppConfig.putLong("allocated_storage", user.getStorageLimit());
            AppConfig.putLong("user_status", user.getStatusCode());
            if (user.getAvatarUrl() != null) {
                AppConfig.putString("photourl", user.getAvatarUrl().toString());
            }

            AppConfig.putString("Cloudtoken", user.getToken());
            AppConfig.putLong("CloudtokenAcquisitionDate", user.getTokenAcquisitionDate().getTime());
            AppConfig.putLong("CloudtokenExpirationDate", user.getTokenExpirationDate().getTime());

            AppConfig.putString("cloud_user_type", user.getUserTypeText());

            AppConfig.putBoolean("unlimited_stories_plan", user.isPromoStories());

            AppConfig.putBoolean("unlimited_stories_consumable", user.isPromoBonus());

            AppConfig.putString("user_home_country", user.getRegion());

            AppConfig.putString("user_device_type", user.getDevice().name());

            AppConfig.putBoolean("user_hide_storage", user.isStorageHidden());
        }
    }

    /**
     * Writes only the token and its two dates, refreshing the stored session without touching the
     * rest of the profile; both dates must be non-null.
     */
    public static void saveCloudToken(User user) {
        AppConfig.putString("Cloudtoken", user.getToken());
        AppConfig.putLong("CloudtokenAcquisitionDate", user.getTokenAcquisitionDate().getTime());
        AppConfig.putLong("CloudtokenExpirationDate", user.getTokenExpirationDate().getTime());
    }

    /**
     * Updates a single flag and ignores a null user; loadUserProfile reads the same key back into
     * setPromoStories.
     */
    public static void saveUnlimitedStoriesPlan(User user) {
        if (user != null) {
            AppConfig.putBoolean("unlimited_stories_plan", user.isPromoStories());
        }
    }

    public static void saveUnlimitedStoriesConsumable(User user) {
        if (user != null) {
            AppConfig.putBoolean("unlimited_stories_consumable", user.isPromoBonus());
        }
    }

    /**
     * Mirror of saveUserProfile with defaults for absent keys: email, uid and Cloudtoken default
     * to empty strings, the status code to 3 and both storage figures to 0. It then derives the
     * account type, takes the region from the device when one is reported, and loads the auth
     * modes.
     */
    private static void loadUserProfile(User user) {
        if (user != null) {
            user.setFirstName(AppConfig.getString("firstname", null));
            user.setLastName(AppConfig.getString("lastname", null));
            user.setNameConfirmed(AppConfig.getBoolean("name_confirmed",false));
            user.setPartnerId(AppConfig.getString("partner_id", null));
            user.setEmail(AppConfig.getString("email", ""));
            user.setUsername(AppConfig.getString("username", null));
            user.setUsernameType(AppConfig.getString("username_type", null));
            user.setScreenName(AppConfig.getString("screenname", null));
            user.setPrimaryComm(AppConfig.getString("primary_comm", null), AppConfig.getString("primary_comm_type", null));

            // Example: a stored email with no primary_comm makes that email the primary contact,
            // with type email.
            if (IMPUtil.isNonEmpty(user.getEmail()) && !IMPUtil.isNonEmpty(user.getPrimaryComm())) {
                // no primary contact stored, use the email
                user.setPrimaryComm(user.getEmail(), "email");
            }

            user.setUserId(AppConfig.getString("uid", ""));
            user.setStorageUsed(AppConfig.getLong("used_storage", 0));
            user.setStorageLimit(AppConfig.getLong("allocated_storage", 0));
            user.setStatusCode((int) AppConfig.getLong("user_status", 3));

            // The URL is built only when a photo url was stored; otherwise the avatar stays as the
            // User had it.
            if (AppConfig.getString("photourl", null) != null) {
                user.setAvatarUrl(new URL(AppConfig.getString("photourl", null)));
            }

            user.setToken(AppConfig.getString("Cloudtoken", ""));

            // 0 marks an absent key for either date, and the User's own value is then left
            // unchanged.
            long tokenDate = AppConfig.getLong("CloudtokenAcquisitionDate", 0);
            if (tokenDate != 0)
                user.setTokenAcquisitionDate(new Date(tokenDate));

            tokenDate = AppConfig.getLong("CloudtokenExpirationDate", 0);
            if (tokenDate != 0)
                user.setTokenExpirationDate(new Date(tokenDate));

            user.setUserTypeText(AppConfig.getString("cloud_user_type", null));

            user.setPromoStories(AppConfig.getBoolean("unlimited_stories_plan", false));

            user.setPromoBonus(AppConfig.getBoolean("unlimited_stories_consumable", false));

            user.updateAccountType();

            // The device's home country takes priority over the stored one, which is used only
            // when the device reports null.
            String homeCountry = IMPUtil.getDeviceHomeCountry();
            if (homeCountry == null) {
                homeCountry = AppConfig.getString("user_home_country", null);
            }
            user.setRegion(homeCountry);

            user.setStorageHidden(AppConfig.getBoolean("user_hide_storage", false));

            loadAuthModes(user);
        }
    }

    /**
     * Compares the expiration date with HttpClientBase.getServerTime rather than the local clock,
     * and returns false when no expiration date is set. Example: expiration at server time 1000
     * with server now at 1500 makes before() true, so the token counts as expired; at 900 it would
     * not.
     */
    public static boolean isTokenExpired(User user) {
        // return true if token given is expired
        return (user.getTokenExpirationDate() != null && user.getTokenExpirationDate().before(new Date(com.altarel.IMP.device.cloud.HttpClientBase.getServerTime())));

    }

    /**
     * Empty string when no uid has been stored.
     */
    public static String getStoredUid() {
        return AppConfig.getString("uid", "");
    }

    /**
     * Returns null unless a save path set has_verizon_identity; otherwise builds a new identity
     * from the two stored keys, each defaulting to an empty string.
     */
    public static User.ExternalIdentity loadVerizonIdentity() {
        if (!AppConfig.getBoolean("has_verizon_identity", false)) {
            return null;
        }

        User.ExternalIdentity identity = new User.ExternalIdentity(User.ExternaIdentityType.Verizon);
        identity.setExternalId(AppConfig.getString("verizon_lcid", ""));
        identity.setToken(AppConfig.getString("verizon_mdn", ""));
        return identity;
    }

    /**
     * Reads the user held by CloudDeviceClient, which can be a different object from the static
     * currentUser field, since login stores a new User built from it.
     */
    public User getCurrentUser() {
        return CloudDeviceClient.getCurrentUser();
    }

    public final boolean isLoggedOut() {
        return loggedOut;
    }

    /**
     * Returns -1 when deviceClient or uid is null or the needed credentials are missing, -400 when
     * the stored token has expired, 200 when the stored user is reused with a known account type,
     * and otherwise the status of the login or user-info request. The stored-session path is taken
     * only when bSignedIn is set and no conflicting identity is passed in.
     */
    public int signIn(CloudDeviceClient deviceClient, User user, String uid) {
        int result = -1;

        if (deviceClient != null && uid != null) {
            deviceClient.setLastError(null);

            // Must be set before loginWithDevice runs, because that method reads pendingUid after
            // the response to call switchUser.
            pendingUid = uid;

            // 1. If user is already signed in by token and that token is still valid, sign it in.
            boolean isSignedIn = AppConfig.getBoolean("bSignedIn", false);

            User.ExternalIdentity oldIdentity, newIdentity;
            // A stored sign-in is dropped for this call only when both the stored identity and the
            // passed one of this type exist and differ in external id or token; if either is
            // missing, the stored sign-in is kept.
            if (isSignedIn) {
                // a different Verizon identity invalidates the stored sign-in
                oldIdentity = loadVerizonIdentity();
                newIdentity = user != null ? user.findIdentity(User.ExternaIdentityType.Verizon) : null;

                if (oldIdentity != null && newIdentity != null) {
                    // The stored identity's id and token default to empty strings in
                    // loadVerizonIdentity, so equals is always called on a non-null value here.
                    if (!oldIdentity.getExternalId().equals(newIdentity.getExternalId()) || !oldIdentity.getToken().equals(newIdentity.getToken())) {
                        isSignedIn = false;
                    }
                }
            }

            if (isSignedIn) {
                // A passed user without a username is replaced by one rebuilt from AppConfig, so a
                // caller may pass null to reuse the stored session.
                if (user == null || user.getUsername() == null) {
                    user = new User();
                    restoreExternalIdentities(user);
                }

                // On a missing token the session token is reset and bSignedIn cleared, while the
                // result stays -1.
                if (!CloudUtils.isNotEmpty(user.getToken())) {
                    deviceClient.setLastError(new Exception("No token was found"));

                    TagLogger.error("RP-CloudDevice", "ERROR: No token was found");

                    // no token stored, so reset the sign-in state
                    CloudDeviceClient.setSessionToken(null);
                    AppConfig.putBoolean("bSignedIn", false);

                    deviceClient.setLastError(new Exception("No token was found"));
                } else {
                    // -400 tells the caller the stored token has expired; bSignedIn is cleared so
                    // the next call takes the login branch below.
                    if (isTokenExpired(user)) {
                        TagLogger.error("RP-CloudDevice", "ERROR: Token is expired");
                        // clear the token if it is expired

                        CloudDeviceClient.setSessionToken(null);
                        AppConfig.putBoolean("bSignedIn", false);
                        result = -400;

                    } else {

                        // sign in with the stored user
                        currentUser = user;

                        this.loggedOut = false;

                        // After these two calls the static field here and CloudDeviceClient refer
                        // to the same User object.
                        CloudDeviceClient.setCurrentUid(user.getUserId());
                        CloudDeviceClient.setCurrentUser(user);

                        // account type not known yet: fetch the user info again
                        if (currentUser.getAccountType() == User.AccountType.UNKNOWN) {
                            // The token is exchanged first and the user info fetched after it; the
                            // status from fetchUserInfo becomes the result.
                            deviceClient.exchangeToken(currentUser, CloudEnvironment.getCurrent().getUsersUrl(), "/v1");
                            result = deviceClient.fetchUserInfo("/v1");
                        } else {
                            result = 200;
                        }
                    }
                }
            } else {
                // This branch needs a non-null user, since its device type picks which login
                // request is sent.
                User.UserDevice loginSource = user.getDevice();

                if (User.UserDevice.Facebook == loginSource) {
                    User.ExternalIdentity facebookIdentity = user.findIdentity(User.ExternaIdentityType.Facebook);
                    // Each device type needs a stored identity with a token, and some types also
                    // an external id; otherwise the result is -1 and no request is sent.
                    if (facebookIdentity == null || (facebookIdentity.getToken() == null)) {
                        result = -1;
                    } else {
                        // Sign-in with stored Facebook data
                        result = loginWithDevice(user, deviceClient, HttpClientBase.RequestType.LOGIN_USER_FACEBOOK);
                    }
                } else if (User.UserDevice.Kddi == loginSource){
                    User.ExternalIdentity kddiIdentity = user.findIdentity(User.ExternaIdentityType.Kddi);
                    if (kddiIdentity == null || (kddiIdentity.getToken() == null)) {
                        result = -1;
                    } else {
                        // Sign-in with stored KDDI data
                        result = loginWithDevice(user, deviceClient, HttpClientBase.RequestType.LOGIN_USER_KDDI);
                        // Only a 200 stores the verification time; a 202 also counts as a
                        // successful login in loginWithDevice but leaves this key unchanged.
                        if (result == HttpStatus.SC_OK) {
                            AppConfig.putLong("ext_kddi_token_verification_last", HttpClientBase.getServerTime());
                        }
                    }
                } else if (User.UserDevice.Vodafone == loginSource){
                    User.ExternalIdentity vodafoneIdentity = user.findIdentity(User.ExternaIdentityType.Vodafone);
                    if (vodafoneIdentity == null || (vodafoneIdentity.getToken() == null) || (vodafoneIdentity.getExternalId() == null)) {
                        result = -1;
                    } else {
                        // Sign-in with stored Vodafone data
                        result = loginWithDevice(user, deviceClient, HttpClientBase.RequestType.LOGIN_USER_VODAFONE);
                        if (result == HttpStatus.SC_OK) {
                            AppConfig.putLong("ext_kddi_token_verification_last", HttpClientBase.getServerTime());
                        }
                    }
                } else if (User.UserDevice.Vivo == loginSource){
                    User.ExternalIdentity vivoIdentity = user.findIdentity(User.ExternaIdentityType.Vivo);
                    if (vivoIdentity == null || (vivoIdentity.getToken() == null) || (vivoIdentity.getExternalId() == null)) {
                        result = -1;
                    } else {
                        // Sign-in with stored Vivo data
                        result = loginWithDevice(user, deviceClient, HttpClientBase.RequestType.LOGIN_USER_VIVO);
                        if (result == HttpStatus.SC_OK) {
                            AppConfig.putLong("ext_kddi_token_verification_last", HttpClientBase.getServerTime());
                        }
                    }
                } else if (User.UserDevice.Google == loginSource) {
                    User.ExternalIdentity googleIdentity = user.findIdentity(User.ExternaIdentityType.Google);
                    if (googleIdentity == null || (googleIdentity.getToken() == null)) {
                        result = -1;
                    } else {
                        // Sign-in with stored Google data
                        result = loginWithDevice(user, deviceClient, HttpClientBase.RequestType.LOGIN_USER_GOOGLE);
                    }
                } else if (User.UserDevice.Dropbox == loginSource) {
                    User.ExternalIdentity dbIdentity = user.findIdentity(User.ExternaIdentityType.Dropbox);
                    if (dbIdentity == null || (dbIdentity.getToken() == null)) {
                        result = -1;
                    } else {
                        // Sign-in with stored Dropbox data
                        result = loginWithDevice(user, deviceClient, HttpClientBase.RequestType.LOGIN_USER_DROPBOX);
                    }
                } else if (User.UserDevice.Verizon == loginSource) {
                    User.ExternalIdentity verizonIdentity;
                    verizonIdentity = user.findIdentity(User.ExternaIdentityType.Verizon);
                    if (verizonIdentity == null || (verizonIdentity.getToken() == null)) {
                        result = -1;
                    } else {
                        // Sign-in with stored Verizon data
                        result = loginWithDevice(user, deviceClient, HttpClientBase.RequestType.LOGIN_USER_VERIZON);
                    }
                } else  {

                    // Covers the default device and any type not listed above, and needs both a
                    // username and a password.
                    if (user.getUsername() == null || (user.getPassword() == null)) {
                        result = -1;
                    } else {
                        // log in with username and password

                        result = loginWithDevice(user, deviceClient, HttpClientBase.RequestType.LOGIN_USER);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Checks locally first: no user or an empty token yields TOKEN_NOT_FOUND and an expired token
     * ALREADY_EXPIRED, both without a request. Only when a request is sent is lastRequestTime
     * updated, and the response comes from deviceClient.renewToken.
     */
    public CloudDevice.RenewTokenResponse renewToken(User user, CloudDeviceClient deviceClient, String deviceType, String appVersion) {

        CloudDevice.RenewTokenResponse response;
        if (user == null || !CloudUtils.isNotEmpty(user.getToken())) {
            response = CloudDevice.RenewTokenResponse.TOKEN_NOT_FOUND;
        } else if (isTokenExpired(user)) {
            response = CloudDevice.RenewTokenResponse.ALREADY_EXPIRED;
        } else {
            lastRequestTime = HttpClientBase.getServerTime();

            response = deviceClient.renewToken(user, deviceType, appVersion);
        }

        return response;
    }

    /**
     * Stores uid for switchUser, then runs the same creation request as createCloudUser.
     */
    public int createUserWithUid(CloudDeviceClient deviceClient, User user, String uid) {
        pendingUid = uid;

        return createCloudUser(user, deviceClient);
    }

    /**
     * Sends a CREATE_USER request with this device's description and reads the status code from
     * the client afterwards. On 200 or 202 it builds a User from the client's current user, runs
     * switchUser with pendingUid, marks the device as the default one and stores the session; any
     * other code changes nothing and is returned as is.
     */
    public int createCloudUser(User user, CloudDeviceClient deviceClient) {
        // http request to create user
        ServerRequest request = new ServerRequest();
        request.user = user;
        request.server = new ServerEndpoint();

        fillDeviceInfo(request.server);

        request.type = HttpClientBase.RequestType.CREATE_USER;

        deviceClient.sendRequest(request);

        int result = deviceClient.getStatusCode();
        // Both 200 and 202 count as success, and as in loginWithDevice, switchUser runs for
        // either.
        if (result == HttpStatus.SC_OK || result == HttpStatus.SC_ACCEPTED) {
            currentUser = new User(CloudDeviceClient.getCurrentUser());

            // switchUser must run before storeLoginSession: it calls clearStoredUser when the
            // account changed, so in the reverse order it would erase the session just written.
            switchUser(currentUser, pendingUid);

            currentUser.setDevice(User.UserDevice.RealTimes);
            storeLoginSession(currentUser, deviceClient, User.UserDevice.RealTimes);
        }

        return result;
    }

    /**
     * Fills the endpoint's query, path and host with the device display name, user agent and
     * device id; both request builders call it before sending.
     */
    public void fillDeviceInfo(ServerEndpoint server) {
        server.query = DeviceInfo2.getDeviceDisplayName();
        server.path = DeviceInfo2.getUserAgent();
        server.host = DeviceInfo2.getDeviceId();
    }

    /**
     * Deletes from MediaLibrary the entities whose device-id property equals uid, for query kinds
     * 1 and 0, then everything matched by a kind-3 query with no predicate. Afterwards, when the
     * user has an id, it sets that id as owner on group-type 8 groups with subgroup type 64 and no
     * owner, and then reconciles those groups from a blocking query. AbortedException from that
     * part is caught and ignored, so the deletions already done stand.
     */
    public void purgeUserMedia(String uid, User user) {
        MediaPropertyPredicate predicate = new MediaPropertyPredicate(uid, MediaItem.PROPERTY_DEVICE_ID, 0);
        MediaLibrary lib = MediaLibrary.getInstance();
        MediaQuery query = new MediaQuery(1);
        query.addPredicate(predicate);
        //-- remove assets which are native to current uid
        lib.deleteEntities(query);

        query = new MediaQuery(0);
        query.addPredicate(predicate);
        lib.deleteEntities(query);

        query = new MediaQuery(3);
        lib.deleteEntities(query);

        try {
            // assign the user id to the sub group entities that have no owner yet
            String ownerId = user != null ? user.getUserId() : null;
            // A null owner only skips the owner update; the reconcile below still runs.
            if (ownerId != null) {
                MediaQuery allFaces = MediaQuery.forGroupType(8, null);
                allFaces.addPredicate(new MediaPropertyPredicate(64,
                        MediaItemGroup.PROPERTY_SUB_GROUP_TYPE, 0));
                allFaces.addPredicate(new MediaPropertyPredicate(null, MediaItemGroup.PROPERTY_OWNERID,
                        0));

                List<UpdateOperation> propUpdates = new ArrayList<UpdateOperation>(1);
                propUpdates.add(new UpdateOperation(ownerId, MediaItem.PROPERTY_OWNERID, UpdateOperation.OperationType.SET));
                lib.updateQuery(allFaces, propUpdates);
            }
            query = MediaQuery.forGroupType(8, null);
            query.addPredicate(new MediaPropertyPredicate(64,
                    MediaItemGroup.PROPERTY_SUB_GROUP_TYPE, 0));
            query.setQueryLimit(2, Integer.MAX_VALUE);

            lib.reconcileRealTimesGroups(lib.executeBlockingQuery(query, null), 8, 0, false, null);
        } catch (AbortedException ae) {
            // ignored
        }
    }

    /**
     * Like saveUser, but it first records the login device and partner id and then writes only the
     * identity matching that device, plus any Dropbox or Verizon identity the user carries. Keys
     * of other identity types keep whatever values AppConfig already held.
     */
    private void storeLoginSession(User user, CloudDeviceClient deviceClient, User.UserDevice device) {

        KnownUsersStore usersStore = new KnownUsersStore();
        usersStore.addKnownUser(user.getPrimaryComm());

        AppConfig.putString("environment", CloudEnvironment.getCurrent().getHost());

        AppConfig.putBoolean("bSignedIn", true);

        // save device type and primary partner
        AppConfig.putString("user_device_type", device.name());
        AppConfig.putString("partner_id", user.getPartnerId());

        // saveUserProfile writes user_device_type again from user.getDevice(), so that value
        // replaces the device name stored just above.
        saveUserProfile(user);

        // only the identity of the login device is stored, plus Dropbox and Verizon

        // Facebook
        if (User.UserDevice.Facebook == device) {
            User.ExternalIdentity identity = user.findIdentity(User.ExternaIdentityType.Facebook);
            if (identity != null) {
                AppConfig.putString("ext_facebook_id", identity.getExternalId());
                AppConfig.putString("ext_facebook_token", identity.getToken());
                if (identity.getExpiresAt() != null)
                    AppConfig.putLong("ext_facebook_expiration", identity.getExpiresAt().getTime());
            }
        }

        // Google
        if (User.UserDevice.Google == device) {
            User.ExternalIdentity identity = user.findIdentity(User.ExternaIdentityType.Google);
            if (identity != null) {
                AppConfig.putString("ext_google_id", identity.getExternalId());
                AppConfig.putString("ext_google_token", identity.getToken());
                if (identity.getExpiresAt() != null)
                    AppConfig.putLong("ext_google_expiration", identity.getExpiresAt().getTime());
            }
        }

        // KDDI
        if (User.UserDevice.Kddi == device) {
            User.ExternalIdentity identity = user.findIdentity(User.ExternaIdentityType.Kddi);
            if (identity != null) {
                AppConfig.putString("ext_kddi_id", identity.getExternalId());
                AppConfig.putString("ext_kddi_token", identity.getToken());
                AppConfig.putString("ext_kddi_username", identity.getUsername());
                AppConfig.putString("ext_kddi_alias", identity.getDisplayName());
                AppConfig.putBoolean("CloudUserManagement.hasKddiIdentity", true);
                if (identity.getExpiresAt() != null)
                    AppConfig.putLong("ext_kddi_token_expiration", identity.getExpiresAt().getTime());
            }
        }

        // Vodafone
        if (User.UserDevice.Vodafone == device) {
            User.ExternalIdentity identity = user.findIdentity(User.ExternaIdentityType.Vodafone);
            if (identity != null) {
                AppConfig.putString("ext_vodafone_id", identity.getExternalId());
                AppConfig.putString("ext_vodafone_username", identity.getUsername());
                if (identity.getExpiresAt() != null)
                    AppConfig.putLong("ext_vodafone_token_expiration", identity.getExpiresAt().getTime());
            }
        }

        // Vivo
        if (User.UserDevice.Vivo == device) {
            User.ExternalIdentity identity = user.findIdentity(User.ExternaIdentityType.Vivo);
            if (identity != null) {
                AppConfig.putString("ext_vivo_id", identity.getExternalId());
                AppConfig.putString("ext_vivo_username", identity.getUsername());
                if (identity.getExpiresAt() != null)
                    AppConfig.putLong("ext_vivo_token_expiration", identity.getExpiresAt().getTime());
            }
        }

        // Dropbox

        User.ExternalIdentity dbIdentity = user.findIdentity(User.ExternaIdentityType.Dropbox);
        if (dbIdentity != null) {
            AppConfig.putString("dropbox_token", dbIdentity.getToken());
            AppConfig.putString("dropbox_id", dbIdentity.getExternalId());
            AppConfig.putBoolean("has_dropbox_identity", true);
        }

        // Verizon
        User.ExternalIdentity verizonIdentity = user.findIdentity(User.ExternaIdentityType.Verizon);
        if (verizonIdentity != null) {
            AppConfig.putString("verizon_mdn", verizonIdentity.getToken());
            AppConfig.putString("verizon_lcid", verizonIdentity.getExternalId());
            AppConfig.putBoolean("has_verizon_identity", true);
        }

        saveAuthModes(user);
    }

    /**
     * Sends a login request of the given type with this device's description and returns the
     * client's status code. On 200 or 202 it builds a User from the client's current user, runs
     * switchUser with pendingUid and stores the session for the device mapped from the request
     * type; only then is the static currentUser replaced.
     */
    public int loginWithDevice(User user, CloudDeviceClient deviceClient, HttpClientBase.RequestType requestType) {
        // http request to log in and create a token with this user device
        ServerRequest request = new ServerRequest();
        request.user = user;
        request.server = new ServerEndpoint();

        fillDeviceInfo(request.server);

        request.type = requestType;

        deviceClient.sendRequest(request);

        int result = deviceClient.getStatusCode();

        // Both 200 and 202 store the session, and switchUser runs for either.
        if (result == HttpStatus.SC_OK || result == HttpStatus.SC_ACCEPTED) {
            currentUser = new User(CloudDeviceClient.getCurrentUser());

            switchUser(currentUser, pendingUid);

            User.UserDevice device = deviceForRequest(requestType);
            storeLoginSession(currentUser, deviceClient, device);
        }

        return result;
    }

    /**
     * Maps each login request type to the device whose identity storeLoginSession keeps;
     * LOGIN_USER and every other type map to the default device.
     */
    private User.UserDevice deviceForRequest(HttpClientBase.RequestType requestType) {
        User.UserDevice result;
        switch (requestType) {
            case LOGIN_USER_FACEBOOK:
                result = User.UserDevice.Facebook;
                break;
            case LOGIN_USER_GOOGLE:
                result = User.UserDevice.Google;
                break;
            case LOGIN_USER_KDDI:
                result = User.UserDevice.Kddi;
                break;
            case LOGIN_USER_VODAFONE:
                result = User.UserDevice.Vodafone;
                break;
            case LOGIN_USER_VIVO:
                result = User.UserDevice.Vivo;
                break;
            case LOGIN_USER_DROPBOX:
                result = User.UserDevice.Dropbox;
                break;
            case LOGIN_USER_VERIZON:
                result = User.UserDevice.Verizon;
                break;
            default:
                result = User.UserDevice.RealTimes;
                break;
        }
        return result;
    }

    /**
     * Compares the incoming user id with the one stored in AppConfig. If they differ and an id was
     * stored, the old account's media are purged, the stored user is cleared and 0 is put under
     * the key equal to uid. Returns true on any change of id, including a first login with no
     * stored id, and false when the id is unchanged.
     */
    public boolean switchUser(User user, String uid) {
        User prevUpdater = new User();
        // Rebuilding from AppConfig gives the previous account's id through the stored uid key;
        // user.getUserId() must be non-null, because equals is called on it.
        restoreExternalIdentities(prevUpdater);

        // are we now actually switching accounts?
        if (!user.getUserId().equals(prevUpdater.getUserId())) {
            // Example: stored id empty and new id set gives true with no purge; stored id equal to
            // the new one gives false; two different non-empty ids purge, clear and return true.
            if (IMPUtil.isNonEmpty(prevUpdater.getUserId())) {
                // a previous account was logged in: delete its assets and stored login data

                purgeUserMedia(uid, prevUpdater);

                clearStoredUser(null);

                AppConfig.putLong(uid, 0);
            }

            this.loggedOut = true;
        } else {
            this.loggedOut = false;
        }

        return this.loggedOut;
    }

    /**
     * Clears bSignedIn and reloads ConfigManager2, then resets the shared static user and pending
     * uid along with this instance's state. The stored profile and tokens stay in AppConfig until
     * clearStoredUser or switchUser removes them, but getSignedInUser returns null afterwards
     * because of the cleared flag.
     */
    public void signOut(Context context) {
        AppConfig.putBoolean("bSignedIn", false);
        ConfigManager2.reload();

        currentUser = null;
        pendingUid = null;

        this.loggedOut = true;

        lastRequestTime = 0;
    }

}
