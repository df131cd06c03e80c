package com.altarel.IMP.ui.viewcontroller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.VerizonConfiguration;
import com.altarel.IMP.configuration.VerizonStandaloneConfiguration;
import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.User;
import com.altarel.IMP.device.cloud.CloudDevice;
import com.altarel.IMP.device.cloud.FeaturedTracksDevice;
import com.altarel.IMP.format.MediaFormats;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.UpdateOperation;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.TagLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Account, source and display helpers.
 */
public final class AccountManager2
{
 /**
  * On cancel, or with no user logged in, requestAccountInfo reports false with empty strings, not
  * nulls.
  */
 public interface AccountInfoCallback
 {
  void onAccountInfo(boolean accountComplete, String displayName, String email, String countryCode);
 }

 public static boolean cloudSyncInProgress = false;

 /**
  * Reused to avoid allocating an array on each call.
  */
 private static int[] viewLocation = new int[2];

 /**
  * Returns {@code true} if there is a logged in cloud device; {@code false} if not.
  *
  * @return  {@code true} if there is a logged in cloud device; {@code false} if not.
  */
 public static boolean isCloudUserLoggedIn()
 {
  final DeviceManager deviceManager = DeviceManager.getInstance();
  boolean cloudUserLoggedIn = false;

  // The DeviceManager instance is null-checked here, unlike in the region, name and label getters
  // below.
  if ( deviceManager != null )
  {
   final Device cloudDevice = deviceManager.getFirstDeviceWithFlags(8);
   cloudUserLoggedIn = cloudDevice != null && cloudDevice.getUser() != null;
  }

  return cloudUserLoggedIn;
 }

 /**
  * Returns {@code true} if Facebook is available; {@code false} if not.
  *
  * @return  {@code true} if Facebook is available; {@code false} if not.
  */
 public static boolean isFacebookAvailable()
 {
  boolean result = false;

  return result;
 }

 /**
  * Returns {@code true} if the given source is the cloud or Facebook; {@code false} if not.
  *
  * @param   sourceId - the source id to check.
  * @param   sourceUid - the source uid to check.
  * @return  {@code true} if the given source is the cloud or Facebook; {@code false} if not.
  */
 public static boolean isCloudOrFacebookSource(int sourceId, String sourceUid)
 {
  return (sourceId == 8 || sourceId == 512);
 }

 /**
  * Returns {@code true} if the given source is available to select; {@code false} if not.
  *
  * @param   sourceId - the source id to check.
  * @param   sourceUid - the source uid to check.
  * @return  {@code true} if the given source is available to select; {@code false} if not.
  */
 public static boolean isSourceAvailable(int sourceId, String sourceUid)
 {
  // && binds tighter than ||. Source 8 needs a logged-in cloud user, source 512 needs
  // isFacebookAvailable, and any other ID gives false.
  boolean available = sourceId == 8 && isCloudUserLoggedIn() || sourceId == 512 && isFacebookAvailable();

  return available;
 }

 /**
  * Returns {@code true} if the current device has a SIM card on it; {@code false} if not.
  *
  * @param   context
  * @return  {@code true} if the current device has a SIM card on it; {@code false} if not.
  */
 public static boolean hasSimCard(Context context)
 {
  boolean hasSim = false;

  TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

  if ( telephonyManager == null )
   hasSim = false;
  else
  {
   // Only SIM_STATE_READY counts as having a SIM. Absent, locked, unknown and any other state give
   // false.
   switch ( telephonyManager.getSimState() )
   {
    case TelephonyManager.SIM_STATE_UNKNOWN:
    case TelephonyManager.SIM_STATE_ABSENT:
    case TelephonyManager.SIM_STATE_PIN_REQUIRED:
    case TelephonyManager.SIM_STATE_PUK_REQUIRED:
    case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
     hasSim = false;
     break;

    case TelephonyManager.SIM_STATE_READY:
     hasSim = true;
     break;

    default:
     break;
   }
  }

  return hasSim;
 }

  @SuppressLint("InlinedApi")
  public static boolean isAirplaneModeOn(Context context)
 {
  boolean airplaneMode = false;

  // From API 17 the key lives in Settings.Global; earlier releases keep it in Settings.System. A
  // missing setting reads as 0, i.e. off.
  if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 )
   airplaneMode = Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
  else
   airplaneMode = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;

  return airplaneMode;
 }

 /**
  * Returns the region of the current cloud user.
  *
  * @return  {@link String} region or null in case region is not set to current cloud user, or no user logged in.
  */
 public static String getCurrentUserRegion()
 {
  String region = null;

  final DeviceManager deviceManager = DeviceManager.getInstance();
  final Device cloudDevice = deviceManager.getFirstDeviceWithFlags(8);
  final User loggedUser = cloudDevice != null ? cloudDevice.getUser() : null;

  if ( loggedUser != null )
   region = loggedUser.getRegion();

  return region;
 }

 /**
  * Returns the display name of the current cloud user, if exists. Returns null if no user logged in.
  *
  * @return  {@link String} display name.
  */
 public static String getCurrentUserDisplayName()
 {
  String name = null;

  final DeviceManager deviceManager = DeviceManager.getInstance();
  final Device cloudDevice = deviceManager.getFirstDeviceWithFlags(8);
  final User loggedUser = cloudDevice != null ? cloudDevice.getUser() : null;

  if ( loggedUser != null )
   name = loggedUser.getDisplayName();

  return name;
 }

 /**
  * Returns the ID of the current cloud user, if exists. Returns null if no user logged in.
  *
  * @return  {@link String} user ID.
  */
 public static String getCurrentUserLabel()
 {
  String label = null;

  final DeviceManager deviceManager = DeviceManager.getInstance();
  final Device cloudDevice = deviceManager.getFirstDeviceWithFlags(8);
  final User loggedUser = cloudDevice != null ? cloudDevice.getUser() : null;

  if ( loggedUser != null )
   label = loggedUser.getUserId();

  return label;
 }

 /**
  * Whether an account id names the account the persistent id stands for.
  */
 public static boolean isAccountMatch(String accountId, String persistentId)
 {
  return (accountId != null) && accountId.equals(persistentId);
 }

 /**
  * An account's media can be read when it is the signed-in cloud user's.
  */
 public static boolean isAccountAccessible(String accountId, String persistentId)
 {
  return (accountId != null) && accountId.equals(getCurrentUserLabel());
 }

 /**
  * Returns the cloud user, if exists. Returns null if no user logged in.
  *
  * @return  {@link User} object or null.
  */
 public static User getCurrentUser()
 {
  User user = null;

  final DeviceManager deviceManager = DeviceManager.getInstance();
  final Device cloudDevice = deviceManager != null ? deviceManager.getFirstDeviceWithFlags(8) : null;
  user = (cloudDevice != null ? cloudDevice.getUser() : null);

  return user;
 }

 /**
  * Returns the cloud user type.
  *
  * @return  {@link User.AccountType}
  */
 public static User.AccountType getAccountType()
 {
  User.AccountType accountType = User.AccountType.UNKNOWN;

  // Carrier configurations get an unlimited account unless the plan comes from the server.
  boolean isCarrierUser = (ConfigManager2.getConfig() instanceof VerizonConfiguration || ConfigManager2.getConfig() instanceof VerizonStandaloneConfiguration) ?
   true : false;
  // Carrier configurations without a server plan are forced to UNLIMITED before any activity or
  // device check.
  if ( isCarrierUser && !AppConfig.isServerPlanEnabled() )
  {
   TagLogger.info("RP-Application", "Overriding getUserAccountType for Acme offer");
   accountType = User.AccountType.UNLIMITED;
  }
  else if ( AppContext.getInstance().getActivity() == null )
  {
   // No current activity.
   accountType = User.AccountType.UNKNOWN;
  }
  else
  {
   final DeviceManager deviceManager = DeviceManager.getInstance();
   // The cast assumes device 8 is a CloudDevice. A missing device yields FREE, not UNKNOWN.
   CloudDevice cloudDevice = (CloudDevice) deviceManager.getFirstDeviceWithFlags(8);
   accountType = cloudDevice != null ? cloudDevice.getAccountType() : User.AccountType.FREE;

   // UNKNOWN from the device becomes FREE only when the config asks for it.
   if ( ConfigManager2.getConfig().overridesUnknownToFreeAccount() && accountType == User.AccountType.UNKNOWN )
   {
    accountType = User.AccountType.FREE;
   }
  }

  return accountType;
 }

 /**
  * Returns whether the cloud user plan type is free or not. If no user logged in, will return false.
  *
  * @return {@code true} if user plan is free.
  */
 public static boolean isFreeAccount()
 {
  boolean isFreeAccount = false;

  CloudDevice cloudDevice = (CloudDevice) DeviceManager.getInstance().getFirstDeviceWithFlags(8);

  if ( cloudDevice != null )
  {
   String planType = (cloudDevice.getUser() != null) ? cloudDevice.getUser().getUserTypeText() : null;

   if ( planType != null )
    isFreeAccount = "free".equalsIgnoreCase(planType);
  }

  return isFreeAccount;
 }
 
 /**
  * Returns whether the cloud user plan type is paid. If no user logged in, will return false.
  *
  * @return {@code true} if user plan is paid.
  */
 public static boolean isPaidAccount()
 {
  boolean isPaidAccount = false;

  CloudDevice cloudDevice = (CloudDevice) DeviceManager.getInstance().getFirstDeviceWithFlags(8);

  if ( cloudDevice != null )
  {
   String planType = (cloudDevice.getUser() != null) ? cloudDevice.getUser().getUserTypeText() : null;

   if ( planType != null )
    isPaidAccount = "paid".equalsIgnoreCase(planType);
  }

  return isPaidAccount;
 }

 /**
  * Returns the current status of the current user.
  *
  * @return  The current status of the current user. Returns null if no user logged in, or in case status was not loaded yet.
  */
 public static String getCurrentUserStatus()
 {
  String status = null;

  final DeviceManager deviceManager = DeviceManager.getInstance();
  final Device cloudDevice = deviceManager.getFirstDeviceWithFlags(8);

  if ( cloudDevice != null )
  {
   final User user = cloudDevice.getUser();

   if ( user != null )
    status = user.getStatus();
  }

  return status;
 }

 /**
  * Returns the source display name, for the given source id and unique id. If the source code and uid don't indicate a known source, an
  * empty string is returned.
  *
  * @param sourceId
  *     the source id to use
  * @param sourceUid
  *     the source uid to use
  * @return source display name or an empty string.
  */
 public static String getSourceName(int sourceId, String sourceUid)
 {
  String result = null;

  Resources res = AppContext.getInstance().getResources();

  // Order matters. 32779 also has bits of 0x8003 set and would otherwise get the phone label. Any
  // ID with bit 1, bit 2 or 0x8000 set reads as phone, so 9 is phone, not cloud.
  if ( sourceId == 32779 )
   result = res.getString(R.string.dfn_all_videos);
  else if ( (sourceId & 0x8003) != 0 )
   result = res.getString(R.string.dfn_phone);
  else if ( sourceId == 8 )
   result = res.getString(R.string.dfn_cloud);
  else if ( sourceId == 512 )
   result = res.getString(R.string.dfn_facebook);
  else
   result = "";

  return result;
 }

 /**
  * Formats the given file size by the right file size representation.
  *
  * @param size
  * @param divident
  * @return
  */
 public static String formatFileSize(long size, double divident)
 {
  // The divisor and the unit name use the same thresholds, so both must change together.
  double divisor = getSizeUnitDivisor(size, divident);
  String unitName = getSizeUnitName(size, divident);

  // Example: 1,610,612,736 bytes / 2^30 = 1.5, giving "1.5" plus the GB unit. A fraction under
  // 0.1, as in 1.05, prints as "1". String.format uses the default locale, so the decimal
  // separator varies.
  double fileSize = size / divisor;
  String sizeString;
  // Avoid "x.0" but show "x.1" if necessary.
  if ( fileSize - (long) fileSize < 0.1 )
  {
   sizeString = "%.0f";
  }
  else
  {
   sizeString = "%.1f";
  }

  return String.format(sizeString, fileSize) + unitName;
 }

 private static double getSizeUnitDivisor(long totalFileSize, double divident)
 {
  final double gigaBytes = 1 << 30;
  final double megaBytes = 1 << 20;

  // A divident of exactly 2^30 or 2^20 forces that unit. Otherwise the size picks GB above 2^30,
  // MB above 2^20, and KB for anything up to 1 MiB. Zero bytes reads as MB.
  if ( (divident == gigaBytes) || (totalFileSize - gigaBytes > 0) )
   return gigaBytes;

  if ( (totalFileSize == 0) || (divident == megaBytes) || (totalFileSize - megaBytes > 0) )
   return megaBytes;

  // default
  return 1024.0;
 }

 private static String getSizeUnitName(long totalFileSize, double divident)
 {
  Resources res = AppContext.getInstance().getResources();
  final double gigaBytes = 1 << 30;
  final double megaBytes = 1 << 20;

  int id;

  if ( (divident == gigaBytes) || (totalFileSize - gigaBytes > 0) )
   id = R.string.unit_gb;
  else if ( (totalFileSize == 0) || (divident == megaBytes) || (totalFileSize - megaBytes > 0) )
   id = R.string.unit_mb;
  else
   id = R.string.unit_kb;

  return res.getString(id);
 }

 /**
  * Gets an appropriately formatted string describing the specified size.
  *
  * @param size
  *     size in bytes
  * @return formatted byte size in KB, MB, GB as required.
  */
 public static String formatSize(long size)
 {
  // 1024.0 forces neither GB nor MB, so the size alone picks the unit. For example, 512,000 bytes
  // gives "500" plus the KB unit.
  return formatFileSize(size, 1024.0);
 }

 /**
  * Gets the appropriate format label for the given media item, for display in the UI.
  *
  * @param item
  *     Item to determine the type for
  * @return String detailing the display label for the given item. Unknown formats return an empty string.
  */
 public static String getFormatLabel(MediaItem item)
 {
  String label;

  // Get the preferred extension for this media type. May return null.
  label = MediaFormats.getPreferredExtension(item.getContainerFileType());

  if ( label != null )
  {
   // Capitalize to label.
   label = label.toUpperCase();
  }
  else
  {
   label = "";
  }

  return label;
 }

 /**
  * Returns whether the default locale's language is Japanese, Korean or Chinese.
  *
  * @return
  *     boolean True if the language is ja, ko or zh, false otherwise.
  */
 public static boolean isPaidLanguageCjk()
 {
  boolean ans = false;

  String locale = Locale.getDefault().getLanguage();
  if ( locale != null )
  {
   // Only the language code is compared, so every region of these languages counts.
   ans = (locale.equals("ja") || locale.equals("ko") || locale.equals("zh"));
  }

  return (ans);
 }

 /**
  * Gets the appropriate truncation mode based on the current system language.
  */
 public static TextUtils.TruncateAt getTruncateMode()
 {
  TextUtils.TruncateAt mode = TextUtils.TruncateAt.END;

  String language = Locale.getDefault().getLanguage();
  if ( language != null )
  {
   if ( language.equals("de") )
   {
    // Mode for German;
    mode = TextUtils.TruncateAt.MIDDLE;
   }
  }

  return mode;
 }

 /**
  * Checks a string for NULL/empty.
  * 
  * @return true if string is not null and not empty.
  */
 public static boolean isNotEmpty(String in)
 {
  return (in != null && !in.isEmpty());
 }
 
 
 /**
  * Checks whether the given context has a soft navigation bar.
  *
  * @param context The context to check.
  * @return
  *     {@code true} if the given context has a navigation bar; {@code false} if not.
  */
 @SuppressLint("NewApi")
 public static boolean hasSoftNavigationBar(Context context)
 {
  // Computed once and cached for the process. Later calls ignore the context and any display
  // change.
  if ( navigationBarCache == null )
  {
   boolean hasNavBar = false;

   if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 )
   {
    // Before API 17, no permanent menu key and no back key is read as an on-screen bar.
    hasNavBar = !(ViewConfiguration.get(context).hasPermanentMenuKey() || KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK));
   }
   else
   {
    AppContext appContext = AppContext.getInstance();
    Activity activity = appContext.getActivity();
    // Uses the current activity rather than the context argument, so a current activity must exist
    // on first call.
    Display display = activity.getWindowManager().getDefaultDisplay();

    DisplayMetrics realDisplayMetrics = new DisplayMetrics();
    display.getRealMetrics(realDisplayMetrics);
    int screenHeight = realDisplayMetrics.heightPixels;
    int screenWidth = realDisplayMetrics.widthPixels;
    DisplayMetrics displayMetrics = new DisplayMetrics();
    display.getMetrics(displayMetrics);
    int windowHeight = displayMetrics.heightPixels;
    int windowWidth = displayMetrics.widthPixels;

    // A real size larger than the window in either dimension is read as a navigation bar.
    hasNavBar = ((screenWidth - windowWidth) > 0) || ((screenHeight - windowHeight) > 0);
   }

   navigationBarCache = hasNavBar;
  }

  return navigationBarCache.booleanValue();
 }

 private static Boolean navigationBarCache = null;

 /**
  * Get the size of navigation bar. 
  * 
  * @param context The context. 
  * @return Size of navigation bar, or (0, 0) if no navigation bar is present.
  */
 @NotNull
 public static Point getNavigationBarSize(@NotNull Context context)
 {
  Point appUsableSize = getScreenSize(context);
  Point realScreenSize = getRealScreenSize(context);

  // navigation bar on the side
  if (appUsableSize.x < realScreenSize.x) {
   // Side bar: width is the difference, height is the usable height. Example: real width 1920 and
   // usable 1794 give a width of 126.
   return new Point(realScreenSize.x - appUsableSize.x, appUsableSize.y);
  }

  // navigation bar at the bottom
  if (appUsableSize.y < realScreenSize.y) {
   return new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y);
  }

  // navigation bar is not present
  return new Point();
 }

 /**
  * Get the size of screen (minus status bar)
  * 
  * @param context The context
  * @return the size of screen (minus status bar).
  */
 @NotNull
 public static Point getScreenSize(@NotNull Context context)
 {
  WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
  Display display = windowManager.getDefaultDisplay();
  Point size = new Point();
  display.getSize(size);
  return size;
 }

 /**
  * Get the real screen size (including status bar).
  * 
  * @param context The context.
  * @return The real screen size (including status bar).
  */
 @NotNull
 public static Point getRealScreenSize(@NotNull Context context)
 {
  WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
  Display display = windowManager.getDefaultDisplay();
  Point size = new Point();

  // Before API 17 the size stays (0, 0), so getNavigationBarSize finds no bar there.
  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
  {
   display.getRealSize(size);
  }

  return size;
 }

 /**
  * Check if point is in view in screen orientation.
  * 
  * @param view The view to check.
  * @param x The x value in screen orientation.
  * @param y The y value in screen orientation.
  * @return true if x,y is in the view boundaries.
  */
 public static boolean isPointInView(View view, float x, float y) 
 {
  boolean isInView = false;
  if (view != null) {
   // Must not run on two threads at once, because the shared viewLocation array is overwritten on
   // each call.
   view.getLocationOnScreen(viewLocation);
   // Strict comparisons, so a point exactly on an edge counts as outside.
   if (x > viewLocation[0] && x < (viewLocation[0] + view.getWidth())
    && y > viewLocation[1] && y < (viewLocation[1] + view.getHeight())) {
    isInView = true;
   }
  }
  return isInView;
 }

 public static void purgeMediaFlags()
 {
  try
  {
   // Clear bit 4096 of the flags of the matching items.
   final MediaQuery purgeQuery = new MediaQuery(0);
   MediaPropertyPredicate purgeablePredicate = new MediaPropertyPredicate(65536, MediaItem.PROPERTY_FLAGS, 0);
   purgeQuery.addPredicate(purgeablePredicate);
   MediaPropertyPredicate purgedPredicate = new MediaPropertyPredicate(247, MediaItem.PROPERTY_SHARE_STATE, 8);
   purgeQuery.addPredicate(purgedPredicate);

   final List<UpdateOperation> updateFlags = new ArrayList<UpdateOperation>(1);
   // Only bit 4096 is cleared; the other flag bits are left as they are.
   updateFlags.add(new UpdateOperation(Integer.valueOf(4096), MediaItem.PROPERTY_FLAGS, UpdateOperation.OperationType.BIT_CLEAR));

   final MediaLibrary mediaLibraryThread = MediaLibrary.getInstance();
   // Any exception is logged and swallowed, so callers get no signal of failure.
   mediaLibraryThread.updateQuery(purgeQuery, updateFlags);
  }
  catch ( Exception ex )
  {
   TagLogger.error("RP-Application", "Purging of the flags failed", ex);
  }
 }

 public static void refreshCloudDevice()
 {
  FeaturedTracksDevice.markUpdateTime();
 }

 public static void showPermissionDeniedAlert(int reasonMessageId)
 {
  // The dialog is built on the activity current at call time. The settings button looks the
  // activity up again when tapped.
  final Activity activity = AppContext.getInstance().getActivity();

  new AlertDialog.Builder(activity)
  .setTitle(R.string.permissions_title)
  .setMessage(reasonMessageId)
  .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
   @Override
   public void onClick(DialogInterface dialog, int which)
   {

   }
  })
  .setPositiveButton(R.string.settings_text, new DialogInterface.OnClickListener() {
   @Override
   public void onClick(DialogInterface dialog, int which)
   {
    try
    {
     final Activity activity = AppContext.getInstance().getActivity();
     Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
     // Opens this app's own details page in system settings, where its permissions can be changed.
     i.setData(Uri.fromParts("package", activity.getPackageName(), null));
     activity.startActivity(i);
    }
    catch ( Exception e )
    {
     TagLogger.error("RP-Application", "showRequestPermissionSettingsChangeAlert", e);
    }
   }
  })
  .show();
 }

 /**
  * A default implementation for requesting account information via the existing Complete Profile dialog.
  * 
  * @param messagePrefixResourceId Resource ID for string to use as message prefix.
  * @param alwaysPrompt If true, we are always showing the dialog, otherwise it only actually pops up if there is missing params.
  * @param forwardAccountInfoCallback Callback for the results of account info.
  */
 public static void requestAccountInfo(
  final int messagePrefixResourceId,
  final boolean displayEmbargoedOptIn,
  final boolean alwaysPrompt, 
  final AccountInfoCallback forwardAccountInfoCallback)
 { 
  // If the accounts are not fully populated this dialog will pop up to get the information.
  // Otherwise proceed with id stored in the app.
  final User cloudUser = AccountManager2.getCurrentUser();
  // With no logged-in user there is no profile to complete, and the request is reported as
  // declined.
  if (cloudUser == null)
  {
   forwardAccountInfoCallback.onAccountInfo(false, "", "", "");
   return;
  }
  // A complete profile alone is not enough; the config must also allow the user.
  boolean proceed = cloudUser.isProfileComplete() &&
                    ConfigManager2.getConfig().isUserAllowed(cloudUser);
  // alwaysPrompt overrides a complete profile and forces the dialog.
  if (alwaysPrompt)
  {
   proceed = false;
  }
  if (proceed)
  {
   forwardAccountInfoCallback.onAccountInfo(true, cloudUser.getDisplayName(), cloudUser.getEmail(), cloudUser.getActiveAccountName());
  }
  else
  {
   // Missing account information, display an alert and ask the user to fill in the details.
   final CompleteProfileViewController dialog = new CompleteProfileViewController();
   dialog.setEmbargoedOptInVisible(displayEmbargoedOptIn);
   // With profile opt-in disabled, both opt-in controls are hidden regardless of
   // displayEmbargoedOptIn.
   if (!ConfigManager2.getConfig().isProfileOptInEnabled())
   {
    dialog.setOptInVisible(false);
    dialog.setEmbargoedOptInVisible(false);
   }
   dialog.setMessageId(messagePrefixResourceId);
   // The confirmation title and button are used only when the stored details are already complete.
   if (AccountManager2.isAccountInfoComplete(cloudUser))
   {
    configureAccountDialog(dialog);
   }
   dialog.setEmail(cloudUser.getEmail());
   dialog.setCountryCode(cloudUser.getActiveAccountName());
   // A user who already has a display name never sees the embargoed opt-in.
   if (IMPUtil.isNonEmpty(cloudUser.getDisplayName()))
   {
    dialog.setEmbargoedOptInVisible(false);
   }
   dialog.showModal(new ViewController.PresentationCompletionHandler() {

    @Override
    public void viewControllerDidFinishPresentation(ViewController viewController, int modalResult) {
     // Result 0 is treated as cancel; any other result is treated as confirmation.
     if (modalResult == 0)
     {
      // Canceled
      forwardAccountInfoCallback.onAccountInfo(false, "", "", "");
     }
     else
     {
      final CloudDevice cloudDevice = (CloudDevice) DeviceManager.getInstance().getFirstDeviceWithFlags(8);
      String displayName = dialog.getDisplayName();
      String email = dialog.getEmail();
      String countryCode = dialog.getCountryCode();
      // The entered values are pushed to the cloud device before the caller hears of them.
      cloudDevice.updateUserInfo(email, dialog.getFirstName(), dialog.getLastName());
      forwardAccountInfoCallback.onAccountInfo(true, displayName, email, countryCode);
     }
    }
   });
  }
 }

 /**
  * Checks if all required user account information exists.
  */
 private static boolean isAccountInfoComplete(User cloudUser)
 {
  // A display name is required, plus either an email or a country code.
  return IMPUtil.isNonEmpty(cloudUser.getDisplayName())
    && (IMPUtil.isNonEmpty(cloudUser.getEmail())
      || IMPUtil.isNonEmpty(cloudUser.getActiveAccountName()));
 }

 /**
  * Sets the confirmation title and button text on the dialog.
  */
 private static void configureAccountDialog(CompleteProfileViewController dialog)
 {
  dialog.setTitleId(R.string.confirm_title);
  dialog.setPositiveButtonId(R.string.confirm);
 }
}
