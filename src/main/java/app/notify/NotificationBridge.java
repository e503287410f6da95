/*
 * Connects Android notifications to the Flutter side, with all state held in static fields shared
 * by every call. onNotificationIntent turns a tapped notification's extras into an id and route
 * map. It records that map on routeLog once notify.clicksReady has arrived, or parks it until
 * then. onCall serves clicksReady, show, cancel, access and requestPermission. On API 26+,
 * createChannels must have run before notify.show, which otherwise reports channel_missing.
 */
package app.notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import kotlin.jvm.internal.Intrinsics;

import notification.NotificationBuilder;
import notification.NotificationUtils;
import notification.NotifierCompat;

import java.util.Map;

import io.flutter.plugin.common.MethodChannel;

import io.flutter.plugin.common.MethodCall;


import kotlin.Pair;


import app.display.NotificationChannels;

import ru.talrovo.app.MainActivity;
import ru.talrovo.app.R;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

public final class NotificationBridge implements MethodChannel.MethodCallHandler {
	/**
	 * May be null; onCall then falls back to appContext, and requestPermission answers
	 * false.
	 */
	public static MainActivity activity;
	public static Context appContext;
	/**
	 * Set by notify.clicksReady and never cleared here, so later clicks go straight to routeLog.
	 */
	public static boolean clicksReady;
	public static final NotificationBridge instance = new NotificationBridge();
	/**
	 * Holds the result of a permission request after requestPermissions returns. This class
	 * completes it only when a newer request replaces it or when the request throws.
	 */
	public static MethodChannel.Result pendingResult;
	/**
	 * A click map waiting for notify.clicksReady. pendingClickTime holds its elapsedRealtime
	 * stamp, which is used to expire it.
	 */
	public static Object pendingClick;
	public static long pendingClickTime;
	public static MethodChannel routeLog;

	/**
	 * A missing id extra reads as -1, so intents without it, including ones already handled,
	 * return here.
	 */
	public static void onNotificationIntent(Intent intent) {
		int id = intent != null ? intent.getIntExtra("ru.talrovo.notify.id", -1) : -1;
		if (id <= 0) {
			return;
		}
		String route = null;
		if (intent != null) {
			route = intent.getStringExtra("ru.talrovo.notify.route");
		}
		if (intent != null) {
			// Both extras are removed so that handling the same intent again finds no id and does
			// not report the click twice.
			intent.removeExtra("ru.talrovo.notify.id");
		}
		if (intent != null) {
			intent.removeExtra("ru.talrovo.notify.route");
		}
		// route is null when the notification was posted with an empty route, because notify.show
		// adds that extra only for non-empty routes.
		Map<String, Object> click = MapsKt.mapOf(new Pair("id", Integer.valueOf(id)), new Pair("route", route));
		MethodChannel routeLogEntry = routeLog;
		if (clicksReady && routeLogEntry != null) {
			routeLogEntry.invokeMethod("notify.click", click, null);
			return;
		}
		// Keep the click until the Flutter side reports it is ready.
		pendingClick = click;
		pendingClickTime = SystemClock.elapsedRealtime();
	}

	/**
	 * Every failure is swallowed. If a step after the service channel throws, the promo channel is
	 * not created, and notify.show then reports channel_missing for it.
	 */
	public static void createChannels(Context context) {
		NotificationManager notificationManager;
		if (Build.VERSION.SDK_INT >= 26 && (notificationManager = (NotificationManager) context.getSystemService(NotificationManager.class)) != null) {
			try {
				NotificationChannels.ensureGroup();
				NotificationChannel serviceChannel = NotificationChannels.serviceChannel();
				NotificationChannels.applyLights(serviceChannel);
				NotificationChannels.applyVibration(serviceChannel);
				// Sound, lights and vibration are set before createNotificationChannel because the
				// app cannot change them on a channel that already exists.
				serviceChannel.setSound(RingtoneManager.getDefaultUri(2), new AudioAttributes.Builder().setContentType(4).setUsage(5).build());
				notificationManager.createNotificationChannel(serviceChannel);
				try {
					// A failure here is caught on its own so that the promo channel is still
					// created.
					NotificationChannels.registerLegacy(notificationManager);
				} catch (Throwable th) {
				}
				NotificationChannels.ensureGroup();
				NotificationChannel promoChannel = NotificationChannels.promoChannel();
				NotificationChannels.applyPromoSettings(promoChannel);
				notificationManager.createNotificationChannel(promoChannel);
			} catch (Throwable th2) {
			}
		}
	}

	/**
	 * Below API 33 there is no runtime permission to hold, so the answer is true; otherwise it
	 * reflects the current grant.
	 */
	public static boolean canPostNotifications(Context context) {
		return Build.VERSION.SDK_INT < 33 || context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == 0;
	}

	@Override
	public void onMethodCall(MethodCall call, MethodChannel.Result result) {
		String method = (String) call.method;
		Object click = null;
		if (method.equals("notify.clicksReady")) {
			clicksReady = true;
			Object stored = pendingClick;
			if (stored != null) {
				// The parked click is cleared whether or not it is returned. For example, a click
				// stored at 10,000 ms and read at 70,000 gives 60,000 and is returned; read at
				// 140,000 it gives 130,000 and null is returned.
				long elapsed = SystemClock.elapsedRealtime() - pendingClickTime;
				pendingClick = null;
				pendingClickTime = 0;
				// Clicks older than two minutes are dropped.
				if (0 <= elapsed && elapsed < 120001) {
					click = stored;
				}
			}
			result.success(click);
			return;
		}
		// Prefers the activity's application context and uses appContext only when there is no
		// activity or the activity has none.
		Context context = activity;
		if (context == null || (context = context.getApplicationContext()) == null) {
			context = appContext;
		}
		if (context == null) {
			result.error("no_context", "контекста приложения нет", null);
			return;
		}
		// Dispatches on the string hash first. Each case then checks the full name, and a mismatch
		// breaks out to notImplemented.
		switch (method.hashCode()) {
			case -1841543591: {
				if (!method.equals("notify.requestPermission")) {
					break;
				}
				MainActivity currentActivity = activity;
				if (currentActivity == null) {
					result.success(false);
					return;
				}
				Context activityContext = currentActivity.getApplicationContext();
				if (canPostNotifications(activityContext)) {
					result.success(true);
					return;
				}
				if (Build.VERSION.SDK_INT < 33) {
					result.success(false);
					return;
				}
				// Only one permission request may be pending; the older caller gets false.
				MethodChannel.Result previous = pendingResult;
				if (previous != null) {
					previous.success(false);
				}
				pendingResult = result;
				try {
					// The asked flag is saved before the request so notify.access can tell a first
					// request from a refusal. It stays set even if requesting throws.
					currentActivity.getSharedPreferences("talrovo.notifications", 0).edit().putBoolean("asked", true).commit();
					currentActivity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 37122);
					return;
				} catch (Throwable th) {
					pendingResult = null;
					result.success(false);
					return;
				}
			}
			case -1787911550: {
				if (!method.equals("notify.show")) {
					break;
				}
				String channelArg = (String) call.argument("channel");
				// Any channel other than promo, including a missing one, goes to service_v2.
				String channelId = (channelArg != null && channelArg.equals("promo")) ? "promo" : "service_v2";
				String title = (String) call.argument("title");
				if (title == null) {
					title = "";
				}
				String body = (String) call.argument("body");
				if (body == null) {
					body = "";
				}
				String route = (String) call.argument("route");
				if (route == null) {
					route = "";
				}
				String tag = (String) call.argument("tag");
				if (tag == null || tag.length() <= 0) {
					tag = null;
				}
				String publicTitle = (String) call.argument("publicTitle");
				if (publicTitle == null || publicTitle.length() <= 0) {
					publicTitle = null;
				}
				Object timeoutArg = call.argument("timeoutAfterMs");
				Number number = timeoutArg instanceof Number ? (Number) timeoutArg : null;
				// A missing or non-numeric timeout becomes 0, and only positive values set
				// timeoutAfter.
				long timeoutMs = number != null ? number.longValue() : 0;
				SharedPreferences sharedPreferences = context.getSharedPreferences("talrovo.notifications", 0);
				// The id comes from the stored counter, bounded by 1 and 1000000. The counter
				// advances even when nothing is posted, and the id is returned in every response.
				// At 1000000 the next stored value wraps to 1; at 41 it becomes 42.
				int id = RangesKt.coerceIn(sharedPreferences.getInt("nextId", 1), 1, 1000000);
				sharedPreferences.edit().putInt("nextId", id >= 1000000 ? 1 : id + 1).commit();
				String reason;
				// The checks run in order and the first failure becomes the reason: permission,
				// then app-wide enablement, then, on API 26+, whether the channel exists and is
				// not at importance 0.
				if (!canPostNotifications(context)) {
					reason = "permission_denied";
				} else if (!NotificationUtils.areEnabled(new NotifierCompat(context).manager)) {
					reason = "notifications_disabled";
				} else if (Build.VERSION.SDK_INT >= 26) {
					NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
					if (notificationManager != null) {
						NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
						if (notificationChannel != null) {
							reason = notificationChannel.getImportance() == 0 ? "channel_blocked" : null;
						} else {
							reason = "channel_missing";
						}
					} else {
						reason = "channel_missing";
					}
				} else {
					reason = null;
				}
				Map<String, Object> response;
				if (reason != null) {
					response = MapsKt.mapOf(new Pair("posted", false), new Pair("id", Integer.valueOf(id)), new Pair("reason", reason));
				} else {
					try {
						Intent intent = new Intent(context, MainActivity.class);
						intent.addFlags(805306368);
						intent.putExtra("ru.talrovo.notify.id", id);
						if (route.length() > 0) {
							intent.putExtra("ru.talrovo.notify.route", route);
						}
						int flags = Build.VERSION.SDK_INT >= 31 ? 201326592 : 134217728;
						NotificationBuilder builder = new NotificationBuilder(context, channelId);
						builder.contentTitle = NotificationBuilder.limitLength(title);
						builder.contentText = NotificationBuilder.limitLength(body);
						builder.priority = 1;
						Notification notification = builder.notification;
						notification.defaults = 3;
						builder.category = "msg";
						notification.icon = R.drawable.ic_stat_talrovo;
						builder.setFlag(16);
						// Using id as the request code keeps each notification's PendingIntent
						// distinct, so one notification's extras do not replace another's.
						builder.contentIntent = PendingIntent.getActivity(context, id, intent, flags);
						if (publicTitle != null) {
							// Shown on the lock screen instead of the full content.
							NotificationBuilder publicBuilder = new NotificationBuilder(context, channelId);
							publicBuilder.contentTitle = NotificationBuilder.limitLength(publicTitle);
							publicBuilder.notification.icon = R.drawable.ic_stat_talrovo;
							publicBuilder.category = "msg";
							builder.publicVersion = publicBuilder.build();
						}
						if (timeoutMs > 0) {
							builder.timeoutAfter = timeoutMs;
						}
						NotifierCompat notifier = new NotifierCompat(context);
						// Tagged notifications share id 1 under their tag, so a new one with the
						// same tag replaces the old one; untagged ones use the fresh id.
						if (tag != null) {
							notifier.notify(tag, 1, builder.build());
						} else {
							notifier.notify(null, id, builder.build());
						}
						response = MapsKt.mapOf(new Pair("posted", true), new Pair("id", Integer.valueOf(id)), new Pair("reason", null));
					} catch (Throwable th2) {
						// On failure the reason is the exception's simple class name, such as
						// SecurityException.
						response = MapsKt.mapOf(new Pair("posted", false), new Pair("id", Integer.valueOf(id)), new Pair("reason", th2.getClass().getSimpleName()));
					}
				}
				result.success(response);
				return;
			}
			case -716394583: {
				if (!method.equals("notify.access")) {
					break;
				}
				int sdk = Build.VERSION.SDK_INT;
				// Below API 26 there is no manager, so both blocked flags are false.
				NotificationManager notificationManager = sdk >= 26 ? (NotificationManager) context.getSystemService(NotificationManager.class) : null;
				Pair granted = new Pair("granted", Boolean.valueOf(canPostNotifications(context)));
				Pair enabled = new Pair("enabled", Boolean.valueOf(NotificationUtils.areEnabled(new NotifierCompat(context).manager)));
				NotificationChannel serviceChannel;
				boolean serviceBlocked = notificationManager != null
						&& (serviceChannel = notificationManager.getNotificationChannel("service_v2")) != null
						&& serviceChannel.getImportance() == 0;
				NotificationChannel promoChannel;
				boolean promoBlocked = notificationManager != null
						&& (promoChannel = notificationManager.getNotificationChannel("promo")) != null
						&& promoChannel.getImportance() == 0;
				// canAsk is true only with an activity on API 33+ and no grant yet, and then only
				// if a rationale would be shown or no request was ever made. A set asked flag with
				// no rationale gives false.
				boolean canAsk = true;
				MainActivity currentActivity = activity;
				if (currentActivity != null && sdk >= 33) {
					// Asking is pointless once granted, or once denied without a rationale being offered.
					if (canPostNotifications(currentActivity.getApplicationContext())
							|| !currentActivity.shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS")
							&& currentActivity.getSharedPreferences("talrovo.notifications", 0).getBoolean("asked", false)) {
						canAsk = false;
					}
				} else {
					canAsk = false;
				}
				result.success(MapsKt.mapOf(granted, enabled, new Pair("serviceBlocked", Boolean.valueOf(serviceBlocked)), new Pair("promoBlocked", Boolean.valueOf(promoBlocked)), new Pair("canAsk", Boolean.valueOf(canAsk))));
				return;
			}
			case -660657985: {
				if (!method.equals("notify.cancel")) {
					break;
				}
				// A missing or empty tag cancels nothing and answers 0.
				String tag = (String) call.argument("tag");
				if (tag == null) {
					tag = "";
				}
				int cancelled = 0;
				if (tag.length() != 0) {
					NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
					if (notificationManager != null) {
						fallback: {
							StatusBarNotification[] activeNotifications;
							int length;
							try {
								// Each active notification whose tag matches is cancelled and
								// counted, and the count is answered. If listing fails or a step
								// throws, control falls to the single cancel below, which answers
								// the count reached so far, or 0 when listing failed. For example,
								// three matches where the second throws answer 1.
								activeNotifications = notificationManager.getActiveNotifications();
								length = activeNotifications.length;
							} catch (Throwable th) {
								break fallback;
							}
							int index = 0;
							int matched = 0;
							while (true) {
								if (index >= length) {
									result.success(matched);
									return;
								}
								try {
									StatusBarNotification statusBarNotification = activeNotifications[index];
									if (Intrinsics.areEqual(statusBarNotification.getTag(), tag)) {
										notificationManager.cancel(statusBarNotification.getTag(), statusBarNotification.getId());
										matched++;
									}
									index++;
								} catch (Throwable th) {
									cancelled = matched;
									break;
								}
							}
						}
						// Tagged notifications are posted with id 1.
						try {
							notificationManager.cancel(tag, 1);
						} catch (Throwable th) {
						}
					}
				}
				result.success(cancelled);
				return;
			}
			default:
				break;
		}
		result.notImplemented();
	}
}
