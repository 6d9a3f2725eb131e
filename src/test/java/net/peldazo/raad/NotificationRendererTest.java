/*
 * Calls NotificationRenderer.handlePushMessage directly with string maps. For each push it checks
 * the result word stored as lastPushResult and the notification the shadow NotificationManager
 * holds. Each test starts with alerts enabled, posting permitted and the app in the background.
 * Preferences change between pushes, so the order of pushes inside a test matters. The asserted
 * ids show the mapping: an alert or command id gives 2000 plus a slot (1234567 → 2567, 1999 →
 * 3999, -5 → 2000), and device_status, daily_summary and license_expiry add 100000, 200000 and
 * 300000 to that.
 */
package net.peldazo.raad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/** The renderer's rules, grouped by what they decide. */
@RunWith(RobolectricTestRunner.class)
public class NotificationRendererTest {
    private Application app;
    private SharedPreferences prefs;
    private NotificationManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The same preferences the renderer reads its settings from and writes results to.
        prefs = app.getSharedPreferences(NotificationRenderer.PREFS, Context.MODE_PRIVATE);
        // enabled is the switch for alerts: without it an alert push returns disabled.
        prefs.edit().putBoolean("enabled", true).commit();
        manager = app.getSystemService(NotificationManager.class);
        // The flag is static, so it is reset here. Otherwise a value left by an earlier test would
        // suppress every push for the foreground.
        NotificationRenderer.isAppInForeground = false;
    }

    /**
     * Takes alternating keys and values, e.g. push("kind", "alarm", "id", "7") gives {kind=alarm,
     * id=7}. It returns the result word, so the test reads why a push was or was not posted. An
     * odd number of arguments fails with an index error on the last key.
     */
    private String push(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        NotificationRenderer.handlePushMessage(app, data);
        return prefs.getString("lastPushResult", "");
    }

    /**
     * Gives null when nothing with that id is posted.
     */
    private Notification shown(int id) {
        return shadowOf(manager).getNotification(id);
    }

    private static String text(Notification n, String key) {
        // The extras may hold a CharSequence rather than a String, so it is converted before
        // comparing.
        CharSequence value = n.extras.getCharSequence(key);
        return value == null ? null : value.toString();
    }

    /** A window holding the current minute, or one just past it (start included, end excluded). */
    private void quietHours(boolean now, String behavior) {
        Calendar c = Calendar.getInstance();
        // Minutes since midnight, 0 to 1439.
        int minute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        // now: start is this minute and end the next, so only this minute is quiet. Otherwise
        // start is the next minute and end this one, a window wrapping midnight that covers every
        // minute but this. At 23:59 (1439) the % 1440 turns the next minute into 0.
        prefs.edit().putBoolean("quietEnabled", true).putString("quietBehavior", behavior)
            .putInt("quietStart", now ? minute : (minute + 1) % 1440).putInt("quietEnd", now ? (minute + 1) % 1440 : minute).commit();
    }

    @Test
    public void eachKindIsRenderedWithItsTextChannelAndId() {
        // Id 1234567 lands on notification 2567, and the digits in names come out as Persian
        // digits.
        assertEquals("notified", push("kind", "alarm", "id", "1234567", "type", "12", "companyName", "Shop 1", "name", "Invoice 42"));
        Notification alarm = shown(2567);
        assertEquals("فاکتور · Shop ۱", text(alarm, Notification.EXTRA_TITLE));
        assertEquals("Invoice ۴۲", text(alarm, Notification.EXTRA_TEXT));
        assertEquals(NotificationRenderer.CHANNEL_ALERTS, alarm.getChannelId());
        // A push with no kind is handled as an alert, and type 3 goes to the backups channel.
        assertEquals("notified", push("id", "8", "type", "3", "attachmentName", "b1.zip"));
        assertEquals(NotificationRenderer.CHANNEL_BACKUPS, shown(2008).getChannelId());
        assertEquals("فایل پشتیبان: b1.zip", text(shown(2008), Notification.EXTRA_TEXT));

        // Commands and reports store their own result words.
        assertEquals("command_notified", push("kind", "command", "id", "1", "type", "1", "deviceName", "PC 2"));
        assertEquals("تصویر دستگاه آماده شد", text(shown(2001), Notification.EXTRA_TITLE));
        assertEquals("دستگاه: PC ۲", text(shown(2001), Notification.EXTRA_TEXT));
        assertEquals("report_notified", push("kind", "report", "id", "2", "type", "9", "name", "Sales", "companyName", "A"));
        assertEquals(NotificationRenderer.CHANNEL_REPORTS, shown(2002).getChannelId());
        assertEquals("Sales · A", text(shown(2002), Notification.EXTRA_TEXT));
        // A command of type 28 is not posted at all.
        assertEquals("console_skipped", push("kind", "command", "type", "28"));

        // Other kinds sharing a push id with an alert or command leave it in place.
        assertEquals("device_status_notified", push("kind", "device_status", "id", "1", "deviceName", "POS", "online", "TRUE"));
        assertEquals("دستگاه آنلاین شد", text(shown(102001), Notification.EXTRA_TITLE));
        // totalSales is shown with Persian digits, grouped in threes.
        assertEquals("daily_summary_notified", push("kind", "daily_summary", "id", "8", "companyName", "A", "totalSales", "1904551000", "invoiceCount", "12"));
        assertEquals("۱۲ فاکتور · جمع فروش: ۱٬۹۰۴٬۵۵۱٬۰۰۰ ریال", text(shown(202008), Notification.EXTRA_TEXT));
        assertEquals("license_expiry_notified", push("kind", "license_expiry", "id", "2", "daysRemaining", "12"));
        assertEquals("۱۲ روز تا پایان اشتراک رعد باقی مانده است.", text(shown(302002), Notification.EXTRA_TEXT));
        // Without daysRemaining the text uses 1 day, in its own wording.
        assertEquals("license_expiry_notified", push("kind", "license_expiry", "id", "6"));
        assertEquals("تنها ۱ روز تا پایان اشتراک رعد باقی مانده است.", text(shown(302006), Notification.EXTRA_TEXT));
        // Notifications 2001, 2002 and 2008 still hold their first text, since the offsets keep
        // these kinds from replacing them.
        assertEquals("دستگاه: PC ۲", text(shown(2001), Notification.EXTRA_TEXT));
        assertEquals("Sales · A", text(shown(2002), Notification.EXTRA_TEXT));
        assertEquals("فایل پشتیبان: b1.zip", text(shown(2008), Notification.EXTRA_TEXT));
    }

    @Test
    public void switchesTypeFilterAndMutedCompaniesStopPushes() {
        // The blank and x entries do not stop 12 from being read. Company 7 is muted.
        prefs.edit().putString("types", "3, x,,12").putString("mutedCompanies", "7").commit();
        assertEquals("category_filtered", push("type", "6"));
        assertEquals("notified", push("type", "12", "companyId", "8"));
        // A type that is not a number is not filtered out.
        assertEquals("notified", push("type", "oops"));
        assertEquals("company_muted", push("type", "12", "companyId", "7"));
        // Muting by companyId applies to daily summaries too.
        assertEquals("company_muted", push("kind", "daily_summary", "companyId", "7"));
        // With every switch off, each kind names its own reason.
        prefs.edit().putBoolean("enabled", false).putBoolean("reportsEnabled", false)
            .putBoolean("deviceStatusEnabled", false).putBoolean("dailySummaryEnabled", false).commit();
        assertEquals("disabled", push("kind", "alarm"));
        assertEquals("reports_disabled", push("kind", "report", "type", "9"));
        // A report carrying commandType is handled as a command, which none of these switches
        // stops.
        assertEquals("command_notified", push("kind", "report", "commandType", "0"));
        assertEquals("device_status_disabled", push("kind", "device_status"));
        assertEquals("daily_summary_disabled", push("kind", "daily_summary"));
    }

    @Test
    public void quietHoursSilenceOrDropAndSoundModesPickChannels() {
        // The window covers every minute except this one, so this push is not quiet.
        quietHours(false, "drop");
        assertEquals("notified", push("id", "1"));
        assertEquals(NotificationRenderer.CHANNEL_ALERTS, shown(2001).getChannelId());
        // drop discards alerts and device status pushes during quiet hours.
        quietHours(true, "drop");
        assertEquals("quiet_suppressed", push("id", "2"));
        assertEquals("quiet_suppressed", push("kind", "device_status"));
        // License expiry still goes out under drop, but on the silent channel.
        assertEquals("license_expiry_notified", push("kind", "license_expiry", "id", "3"));
        assertEquals(NotificationRenderer.CHANNEL_SILENT, shown(302003).getChannelId());
        // silent posts the alert but moves it to the silent channel.
        quietHours(true, "silent");
        assertEquals("notified", push("id", "4"));
        assertEquals(NotificationRenderer.CHANNEL_SILENT, shown(2004).getChannelId());
        // Outside quiet hours, soundMode picks the channel: vibrate here, then silent for the
        // report below.
        prefs.edit().putBoolean("quietEnabled", false).putString("soundMode", "vibrate").commit();
        assertEquals("notified", push("id", "5", "type", "3"));
        assertEquals(NotificationRenderer.CHANNEL_VIBRATE, shown(2005).getChannelId());
        prefs.edit().putString("soundMode", "silent").commit();
        assertEquals("report_notified", push("kind", "report", "id", "6"));
        assertEquals(NotificationRenderer.CHANNEL_SILENT, shown(2006).getChannelId());
    }

    @Test
    public void detailLevelsAndGroupingShapeAlerts() {
        // private replaces the alert's title and text with fixed wording, so neither A nor secret
        // shows.
        prefs.edit().putString("detailLevel", "private").commit();
        push("id", "1", "type", "12", "companyName", "A", "name", "secret");
        assertEquals("هشدار جدید در رعد", text(shown(2001), Notification.EXTRA_TITLE));
        assertEquals("یک رویداد جدید ثبت شد.", text(shown(2001), Notification.EXTRA_TEXT));
        // With no online key the device push gets the private offline text, without deviceName.
        push("kind", "device_status", "id", "2", "deviceName", "POS");
        assertEquals("اتصال یکی از دستگاه‌های شما قطع شده است.", text(shown(102002), Notification.EXTRA_TEXT));
        prefs.edit().putString("detailLevel", "compact").commit();
        // An alert whose id maps to the top of the range keeps its own content beside the summary.
        push("id", "1999", "type", "12", "companyName", "A", "name", "secret");
        // compact keeps only the category as title and names the company, not the invoice.
        assertEquals("فاکتور", text(shown(3999), Notification.EXTRA_TITLE));
        assertEquals("تغییر جدید در A", text(shown(3999), Notification.EXTRA_TEXT));
        // A group summary is posted beside the alert under the same group key.
        Notification summary = shown(NotificationRenderer.NOTIFICATION_ID_SUMMARY);
        assertEquals(NotificationRenderer.GROUP_KEY_ALERTS, summary.getGroup());
        assertEquals("فاکتور", text(summary, Notification.EXTRA_TEXT));
        assertEquals(NotificationRenderer.GROUP_KEY_ALERTS, shown(3999).getGroup());
        // Clears the earlier summary, so the null check below covers this push alone.
        manager.cancelAll();
        prefs.edit().putString("grouping", "none").commit();
        push("id", "4");
        // grouping none posts the alert ungrouped and adds no summary.
        assertNull(shown(2004).getGroup());
        assertNull(shown(NotificationRenderer.NOTIFICATION_ID_SUMMARY));
    }

    @Test
    public void permissionMutedChannelAndForegroundStopPosting() {
        // The channels must exist before one can be read back and changed.
        NotificationRenderer.ensureChannels(manager);
        NotificationChannel alerts = manager.getNotificationChannel(NotificationRenderer.CHANNEL_ALERTS);
        // Importance NONE mutes the alerts channel, and createNotificationChannel writes the
        // change back.
        alerts.setImportance(NotificationManager.IMPORTANCE_NONE);
        manager.createNotificationChannel(alerts);
        // An alert reports blocked whatever stopped it. License expiry, on this channel too with
        // default settings, names the reason instead.
        assertEquals("blocked", push("id", "1"));
        assertEquals("channel_muted", push("kind", "license_expiry"));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        // With the permission gone, alerts still report blocked, while device status reports
        // permission_denied.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("blocked", push("id", "2", "type", "3"));
        assertEquals("permission_denied", push("kind", "device_status"));
        // The foreground check comes first: it wins over the denied permission and the muted
        // channel.
        NotificationRenderer.isAppInForeground = true;
        assertEquals("foreground_suppressed", push("kind", "license_expiry"));
        // A negative id maps to 2000, the first alert id.
        assertEquals(2000, NotificationRenderer.notificationIdOf(-5));
    }
}
