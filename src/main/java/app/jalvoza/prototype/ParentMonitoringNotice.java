/*
 * Posts one persistent, low-importance notification saying parent controls are running; tapping it
 * reopens MainActivity. available() creates the channel if needed, then checks the runtime
 * permission on API 33 and above, the app-wide notification switch and this channel's importance.
 * It turns any runtime exception into false. show() calls available() first, so the channel exists
 * before the builder names it. It then posts under a fixed id, so repeated calls replace one
 * notification rather than stacking several.
 */
package app.jalvoza.prototype;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Shows Ejuu's ongoing parental-monitoring notification.
 */
public final class ParentMonitoringNotice {
  /**
   * The id must stay stable: a new id makes a separate channel, and user settings stay attached to
   * the old one.
   */
  private static final String CHANNEL_ID = "ejuu-parent-monitoring";
  /**
   * A fixed id makes each show() replace the same notification.
   */
  private static final int NOTIFICATION_ID = 4_541_013;

  private ParentMonitoringNotice() {}

  public static boolean available(Context context) {
    try {
      Context appContext = context.getApplicationContext();
      NotificationManager manager = appContext.getSystemService(NotificationManager.class);
      if (manager == null) return false;
      // The channel is made before the checks so the lookup at the end reads its real importance
      // instead of null.
      ensureChannel(manager);
      if (Build.VERSION.SDK_INT >= 33
          && appContext.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
              != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
      if (!manager.areNotificationsEnabled()) return false;
      NotificationChannel channel = manager.getNotificationChannel(CHANNEL_ID);
      // A user can block only this channel while leaving the app enabled, so both levels are
      // checked.
      return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    } catch (RuntimeException e) {
      return false;
    }
  }

  public static boolean show(Context context) {
    Context appContext = context.getApplicationContext();
    if (!available(appContext)) return false;
    NotificationManager manager = appContext.getSystemService(NotificationManager.class);
    if (manager == null) return false;
    // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a new
    // one.
    Intent open =
        new Intent(appContext, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // FLAG_IMMUTABLE is required for PendingIntents from API 31. UPDATE_CURRENT refreshes an
    // earlier intent with request code 0.
    PendingIntent content =
        PendingIntent.getActivity(
            appContext, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification notice =
        new Notification.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_ejuu_monitoring)
            .setContentTitle("Ejuu parent controls are running")
            .setContentText("Open Ejuu to check protection and parent connection status.")
            .setContentIntent(content)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setLocalOnly(true)
            .setShowWhen(false)
            .build();
    try {
      manager.notify(NOTIFICATION_ID, notice);
      return true;
    } catch (RuntimeException e) {
      return false;
    }
  }

  private static void ensureChannel(NotificationManager manager) {
    // An existing channel is left untouched, so the name, description and importance below only
    // take effect on first creation.
    if (manager.getNotificationChannel(CHANNEL_ID) != null) return;
    NotificationChannel channel =
        new NotificationChannel(
            CHANNEL_ID,
            "Ejuu parental monitoring",
            NotificationManager.IMPORTANCE_LOW);
    channel.setDescription("Keeps Ejuu's parental monitoring visible while the app is running.");
    channel.setShowBadge(false);
    manager.createNotificationChannel(channel);
  }
}
