/*
 * Holds the shared constants for the data channel layer: channel names that DataAPI checks for as
 * top-level config keys, integer event codes it stores under def_event before passing JSON to
 * adapters, permission request codes, JSON field keys, and result codes reported through the
 * callback.
 */
package com.privirix.android.channel.data;

public final class DataConst {
    /**
     * Matched case-sensitively by JSONObject.has in DataAPI.getClassNames, so config keys must be
     * spelled exactly like these.
     */
    public static final String ChannelAdjust = "Adjust";
    public static final String ChannelAppLog = "AppLog";
    public static final String ChannelGDT = "GDT";
    public static final String ChannelPriviRix = "PriviRix";
    public static final String ChannelAppsflyer = "Appsflyer";
    public static final String ChannelFacebook = "Facebook";
    public static final String ChannelFirebase = "Firebase";
    public static final String ChannelTrackingIO = "TrackingIO";
    public static final String ChannelTurboLog = "TurboLog";

    /**
     * DataAPI reports failures with EVT_Init as the event id, paired with ResultFailed.
     */
    public static final int EVT_Init = 0;
    public static final int EVT_REGISTER = 1;
    public static final int EVT_PURCHASE = 2;
    public static final int EVT_PURCHASE_FINISHED = 3;
    public static final int EVT_ROLE_LOGIN = 4;
    public static final int EVT_ACTIVATE = 5;
    public static final int EVT_CREATE_ROLE = 6;
    public static final int EVT_PUT_CART = 7;
    public static final int EVT_CHANNEL_LOGIN = 8;
    public static final int EVT_REWARDED_AD_LOAD = 9;
    public static final int EVT_REWARDED_AD_SHOW = 10;
    public static final int EVT_REWARDED_AD_REWARD = 11;
    public static final int EVT_BIND_ACCOUNT = 12;
    public static final int EVT_ADD_PAYMENT_CHANNEL = 13;
    public static final int EVT_ADD_TO_FAVORITE = 14;
    public static final int EVT_UPDATE_LEVEL = 15;
    public static final int EVT_COMPLETE_QUEST = 16;

    /**
     * Negative so it stays apart from the numbered events above; DataAPI.logEvent stamps it on
     * every custom event.
     */
    public static final int EVT_CUSTOM = -1;
    public static final int EVT_FAILURE = 911;

    /**
     * Each adapter request code is distinct from RC_DATA_API_PERMISSION, which lets DataAPI handle
     * its own permission result and forward results with any other code to the adapters.
     */
    public static final int RC_QC_PLAY_PERMISSION = 40000;
    public static final int RC_APP_LOG_PERMISSION = 40001;
    public static final int RC_TRACKING_IO_PERMISSION = 40002;
    public static final int RC_TURBO_LOG_PERMISSION = 40003;
    public static final int RC_GDT_PERMISSION = 40004;
    public static final int RC_APPS_FLYER_PERMISSION = 40005;
    public static final int RC_DATA_API_PERMISSION = 41000;

    public static final String kUserId = "user_id";
    public static final String kRoleId = "role_id";
    public static final String kMethod = "method";
    /**
     * Key that every DataAPI event method overwrites with its event code, replacing any value the
     * caller supplied.
     */
    public static final String kDefEvent = "def_event";
    public static final String kCustomEvent = "custom_evt";
    public static final String kIsSuccess = "is_success";
    public static final String kAppId = "app_id";
    public static final String kAppName = "app_name";
    public static final String kServerId = "server_id";
    public static final String kLevelId = "level_id";
    public static final String kAppVersion = "app_version";
    public static final String kChannelName = "channel_name";
    public static final String kChannelId = "channel_id";
    public static final String kAutoTrackEnabled = "is_auto_track_enabled";
    public static final String kPermissions = "permissions";
    public static final String kPermissionHint = "permission_hint";
    public static final String kLoginTypeId = "login_type";
    public static final String kIsRelease = "is_release";
    public static final String kProductId = "sku";
    public static final String kProductName = "sku_name";
    public static final String kProductDesc = "sku_desc";
    public static final String kTransactionId = "transaction_id";

    public static final String kPrice = "price";
    public static final String kCnyPrice = "cny_price";
    public static final String kQuantity = "quantity";
    public static final String kOrderId = "order_id";
    public static final String kCurrency = "currency";

    public static final String kTaskId = "task_id";
    public static final String kTaskType = "task_type";
    public static final String kTaskName = "task_name";
    public static final String kTaskLevel = "task_level";

    public static final String kAppToken = "app_token";
    public static final String kAppKey = "app_key";
    public static final String kMessage = "message";
    public static final String kPaymentChannel = "payment_channel";

    public static final String kPublicKey = "publicKey";
    public static final String kPurchaseData = "purchaseData";
    public static final String kPurchaseToken = "purchaseToken";
    public static final String kSignature = "signature";
    public static final String kPurchaseTime = "purchaseTime";

    public static final String kVendor = "vendor";

    /**
     * Success is zero and the two failure kinds are negative.
     */
    public static final int ResultFailed = -1;
    public static final int ResultSuccess = 0;
    public static final int ResultCancelled = -2;
}
