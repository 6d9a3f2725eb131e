/*
 * Routes one push data map by its "kind" field to one of five handlers. Each handler runs its own
 * checks in turn, such as enable switches, muted companies, notification permission, quiet hours
 * and a switched-off channel, and stops at the first that fails, writing a result code to shared
 * preferences. Handlers that pass build a NotificationCompat notification. Its channel and
 * priority come from the sound mode and quiet-hours state, its text from the detail level, and
 * tapping it opens MainActivity on a named tab. All settings live in one private preferences file,
 * and ensureChannels runs before each post so the target channel exists on Android O and later.
 */
package net.peldazo.raad;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Turns an incoming push data payload into a native Android notification: Persian
 * text, per-type channel routing, quiet hours, grouping, and privacy-aware content.
 */
public final class NotificationRenderer {

    /**
     * Only static members are used, so instances are never created.
     */
    private NotificationRenderer() {}

    static final String TAG = "RaadPush";

    /**
     * Name of the private preferences file that holds every setting key below and the last-push
     * record written by recordPush.
     */
    static final String PREFS = "raad_push_prefs";

    /**
     * Defaults are given where each key is read: enabled defaults to false, so alarm pushes stay
     * off until it is set, while reportsEnabled, dailySummaryEnabled and deviceStatusEnabled
     * default to true.
     */
    static final String KEY_ENABLED = "enabled";
    /**
     * Comma-separated allow list of alarm categories, parsed by parseIntSet; an empty list lets
     * every category through.
     */
    static final String KEY_TYPES = "types";
    /**
     * Comma-separated company ids whose alarms and daily summaries are dropped before any
     * notification work.
     */
    static final String KEY_MUTED_COMPANIES = "mutedCompanies";
    static final String KEY_QUIET_ENABLED = "quietEnabled";
    /**
     * Start and end are minutes from midnight; isQuietHours falls back to 1380 (23:00) and 420
     * (07:00).
     */
    static final String KEY_QUIET_START = "quietStart";
    static final String KEY_QUIET_END = "quietEnd";
    /**
     * "silent" (the default) delivers quietly during quiet hours; any other stored value drops the
     * push instead.
     */
    static final String KEY_QUIET_BEHAVIOR = "quietBehavior";
    /**
     * Read by resolveChannel and resolvePriority; "silent" and "vibrate" pick those channels,
     * anything else keeps the base channel.
     */
    static final String KEY_SOUND_MODE = "soundMode";
    /**
     * Only the exact value "grouped" (the default) bundles alerts under GROUP_KEY_ALERTS with a
     * summary.
     */
    static final String KEY_GROUPING = "grouping";
    /**
     * "private" hides names and amounts, "compact" shortens alarm text, and any other value,
     * "full" by default, shows everything.
     */
    static final String KEY_DETAIL_LEVEL = "detailLevel";
    static final String KEY_REPORTS_ENABLED = "reportsEnabled";
    static final String KEY_DAILY_SUMMARY_ENABLED = "dailySummaryEnabled";
    static final String KEY_DEVICE_STATUS_ENABLED = "deviceStatusEnabled";

    static final String KEY_FCM_TOKEN = "fcmToken";

    /**
     * Epoch milliseconds of the latest recordPush call, stored alongside the result code.
     */
    static final String KEY_LAST_PUSH_AT = "lastPushAt";
    /** Outcome of the most recent push, e.g. notified | blocked | disabled | ... */
    static final String KEY_LAST_PUSH_RESULT = "lastPushResult";

    /**
     * Created by ensureChannels; resolveChannel swaps a handler's base channel for the silent or
     * vibrate one when sound mode or quiet hours require it.
     */
    static final String CHANNEL_ALERTS = "raad-alerts";
    static final String CHANNEL_SILENT = "raad-alerts-silent";
    static final String CHANNEL_VIBRATE = "raad-alerts-vibrate";
    static final String CHANNEL_BACKUPS = "raad-backups";
    static final String CHANNEL_REPORTS = "raad-reports";

    /** Group key shared by alert notifications and their summary. */
    static final String GROUP_KEY_ALERTS = "net.peldazo.raad.ALERTS";

    /**
     * notificationIdOf maps push ids into 2000..3999. Other kinds add 100000, 200000 or 300000 to
     * an id from that range, so they never land on an alert id or on the summary id.
     */
    static final int NOTIFICATION_ID_BASE = 2000;
    static final int NOTIFICATION_ID_RANGE = 2000;
    /** Just past the alert ids (2000..3999), so no alert shares the summary's id. */
    static final int NOTIFICATION_ID_SUMMARY = 4000;

    /** While set, incoming pushes are not shown as native notifications. */
    static volatile boolean isAppInForeground;

    // ----------------------------------------------------------------------
    // Entry points
    // ----------------------------------------------------------------------

    public static void handlePushMessage(Context context, Map<String, String> data) {
        // Null or empty payloads return without writing any last-push result.
        if (data == null || data.isEmpty()) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        // Checked before routing, so every kind, license reminders included, is skipped while the
        // flag is set; only the result code is written.
        if (isAppInForeground) {
            recordPush(prefs, "foreground_suppressed");
            return;
        }

        // A missing kind becomes "", which reaches the default branch, so a payload without kind
        // is treated as an alarm.
        String kind = nonNull(data.get("kind"));
        // A missing or non-numeric id falls back to the current time; notificationIdOf then folds
        // it into 2000..3999, so two such pushes can land on the same id and the later one
        // replaces the earlier.
        long pushId = parseLong(data.get("id"), System.currentTimeMillis());

        switch (kind) {
            // Both kinds share one handler, which tells commands from reports by type and
            // commandType, not by kind.
            case "command":
            case "report":
                handleCommandOrReportPush(context, prefs, pushId, parseInt(data.get("type"), -1),
                    parseInt(data.get("commandType"), -1),
                    nonNull(data.get("companyName")), nonNull(data.get("deviceName")),
                    nonNull(data.get("name")));
                return;
            case "device_status":
                // Only the text "true", in any letter case, means online; a missing or other value
                // is treated as offline.
                handleDeviceStatusPush(context, prefs, pushId, nonNull(data.get("deviceName")),
                    "true".equalsIgnoreCase(data.get("online")));
                return;
            case "daily_summary":
                // A missing companyId becomes -1, which makes the handler skip its muted-company
                // check.
                handleDailySummaryPush(context, prefs, pushId, parseInt(data.get("companyId"), -1),
                    nonNull(data.get("companyName")), nonNull(data.get("totalSales")),
                    parseInt(data.get("invoiceCount"), 0));
                return;
            case "license_expiry":
                // A missing daysRemaining becomes 0, which the handler shows with its one-day
                // text.
                handleLicenseExpiryPush(context, prefs, pushId,
                    parseInt(data.get("daysRemaining"), 0));
                return;
            default:
                // Any other kind is treated as an alarm.
                handleAlarmPush(context, prefs, pushId, parseInt(data.get("type"), -1),
                    parseInt(data.get("companyId"), -1), nonNull(data.get("companyName")),
                    nonNull(data.get("name")), nonNull(data.get("attachmentName")));
        }
    }

    /** A user-triggered console command or report reached the real device. */
    private static void handleCommandOrReportPush(Context context, SharedPreferences prefs,
                                                  long pushId, int type, int commandType,
                                                  String companyName, String deviceName, String name) {
        // These types get no system notification.
        if (type == 27 || type == 28 || type == 29) {
            recordPush(prefs, "console_skipped");
            return;
        }

        // Decides both which enable switch applies and which base channel is used. For example,
        // type 5 with commandType 2 is a command, while type 5 with the default commandType -1 is
        // a report.
        boolean command = isRemoteDeviceCommand(type, commandType);
        // The reports switch gates only reports; commands pass it regardless of its value.
        if (!command && !prefs.getBoolean(KEY_REPORTS_ENABLED, true)) {
            recordPush(prefs, "reports_disabled");
            return;
        }
        // On Android 13 and later, a missing POST_NOTIFICATIONS grant stops here before any
        // notification is built.
        if (!hasNotificationPermission(context)) {
            recordPush(prefs, "permission_denied");
            return;
        }

        NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A null manager returns without writing a result, so the previous push's result code
        // stays in place.
        if (manager == null) return;
        // Channels must exist before isChannelMuted looks them up and before the notification is
        // posted on Android O and later.
        ensureChannels(manager);

        // Computed once and reused for the channel and the priority, so both agree even if the
        // clock crosses a window edge meanwhile.
        boolean quiet = isQuietHours(prefs);
        // With the default behaviour "silent", the push continues during quiet hours and
        // resolveChannel sends it to the silent channel.
        if (quiet && !"silent".equals(prefs.getString(KEY_QUIET_BEHAVIOR, "silent"))) {
            recordPush(prefs, "quiet_suppressed");
            return;
        }
        // Commands start from the alerts channel and reports from the reports channel, before any
        // sound-mode or quiet-hours override.
        String channelId = resolveChannel(prefs, quiet, command ? CHANNEL_ALERTS : CHANNEL_REPORTS);
        // A channel the user set to no importance in system settings ends the push with
        // channel_muted.
        if (isChannelMuted(manager, channelId)) {
            recordPush(prefs, "channel_muted");
            return;
        }

        String detail = prefs.getString(KEY_DETAIL_LEVEL, "full");
        String title;
        String body;
        // The body takes the first non-empty value among company, device and item name. For
        // example, with no company and device "POS2", the body is the device prefix followed by
        // "POS۲".
        if (command) {
            title = commandTitle(type, commandType);
            if ("private".equals(detail)) {
                body = "نتیجهٔ فرمان درخواستی در رعد آماده است.";
            } else if (!companyName.isEmpty()) {
                body = toPersianDigits(companyName);
            } else if (!deviceName.isEmpty()) {
                body = "دستگاه: " + toPersianDigits(deviceName);
            } else if (!name.isEmpty()) {
                body = toPersianDigits(name);
            } else {
                body = "فرمان درخواستی با موفقیت انجام شد.";
            }
        } else {
            title = "گزارش آماده شد";
            if ("private".equals(detail)) {
                body = "یک گزارش جدید در رعد آماده مشاهده است.";
            } else if (!name.isEmpty() && !companyName.isEmpty()) {
                body = toPersianDigits(name) + " · " + toPersianDigits(companyName);
            } else if (!name.isEmpty()) {
                body = toPersianDigits(name);
            } else if (!companyName.isEmpty()) {
                body = "گزارش " + toPersianDigits(companyName) + " آماده مشاهده است.";
            } else {
                body = "گزارشی که درخواست کرده بودید آماده است.";
            }
        }

        // Priority only governs display on devices older than Android O; newer ones use the
        // channel importance instead.
        int priority = resolvePriority(prefs, quiet);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_stat_raad)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(priority)
            .setContentIntent(tabLaunchIntent(context, "reports", 102));

        // No offset is added, so command and report notifications take ids from the same
        // 2000..3999 range as alerts.
        boolean posted = postNotification(manager, notificationIdOf(pushId), builder.build());
        // A failed post is recorded as command_failed for reports as well as for commands.
        recordPush(prefs, posted
            ? (command ? "command_notified" : "report_notified") : "command_failed");
    }

    /** Online / offline transitions of a device. */
    private static void handleDeviceStatusPush(Context context, SharedPreferences prefs,
                                               long pushId, String deviceName, boolean online) {
        // The checks run in the same order as for commands: switch, permission, manager, quiet
        // behaviour, then muted channel.
        if (!prefs.getBoolean(KEY_DEVICE_STATUS_ENABLED, true)) {
            recordPush(prefs, "device_status_disabled");
            return;
        }
        if (!hasNotificationPermission(context)) {
            recordPush(prefs, "permission_denied");
            return;
        }

        NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        ensureChannels(manager);

        boolean quiet = isQuietHours(prefs);
        if (quiet && !"silent".equals(prefs.getString(KEY_QUIET_BEHAVIOR, "silent"))) {
            recordPush(prefs, "quiet_suppressed");
            return;
        }
        // Device status always starts from the alerts channel; only sound mode or quiet hours
        // change it.
        String channelId = resolveChannel(prefs, quiet, CHANNEL_ALERTS);
        if (isChannelMuted(manager, channelId)) {
            recordPush(prefs, "channel_muted");
            return;
        }

        String detail = prefs.getString(KEY_DETAIL_LEVEL, "full");
        String title = online ? "دستگاه آنلاین شد" : "دستگاه آفلاین شد";
        String body;
        // An empty device name falls back to the generic text even at full detail.
        if ("private".equals(detail) || deviceName.isEmpty()) {
            body = online ? "اتصال یکی از دستگاه‌های شما برقرار شد." : "اتصال یکی از دستگاه‌های شما قطع شده است.";
        } else {
            body = online
                ? "دستگاه «" + toPersianDigits(deviceName) + "» دوباره به سرور متصل شد."
                : "دستگاه «" + toPersianDigits(deviceName) + "» از دسترس خارج شده است.";
        }

        int priority = resolvePriority(prefs, quiet);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_stat_raad)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(priority)
            .setContentIntent(tabLaunchIntent(context, "devices", 103));

        // With the 100000 offset, ids run from 102000 to 103999, apart from alerts and the
        // summary.
        boolean posted = postNotification(manager, notificationIdOf(pushId) + 100000, builder.build());
        recordPush(prefs, posted ? "device_status_notified" : "device_status_failed");
    }

    /** End-of-day sales summary of a company. */
    private static void handleDailySummaryPush(Context context, SharedPreferences prefs,
                                               long pushId, int companyId, String companyName,
                                               String totalSales, int invoiceCount) {
        if (!prefs.getBoolean(KEY_DAILY_SUMMARY_ENABLED, true)) {
            recordPush(prefs, "daily_summary_disabled");
            return;
        }
        // A companyId of -1 (missing) skips this check; the muted list is parsed again from
        // preferences on each push.
        if (companyId >= 0 && parseIntSet(prefs.getString(KEY_MUTED_COMPANIES, "")).contains(companyId)) {
            recordPush(prefs, "company_muted");
            return;
        }
        if (!hasNotificationPermission(context)) {
            recordPush(prefs, "permission_denied");
            return;
        }

        NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        ensureChannels(manager);

        boolean quiet = isQuietHours(prefs);
        if (quiet && !"silent".equals(prefs.getString(KEY_QUIET_BEHAVIOR, "silent"))) {
            recordPush(prefs, "quiet_suppressed");
            return;
        }
        String channelId = resolveChannel(prefs, quiet, CHANNEL_ALERTS);
        if (isChannelMuted(manager, channelId)) {
            recordPush(prefs, "channel_muted");
            return;
        }

        String detail = prefs.getString(KEY_DETAIL_LEVEL, "full");
        String title = "خلاصهٔ فروش امروز";
        // The company name is appended to the title only when the detail level is not private.
        if (!companyName.isEmpty() && !"private".equals(detail)) {
            title += " · " + toPersianDigits(companyName);
        }
        String body;
        if ("private".equals(detail)) {
            body = "گزارش فروش امروز شرکت در رعد آماده مشاهده است.";
        } else {
            // For example, invoiceCount 12 gives the label "۱۲" followed by the invoice word.
            String invoiceLabel = toPersianDigits(Integer.toString(invoiceCount)) + " فاکتور";
            // An empty totalSales returns "" and selects the shorter body; non-numeric text is
            // shown as-is, with its ASCII digits converted.
            String salesLabel = formatGroupedNumber(totalSales);
            if (salesLabel.isEmpty()) {
                body = invoiceLabel + " ثبت شده است.";
            } else {
                body = invoiceLabel + " · جمع فروش: " + salesLabel + " ریال";
            }
        }

        int priority = resolvePriority(prefs, quiet);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_stat_raad)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(priority)
            .setContentIntent(tabLaunchIntent(context, "home", 104));

        // With the 200000 offset, ids run from 202000 to 203999.
        boolean posted = postNotification(manager, notificationIdOf(pushId) + 200000, builder.build());
        recordPush(prefs, posted ? "daily_summary_notified" : "daily_summary_failed");
    }

    /** The subscription is about to lapse. */
    private static void handleLicenseExpiryPush(Context context, SharedPreferences prefs,
                                                long pushId, int daysRemaining) {
        // Reminders have no enable switch and are never dropped for quiet hours; only permission,
        // a missing manager or a muted channel stop them.
        if (!hasNotificationPermission(context)) {
            recordPush(prefs, "permission_denied");
            return;
        }

        NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        ensureChannels(manager);

        // Subscription reminders are not suppressed during quiet hours.
        boolean quiet = isQuietHours(prefs);
        // During quiet hours the reminder still goes to the silent channel at low priority.
        String channelId = resolveChannel(prefs, quiet, CHANNEL_ALERTS);
        if (isChannelMuted(manager, channelId)) {
            recordPush(prefs, "channel_muted");
            return;
        }

        String title = "یادآوری تمدید اشتراک";
        String body;
        // This branch covers 0, negative values and a missing field; otherwise, for example, 5
        // becomes "۵" followed by the days text.
        if (daysRemaining <= 1) {
            body = "تنها ۱ روز تا پایان اشتراک رعد باقی مانده است.";
        } else {
            body = toPersianDigits(Integer.toString(daysRemaining))
                + " روز تا پایان اشتراک رعد باقی مانده است.";
        }

        int priority = resolvePriority(prefs, quiet);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_stat_raad)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(priority)
            .setContentIntent(tabLaunchIntent(context, "settings", 105));

        // With the 300000 offset, ids run from 302000 to 303999.
        boolean posted = postNotification(manager, notificationIdOf(pushId) + 300000, builder.build());
        recordPush(prefs, posted ? "license_expiry_notified" : "license_expiry_failed");
    }

    /**
     * Applies the checks that only alarms have: master switch, category allow list, muted
     * companies and quiet behaviour. It leaves permission, channel and rendering to
     * showAlarmNotification, whose false result is recorded as "blocked".
     */
    private static void handleAlarmPush(Context context, SharedPreferences prefs, long pushId,
                                        int category, int companyId, String companyName,
                                        String message, String attachmentName) {
        // Defaults to false, unlike the other kinds' switches, so alarms stay silent until the
        // user enables them.
        if (!prefs.getBoolean(KEY_ENABLED, false)) {
            recordPush(prefs, "disabled");
            return;
        }
        String typesCsv = prefs.getString(KEY_TYPES, "");
        // The filter applies only when the list and the category are both present. With types
        // "6,12", category 12 passes and 8 is filtered; a list like "x" parses to an empty set and
        // lets everything through.
        if (typesCsv != null && !typesCsv.isEmpty() && category >= 0) {
            Set<Integer> allowed = parseIntSet(typesCsv);
            if (!allowed.isEmpty() && !allowed.contains(category)) {
                recordPush(prefs, "category_filtered");
                return;
            }
        }
        if (companyId >= 0 && parseIntSet(prefs.getString(KEY_MUTED_COMPANIES, "")).contains(companyId)) {
            recordPush(prefs, "company_muted");
            return;
        }

        boolean quiet = isQuietHours(prefs);
        String quietBehavior = prefs.getString(KEY_QUIET_BEHAVIOR, "silent");
        if (quiet && !"silent".equals(quietBehavior)) {
            recordPush(prefs, "quiet_suppressed");
            return;
        }

        // A missing permission, missing manager, muted channel or refused post all come back as
        // false, so alarms record "blocked" instead of the more specific codes used by other
        // kinds.
        boolean posted = showAlarmNotification(context, prefs, pushId, category, companyName,
            message, attachmentName, quiet);
        recordPush(prefs, posted ? "notified" : "blocked");
    }

    // ----------------------------------------------------------------------
    // Notification building
    // ----------------------------------------------------------------------

    private static boolean showAlarmNotification(Context context, SharedPreferences prefs, long pushId,
                                                 int category, String companyName, String message,
                                                 String attachmentName, boolean quiet) {
        // Failures are only logged here, because the caller decides whether to record a result;
        // the test path records nothing.
        if (!hasNotificationPermission(context)) {
            Log.w(TAG, "POST_NOTIFICATIONS permission not granted");
            return false;
        }
        NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return false;
        ensureChannels(manager);

        // Category 3 starts from the backups channel and every other category from the alerts
        // channel, unless sound mode or quiet hours override it.
        String baseChannel = category == 3 ? CHANNEL_BACKUPS : CHANNEL_ALERTS;
        String channelId = resolveChannel(prefs, quiet, baseChannel);
        if (isChannelMuted(manager, channelId)) {
            Log.w(TAG, "notification channel is muted: " + channelId);
            return false;
        }

        String detail = prefs.getString(KEY_DETAIL_LEVEL, "full");
        String grouping = prefs.getString(KEY_GROUPING, "grouped");
        int priority = resolvePriority(prefs, quiet);

        // Each tab uses its own request code (101 to 105), so the PendingIntent for one tab never
        // overwrites the "openTab" extra of another.
        PendingIntent tapIntent = tabLaunchIntent(context, "alerts", 101);

        String title;
        String body;
        // Private detail replaces both title and body with fixed generic text; compact and full go
        // through the format helpers.
        if ("private".equals(detail)) {
            title = "هشدار جدید در رعد";
            body = "یک رویداد جدید ثبت شد.";
        } else {
            title = formatItemTitle(category, companyName, detail);
            body = formatItemBody(category, companyName, message, attachmentName, detail);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_stat_raad)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(priority)
            .setContentIntent(tapIntent);
        if ("grouped".equals(grouping)) {
            builder.setGroup(GROUP_KEY_ALERTS);
        }

        boolean posted = postNotification(manager, notificationIdOf(pushId), builder.build());
        // The summary is posted only after the alert itself posts. Its fixed id 4000 means each
        // grouped alert replaces the previous summary, whose text becomes the newest alert's
        // title.
        if (posted && "grouped".equals(grouping)) {
            // Summary notification heading the grouped alerts.
            NotificationCompat.Builder summary =
                new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(R.drawable.ic_stat_raad)
                    .setContentTitle("هشدارهای جدید رعد")
                    .setContentText(title)
                    .setGroup(GROUP_KEY_ALERTS)
                    .setGroupSummary(true)
                    .setAutoCancel(true)
                    .setPriority(priority)
                    .setContentIntent(tapIntent);
            // The summary's post result is ignored; the return value reflects only the alert.
            postNotification(manager, NOTIFICATION_ID_SUMMARY, summary.build());
        }
        return posted;
    }

    /**
     * Posts a sample alert through the same channel and rendering path as a real
     * push, outside quiet hours and without recording it as the last push.
     */
    public static boolean sendTestNotification(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Bypasses handleAlarmPush, so the enable switch, type filter and muted companies do not
        // apply. The push id 9999 gives 2000 + 9999 % 2000 = 3999, and category 12 takes that
        // category's label.
        return showAlarmNotification(context, prefs, 9999L, 12,
            "شرکت نمونه", "فاکتور ۱۰۴۲ تغییر کرد", "", false);
    }

    // ----------------------------------------------------------------------
    // Channels & helpers
    // ----------------------------------------------------------------------

    /** Creates the five notification channels used by the renderer. */
    public static void ensureChannels(NotificationManager manager) {
        // Channels do not exist before Android O, where priority alone is used, and a null manager
        // is tolerated.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || manager == null) return;
        // Android keeps the user's changes to an existing channel and only refreshes its name and
        // description, so calling this on every push does not reset user settings.
        NotificationChannel alerts = new NotificationChannel(CHANNEL_ALERTS, "هشدارها",
            NotificationManager.IMPORTANCE_HIGH);
        alerts.enableVibration(true);
        manager.createNotificationChannel(alerts);
        NotificationChannel silent = new NotificationChannel(CHANNEL_SILENT, "هشدارهای بی‌صدا",
            NotificationManager.IMPORTANCE_LOW);
        // Both the silent and vibrate channels clear the sound; they differ in vibration and
        // importance, and the vibrate channel stays high so it still interrupts.
        silent.setSound(null, null);
        silent.enableVibration(false);
        manager.createNotificationChannel(silent);
        NotificationChannel vibrate = new NotificationChannel(CHANNEL_VIBRATE, "هشدارهای لرزشی",
            NotificationManager.IMPORTANCE_HIGH);
        vibrate.setSound(null, null);
        vibrate.enableVibration(true);
        manager.createNotificationChannel(vibrate);
        NotificationChannel backups = new NotificationChannel(CHANNEL_BACKUPS, "پشتیبان‌گیری",
            NotificationManager.IMPORTANCE_DEFAULT);
        backups.setDescription("فایل‌های پشتیبان خودکار");
        manager.createNotificationChannel(backups);
        NotificationChannel reports = new NotificationChannel(CHANNEL_REPORTS, "گزارش‌ها",
            NotificationManager.IMPORTANCE_DEFAULT);
        reports.setDescription("گزارش‌ها و نتیجهٔ فرمان‌ها");
        manager.createNotificationChannel(reports);
    }

    /** True when the user has switched the channel off. */
    private static boolean isChannelMuted(NotificationManager manager, String channelId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        NotificationChannel channel = manager.getNotificationChannel(channelId);
        // A channel that was never created yields null and counts as not muted.
        return channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE;
    }

    private static String resolveChannel(SharedPreferences prefs, boolean quiet, String baseChannel) {
        String soundMode = prefs.getString(KEY_SOUND_MODE, "sound");
        // Quiet hours take precedence over sound mode. For example, quiet with mode "vibrate"
        // gives the silent channel, while not quiet with mode "vibrate" gives the vibrate channel.
        if (quiet || "silent".equals(soundMode)) return CHANNEL_SILENT;
        if ("vibrate".equals(soundMode)) return CHANNEL_VIBRATE;
        return baseChannel;
    }

    private static int resolvePriority(SharedPreferences prefs, boolean quiet) {
        String soundMode = prefs.getString(KEY_SOUND_MODE, "sound");
        // The vibrate mode keeps high priority, like the sound mode; only silent mode or quiet
        // hours lower it.
        if (quiet || "silent".equals(soundMode)) {
            return NotificationCompat.PRIORITY_LOW;
        }
        return NotificationCompat.PRIORITY_HIGH;
    }

    private static String formatItemTitle(int category, String companyName, String detail) {
        String label = categoryLabel(category);
        // Compact detail, or an empty company name, leaves only the category label in the title.
        if ("compact".equals(detail) || companyName.isEmpty()) return label;
        return label + " · " + toPersianDigits(companyName);
    }

    private static String formatItemBody(int category, String companyName, String message,
                                         String attachmentName, String detail) {
        // Compact is checked first, so a compact backup alert shows the company text rather than
        // the attachment name.
        if ("compact".equals(detail)) {
            return companyName.isEmpty() ? "یک تغییر جدید ثبت شد." : "تغییر جدید در " + toPersianDigits(companyName);
        }
        if (category == 3) {
            // Attachment names are shown without digit conversion, unlike messages and company
            // names.
            return attachmentName.isEmpty() ? "فایل پشتیبان خودکار آماده شد." : "فایل پشتیبان: " + attachmentName;
        }
        if (!message.isEmpty()) return toPersianDigits(message);
        if (!companyName.isEmpty()) return "تغییر جدید در " + toPersianDigits(companyName);
        return "یک تغییر جدید ثبت شد.";
    }

    private static String categoryLabel(int category) {
        // Unknown categories, including -1 from a missing type, get the generic alert label.
        switch (category) {
            case 3: return "پشتیبان‌گیری خودکار";
            case 6: return "کالا";
            case 8: return "طرف حساب";
            case 10: return "سند حسابداری";
            case 12: return "فاکتور";
            case 14: return "حساب";
            case 17: return "چک";
            case 20: return "فعالیت کاربر";
            case 24: return "انتقال انبار";
            case 26: return "پشتیبان‌گیری و بازیابی هلو";
            default: return "هشدار";
        }
    }

    private static String commandTitle(int type, int commandType) {
        // The backup check runs before the image check, so type 1 with commandType 4 gets the
        // backup title.
        if (type == 3 || commandType == 4) return "پشتیبان‌گیری آماده شد";
        if (type == 1 || type == 2) return "تصویر دستگاه آماده شد";
        return "نتیجهٔ فرمان دستگاه آماده شد";
    }

    /** Push types 1–4, or any command type 0–4, come from a remote device command. */
    private static boolean isRemoteDeviceCommand(int type, int commandType) {
        if (type == 1 || type == 2 || type == 3 || type == 4) return true;
        // The default commandType -1 falls outside 0..4, so only the type decides in that case.
        return commandType >= 0 && commandType <= 4;
    }

    private static PendingIntent tabLaunchIntent(Context context, String tabId, int requestCode) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("openTab", tabId);
        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity instance is reused and receives
        // the intent, with the activities above it cleared.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // UPDATE_CURRENT replaces the extras of a matching PendingIntent; Android 12 and later
        // require a mutability flag, here FLAG_IMMUTABLE.
        return PendingIntent.getActivity(context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static boolean hasNotificationPermission(Context context) {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so earlier versions
        // always count as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean postNotification(NotificationManager manager, int id, Notification notification) {
        // Any exception from notify, a SecurityException for example, becomes false so callers can
        // record a failure code.
        try {
            manager.notify(id, notification);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "notification refused by system: " + e.getMessage());
            return false;
        }
    }

    public static int notificationIdOf(long id) {
        // Zero and negative ids all map to 2000. Positive ids wrap into 2000..3999; for example,
        // 1042 gives 3042 and 4001 gives 2001.
        if (id <= 0) return NOTIFICATION_ID_BASE;
        return NOTIFICATION_ID_BASE + (int) (Math.abs(id) % NOTIFICATION_ID_RANGE);
    }

    private static void recordPush(SharedPreferences prefs, String result) {
        // apply() writes asynchronously, and each call overwrites the previous time and result, so
        // only the latest push is kept.
        prefs.edit()
            .putLong(KEY_LAST_PUSH_AT, System.currentTimeMillis())
            .putString(KEY_LAST_PUSH_RESULT, result)
            .apply();
    }

    public static boolean isQuietHours(SharedPreferences prefs) {
        if (!prefs.getBoolean(KEY_QUIET_ENABLED, false)) return false;
        int start = prefs.getInt(KEY_QUIET_START, 23 * 60);
        int end = prefs.getInt(KEY_QUIET_END, 7 * 60);
        // Equal start and end mean no window at all, not a full day.
        if (start == end) return false;
        Calendar now = Calendar.getInstance();
        // Uses the device's default time zone; for example, 23:30 gives 1410.
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // A same-day window is half-open: with 540..1020 (09:00 to 17:00), 17:00 itself is
        // outside. With the defaults 1380 and 420, both 23:30 (1410) and 06:59 (419) fall inside.
        if (start < end) return minutes >= start && minutes < end;
        // Overnight window, e.g. 23:00 → 07:00
        return minutes >= start || minutes < end;
    }

    // ----------------------------------------------------------------------
    // Tiny parsing helpers
    // ----------------------------------------------------------------------

    private static int parseInt(String value, int fallback) {
        if (value == null || value.isEmpty()) return fallback;
        try {
            // The emptiness check runs before trim, so a value of spaces trims to "" and falls
            // back through the caught exception.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static long parseLong(String value, long fallback) {
        if (value == null || value.isEmpty()) return fallback;
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    /** "1904551000" → "۱٬۹۰۴٬۵۵۱٬۰۰۰" */
    private static String formatGroupedNumber(String raw) {
        if (raw == null || raw.isEmpty()) return "";
        try {
            // Only whole numbers parse here; "12.5" fails and is returned as raw text with
            // converted digits, "۱۲.۵".
            long value = Long.parseLong(raw.trim());
            // Locale.US keeps the formatter's output in ASCII digits regardless of device locale,
            // so toPersianDigits can convert them afterwards.
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
            symbols.setGroupingSeparator('٬');
            DecimalFormat formatter = new DecimalFormat("#,###", symbols);
            return toPersianDigits(formatter.format(value));
        } catch (NumberFormatException e) {
            return toPersianDigits(raw);
        }
    }

    private static String toPersianDigits(String value) {
        if (value == null || value.isEmpty()) return "";
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            // Only ASCII digits change, each shifted by its offset from '۰', because the Persian
            // digits are contiguous; "1042" becomes "۱۰۴۲" and all other characters pass through
            // unchanged.
            if (ch >= '0' && ch <= '9') {
                out.append((char) ('۰' + (ch - '0')));
            } else {
                out.append(ch);
            }
        }
        return out.toString();
    }

    private static Set<Integer> parseIntSet(String csv) {
        Set<Integer> out = new HashSet<>();
        if (csv == null || csv.isEmpty()) return out;
        // Blank and non-numeric tokens are dropped and duplicates collapse; for example, "3,
        // 12,,x,3" gives {3, 12}.
        for (String token : csv.split(",")) {
            String trimmed = token.trim();
            if (trimmed.isEmpty()) continue;
            try {
                out.add(Integer.parseInt(trimmed));
            } catch (NumberFormatException ignored) {
                // Skip malformed tokens.
            }
        }
        return out;
    }
}
