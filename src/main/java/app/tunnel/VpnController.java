/*
 * Carries tunnel commands from Dart to the Android side and reports back. parseConfig turns the
 * start arguments into a TunnelConfig, and startTunnel stores it, or puts it in the intent, before
 * sending a START intent for TalrovoVpnService. stopTunnel sends a STOP intent, and both commands
 * reply with buildStatusMap. requestVpnConsent rules out policy and foreign-VPN blocks before it
 * shows the system VPN dialog, and the journal readers collect the service log, its previous file
 * and the core logs. The static eventSink is set in onListen() and cleared in onCancel(); onStateChanged sends
 * state and one-time revoked events to it, with revokeReported shared with startTunnel.
 */
package app.tunnel;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;

import app.consent.ConsentCallback;
import app.core.AppPaths;
import app.core.CoreService;
import app.core.XrayBridge;
import app.device.DeviceInfoSupplier;
import app.device.SystemProbe;
import ru.talrovo.app.MainActivity;
import ru.talrovo.app.core.TunNative;
import ru.talrovo.app.vpn.TalrovoVpnService;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import common.ContextHelpers;
import app.events.EventQueue;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.EventChannel;

/**
 * Мост команд туннеля для Dart: старт/стоп, согласие на VPN, статус, журнал и события состояния.
 */
public final class VpnController implements EventChannel.StreamHandler {

  public static MethodChannel methods;
  public static EventChannel holder;
  /**
   * Set in a() and cleared in b(); onStateChanged builds nothing while it is null.
   */
  public static EventChannel.EventSink eventSink;
  /**
   * requestVpnConsent needs it to launch the system dialog; when it is null, the request is
   * answered with vpn_no_activity.
   */
  public static MainActivity activity;
  /**
   * When null, status maps carry an empty facts map instead of a TunnelUtil snapshot.
   */
  public static Context appContext;
  public static volatile StatusReport lastCaps;
  public static volatile Thread capsThread;
  /** Один `revoked` на отказ; сбрасывается при новом коннекте. */
  public static boolean revokeReported;
  public static final VpnController INSTANCE = new VpnController();

  /**
   * Main-looper handler on which startTunnel schedules the 15-second start timeout.
   */
  public static final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Marks the pending start timeout, so a new start can remove the old one with
   * removeCallbacksAndMessages before posting its own.
   */
  public static final Object timeoutToken = new Object();

  /**
   * Хвост журнала сервиса (при недоступном файле — кольцо в памяти) плюс хвосты логов ядра.
   */
  public static String readJournalText() {
    // Result order is up to 200 service-journal lines first, then up to 120 core-log lines.
    List<String> lines = new ArrayList<>();
    Context context = ServiceJournal.appContext;
    List<String> tail = null;
    if (context != null) {
      ArrayList<String> read = new ArrayList<>();
      boolean readOk;
      try {
        // Flushing under the journal lock makes buffered writes readable first; service.log.1 is
        // read before service.log, so the previous file comes ahead of the current one.
        synchronized (ServiceJournal.lock) {
          BufferedWriter writer = ServiceJournal.journalWriter;
          if (writer != null) {
            writer.flush();
          }
          ServiceJournal.readTail(new File(ServiceJournal.getLogDir(context), "service.log.1"), read);
          ServiceJournal.readTail(new File(ServiceJournal.getLogDir(context), "service.log"), read);
        }
        readOk = true;
      } catch (Throwable t) {
        Log.w("TunnelVpn", "journal: хвост не прочитался: ".concat(t.getClass().getSimpleName()));
        readOk = false;
      }
      // Any failure or an empty read leaves tail null and falls through to the in-memory ring; for
      // example, 350 lines read keep indices 150 to 349.
      if (readOk && !read.isEmpty()) {
        tail = read.size() <= 200 ? read : read.subList(read.size() - 200, read.size());
      }
    }
    if (tail == null) {
      // Файла нет или он не читается — берём последние строки кольца в памяти.
      collections.IndexedDeque ring = JournalLog.recentLines;
      synchronized (ring) {
        List<String> all = CollectionsKt.toList(ring);
        tail = all.size() <= 200 ? all : new ArrayList<>(all.subList(all.size() - 200, all.size()));
      }
    }
    lines.addAll(tail);
    // Журнал ядра — пусто, когда туннеля нет.
    TalrovoVpnService svc = TalrovoVpnService.instance;
    ConnectionSupervisor runtime = svc != null ? svc.commandQueue : null;
    CoreService core = runtime != null ? runtime.engine : null;
    if (core != null) {
      Context coreContext = core.context;
      ArrayList<String> coreLines = new ArrayList<>();
      List<String> coreTail = coreLines;
      // The xray, hev and note files are appended in that order, each with its tag, and only the
      // last 120 combined lines are kept, so later hev and note lines can push out xray lines.
      AppPaths.appendTagged(AppPaths.xrayLog(coreContext), "xray", coreLines);
      AppPaths.appendTagged(AppPaths.hevLog(coreContext), "hev", coreLines);
      AppPaths.appendTagged(new File(AppPaths.notesDir(coreContext), "talrovo-notes.log"), "note", coreLines);
      if (coreLines.size() > 120) {
        coreTail = coreLines.subList(coreLines.size() - 120, coreLines.size());
      }
      lines.addAll(coreTail);
    }
    // Returns null rather than an empty string when neither source produced any line.
    if (lines.isEmpty()) return null;
    return TextUtils.join("\n", lines);
  }

  /**
   * Досылка журнала сервиса со времени последней отметки: строки, число отброшенных,
   * признак разрыва (ротация/сброс часов) и признак сбоя чтения.
   */
  public static Map<String, Object> readJournalSummary() {
    // With no journal context, the page is empty and marked neither rotated nor failed.
    Context context = ServiceJournal.appContext;
    JournalPage page;
    if (context == null) {
      page = new JournalPage(Collections.<String>emptyList(), 0, false, false);
    } else {
      // The stored mark is the time up to which lines were already shipped; zero means nothing has
      // been shipped yet.
      long shippedAtMs = ServiceJournal.getShippedAtMs(context);
      boolean rotated;
      // Отметка больше чем на 10 минут впереди — часы переводились, отметку сбрасываем.
      if (shippedAtMs > System.currentTimeMillis() + 600000L) {
        Log.w("TunnelVpn", "journal: отметка досылки в будущем — часы шагали, сбрасываем");
        ServiceJournal.shippedAtMs = 0L;
        try {
          context.getApplicationContext().getSharedPreferences("talrovo.tunnel", 0).edit()
              .remove("journalShippedAtMs").apply();
        } catch (Throwable ignored) {
        }
        shippedAtMs = 0L;
        rotated = true;
      } else {
        rotated = false;
      }
      String since;
      // The mark is formatted under the same lock that guards the shared stampFormat used by the
      // journal.
      if (shippedAtMs > 0L) {
        synchronized (ServiceJournal.lock) {
          since = ServiceJournal.timestampFormat.format(new Date(shippedAtMs));
        }
      } else {
        since = "";
      }
      // The same cursor goes to both readSince calls; b() resets it to -1.
      long cursor = ServiceJournal.lastCheckedMs;
      List<String> newLines = new ArrayList<>();
      boolean failed = false;
      try {
        synchronized (ServiceJournal.lock) {
          BufferedWriter writer = ServiceJournal.journalWriter;
          if (writer != null) {
            writer.flush();
          }
          ArrayList<String> current = new ArrayList<>();
          // The current file is read first; if the mark is not found in it, two cases follow.
          FlagPair currentResult = ServiceJournal.readSince(
              new File(ServiceJournal.getLogDir(context), "service.log"), since, cursor, current);
          if (!currentResult.first) {
            // The current file starts after the mark, so the missing lines are looked for in
            // service.log.1 and placed before the current ones; rotated turns true only if a mark
            // existed and was not found there either.
            if (currentResult.second) {
              // Отметка старше начала текущего файла — дочитываем из предыдущего поколения.
              ArrayList<String> previous = new ArrayList<>();
              FlagPair previousResult = ServiceJournal.readSince(
                  new File(ServiceJournal.getLogDir(context), "service.log.1"), since, cursor, previous);
              newLines.addAll(previous);
              rotated = rotated || shippedAtMs > 0L && !previousResult.first;
            } else {
              // The mark was neither found nor older than the file start, so a nonzero mark means
              // the sequence broke and rotated is set.
              rotated = rotated || shippedAtMs > 0L;
            }
          }
          newLines.addAll(current);
        }
      } catch (Throwable t) {
        Log.w("TunnelVpn", "journal: досылка не прочиталась: ".concat(t.getClass().getSimpleName()));
        failed = true;
      }
      // Any read failure ships no lines with failed set to true; lines read before the failure are
      // discarded.
      if (failed) {
        page = new JournalPage(Collections.<String>emptyList(), 0, false, true);
      } else if (newLines.size() <= 300) {
        page = new JournalPage(newLines, 0, rotated, false);
      } else {
        // Из отрезанной части сохраняем первую ошибку и переключения нод (не больше 75),
        // остальное место — свежему хвосту; всего 300 строк.
        int firstError = -1;
        // Finds the first line longer than 35 characters with "error " at offset 30; it becomes a
        // pin candidate.
        for (int index = 0; index < newLines.size(); index++) {
          String line = newLines.get(index);
          if (line.length() > 35 && line.startsWith("error ", 30)) {
            firstError = index;
            break;
          }
        }
        List<Integer> pinned = Collections.emptyList();
        // Each pinned line takes a slot from the tail, which moves cut right and can admit more
        // candidates, so the loop repeats until the count stops changing. Example: with 500 lines
        // the first cut is 200; if 3 candidates lie below it, the next cut is 203, and if none
        // sits in 200..202 the loop ends with 3.
        while (true) {
          int cut = newLines.size() - (300 - pinned.size());
          List<Integer> candidates = new ArrayList<>();
          for (int index = 0; index < newLines.size(); index++) {
            if (index < cut && (index == firstError || StringsKt.contains(newLines.get(index), "node_switch ", false))) {
              candidates.add(index);
            }
          }
          // Pins are capped at the first 75 candidates, so at least 225 slots always stay for the
          // fresh tail.
          List<Integer> next = candidates.size() > 75 ? new ArrayList<>(candidates.subList(0, 75)) : candidates;
          if (next.size() == pinned.size()) {
            break;
          }
          pinned = next;
        }
        // The cut is recomputed from the settled pin count; pins all lie below it, so pins plus
        // tail make exactly 300 lines with no duplicates, and pins keep their original order.
        int cut = newLines.size() - (300 - pinned.size());
        List<String> kept = new ArrayList<>(300);
        for (int index : pinned) {
          kept.add(newLines.get(index));
        }
        kept.addAll(newLines.subList(cut, newLines.size()));
        // dropped is the number of lines not shipped; for example, 500 new lines give 200.
        page = new JournalPage(kept, newLines.size() - 300, rotated, false);
      }
    }
    Map<String, Object> summary = new LinkedHashMap<>();
    summary.put("lines", page.lines);
    summary.put("dropped", page.dropped);
    summary.put("rotated", page.rotated);
    summary.put("failed", page.failed);
    return summary;
  }

  /**
   * Возможности туннеля: служба в манифесте, ответ ядра, мост TUN и объявленный движок.
   */
  public static StatusReport probeCapabilities(Context context) {
    // service is 1 only when the package manager resolves an intent for TalrovoVpnService; any
    // exception counts as absent.
    int service;
    try {
      Intent probe = new Intent(context, TalrovoVpnService.class);
      service = context.getPackageManager().resolveService(probe, 0) != null ? 1 : 0;
    } catch (Throwable t) {
      JournalLog.logThrowable("caps: службу не разрешить", t);
      service = 0;
    }
    String xrayVersion = XrayBridge.getVersion();
    TunNative tunNative = TunNative.INSTANCE;
    int tun = tunNative.isLoaded() ? 1 : 0;
    int engineDeclared = TunnelUtil.loadEngineFactory() != null ? 1 : 0;
    List<String> missing = new ArrayList<>();
    if (service == 0) {
      missing.add("службы нет в манифесте");
    }
    if (xrayVersion == null) {
      missing.add("ядро не отвечает");
    }
    if (tun == 0) {
      missing.add("мост TUN не загрузился");
    }
    if (engineDeclared == 0) {
      missing.add("движок не объявлен");
    }
    // core needs both a version from XrayBridge and an engine factory; the tun result does not
    // feed into it.
    int core = xrayVersion != null && engineDeclared != 0 ? 1 : 0;
    String xrayLabel = xrayVersion == null ? "" : xrayVersion;
    // The report's version field stays empty when the core gave none; only the log line below
    // shows "?".
    StatusReport caps = new StatusReport(
        service != 0, core != 0, tun != 0, xrayLabel, TextUtils.join(", ", missing));
    if (xrayLabel.length() == 0) {
      xrayLabel = "?";
    }
    String tunVersion = null;
    // The TUN version is read only for the log line; a failure there is logged and does not change
    // the report.
    if (tunNative.isLoaded()) {
      try {
        tunVersion = tunNative.nativeVersion();
      } catch (Throwable t) {
        JournalLog.logThrowable("tun bridge: версия не читается", t);
      }
    }
    String tunLabel = tunVersion != null ? tunVersion : "?";
    JournalLog.log("caps: service=" + service + " core=" + core + " tun=" + tun
        + " xray=" + xrayLabel + " hev=" + tunLabel, "info");
    return caps;
  }

  /**
   * Accepts Integer or Long, since Dart integers may arrive as either, and narrows Long by
   * truncation, so 4294968796 becomes 1500; null, Double and any other type give def.
   */
  public static int toIntOr(int def, Object v) {
    if (v instanceof Integer) return (Integer) v;
    return v instanceof Long ? (int) (long) (Long) v : def;
  }

  /** Калбэк состояния туннеля: шлёт Dart событие `state` (и однократно `revoked`). */
  public static void onStateChanged(TunnelStatus status, TunnelStats statsOverride) {
    EventChannel.EventSink sink = eventSink;
    // Without a listener no payload is built and no stats are read.
    if (sink == null) return;
    // Отзыв VPN извне шлём Dart один раз за отказ; новый коннект сбрасывает флаг.
    if (status.stage == ConnState.ERROR && Objects.equals(status.code, "vpn_revoked")) {
      if (!revokeReported) {
        revokeReported = true;
        Map<String, Object> revoked = new LinkedHashMap<>();
        revoked.put("event", "revoked");
        revoked.put("by", "");
        sink.success(revoked);
      }
    } else if (status.stage == ConnState.CONNECTING) {
      revokeReported = false;
    }
    TalrovoVpnService svc = TalrovoVpnService.instance;
    ConnectionSupervisor runtime = svc != null ? svc.commandQueue : null;
    CoreService core = runtime != null ? runtime.engine : null;
    // Explicit stats take priority; otherwise live core stats are used, and with no core, rx and
    // tx go out as null.
    TunnelStats stats = statsOverride;
    if (stats == null) {
      stats = core != null ? core.currentSession() : null;
    }
    Long uptimeMs = null;
    if (status.stage == ConnState.CONNECTED) {
      // Uptime is counted from TunnelStateHolder.lastChangeMs on the elapsed-realtime clock and
      // clamped to 0 if that mark is later; stages other than CONNECTED send null.
      long d = SystemClock.elapsedRealtime() - TunnelStateHolder.lastChangeMs;
      uptimeMs = d < 0 ? 0L : d;
    }
    Long rx = stats != null ? Long.valueOf(stats.rxBytes) : null;
    Long tx = stats != null ? Long.valueOf(stats.txBytes) : null;
    Integer httpPort = core != null ? Integer.valueOf(core.httpPort) : null;
    Map facts = Collections.emptyMap();
    // A failed facts snapshot is logged and the empty map is kept, so the event is still sent.
    if (appContext != null) {
      try {
        facts = TunnelUtil.buildFactsMap(appContext);
      } catch (Throwable t) {
        JournalLog.logThrowable("facts: снимок наблюдений", t);
      }
    }
    // Copied into a HashMap so the event key can be added whatever map buildStatusFields returns;
    // without a core, the SOCKS credentials go out as empty strings.
    HashMap<String, Object> payload = new HashMap<>(TunnelUtil.buildStatusFields(
        status,
        uptimeMs,
        rx,
        tx,
        httpPort,
        facts,
        core != null ? core.socksUser : "",
        core != null ? core.socksPass : ""
    ));
    payload.put("event", "state");
    sink.success(payload);
  }

  /** Разбор команды start: список нод (или одиночный конфиг) и параметры TUN. */
  public static TunnelConfig parseConfig(MethodCall call) {
    // Returns null when no usable node exists, which startTunnel turns into a no_config error
    // state.
    String configLink = (String) call.argument("config");
    Map tun = (Map) call.argument("tun");
    if (tun == null) {
      tun = Collections.emptyMap();
    }
    Object rawNodes = tun.get("nodes");
    String defaultNodeTag = stringOr(tun.get("nodeTag"), "n1");
    List<TunnelNode> nodes = new ArrayList<>();
    // Entries that are not maps or have no non-empty config are skipped; a missing tag, variant,
    // lap or net becomes an empty string.
    if (rawNodes instanceof List) {
      for (Object item : (List<?>) rawNodes) {
        if (!(item instanceof Map)) continue;
        Map<?, ?> n = (Map<?, ?>) item;
        String nodeConfig = stringOr(n.get("config"), "");
        // Нода без конфига смысла не имеет — пропускаем.
        if (nodeConfig.isEmpty()) continue;
        nodes.add(new TunnelNode(
            stringOr(n.get("tag"), ""),
            stringOr(n.get("variant"), ""),
            stringOr(n.get("lap"), ""),
            stringOr(n.get("net"), ""),
            nodeConfig
        ));
      }
    }
    // Одиночный конфиг + nodeTag → список из одной ноды.
    if (nodes.isEmpty() && configLink != null && !configLink.isEmpty()) {
      // The top-level config link is used only when the list gives no node; it is tagged with
      // nodeTag, or n1 when that is missing or empty.
      nodes.add(new TunnelNode(defaultNodeTag, "", "", "", configLink));
    }
    if (nodes.isEmpty()) {
      return null;
    }
    TunnelConfig defaults = new TunnelConfig();
    // Numbers fall back through toIntOr, so an mtu sent as a Double such as 1400.0 is ignored and
    // 1500 is used.
    int mtu = toIntOr(1500, tun.get("mtu"));
    String ipv4Address = stringOr(tun.get("ipv4"), "172.19.0.1");
    int ipv4Prefix = toIntOr(30, tun.get("ipv4Prefix"));
    Object ipv6EnabledRaw = tun.get("ipv6Enabled");
    // Only a real Boolean true turns on IPv6 or core debug logging; a string such as "true" leaves
    // them off.
    boolean ipv6Enabled = ipv6EnabledRaw instanceof Boolean && (Boolean) ipv6EnabledRaw;
    String ipv6Address = stringOr(tun.get("ipv6"), "fdfe:dcba:9876::1");
    int ipv6Prefix = toIntOr(126, tun.get("ipv6Prefix"));
    String dnsIpv4 = stringOr(tun.get("dns"), "172.19.0.2");
    // Without a sessionName argument, the default comes from a TunnelConfig made with its
    // no-argument constructor.
    String sessionName = stringOr(tun.get("sessionName"), defaults.sessionName);
    Object coreDebugLogRaw = tun.get("coreDebugLog");
    boolean coreDebugLog = coreDebugLogRaw instanceof Boolean && (Boolean) coreDebugLogRaw;
    List<String> allowedApps = stringListOrEmpty(tun.get("allowedApps"));
    List<String> disallowedApps = stringListOrEmpty(tun.get("disallowedApps"));
    // Тексты уведомлений от Dart; берём только непустые строковые значения.
    Map uiTexts = Collections.emptyMap();
    Object rawTexts = tun.get("texts");
    if (rawTexts instanceof Map) {
      Map<Object, Object> parsedUiTexts = new HashMap<>();
      uiTexts = parsedUiTexts;
      for (Map.Entry<?, ?> e : ((Map<?, ?>) rawTexts).entrySet()) {
        Object key = e.getKey();
        Object value = e.getValue();
        if (key instanceof String && value instanceof String && !((String) value).isEmpty()) {
          parsedUiTexts.put(key, value);
        }
      }
    }
    String switchLapId = stringOr(tun.get("switch"), "");
    String languageCode = stringOr(tun.get("loc"), "");
    return new TunnelConfig(nodes, mtu, ipv4Address, ipv4Prefix, ipv6Enabled, ipv6Address, ipv6Prefix,
        dnsIpv4, sessionName, coreDebugLog, allowedApps, disallowedApps, uiTexts, switchLapId, languageCode);
  }

  /** Запрос согласия на VPN: отсев запретов, затем системный диалог. */
  public static void requestVpnConsent(MethodChannel.Result result) {
    MainActivity owner = activity;
    // Without an activity there is nothing to launch the system dialog from, so the request is
    // answered with an error at once.
    if (owner == null) {
      result.error(
          "vpn_no_activity",
          "экрана нет — диалог показать некому",
          null
      );
      return;
    }
    ConsentCallback consentCallback = new ConsentCallback(2, result);
    Long noCode = -1L;
    Context context = owner.getApplicationContext();
    Boolean restricted;
    // If UserManager is missing or the lookup throws, restricted stays null, which counts as not
    // restricted, so the dialog path continues.
    try {
      UserManager userManager = context.getSystemService(UserManager.class);
      if (userManager != null) {
        restricted = userManager.hasUserRestriction("no_config_vpn");
      } else {
        restricted = null;
      }
    } catch (Throwable t) {
      restricted = null;
    }
    // Checks run in order, first the admin restriction and then a foreign always-on VPN with
    // lockdown; either one completes without showing the dialog.
    if (Objects.equals(restricted, Boolean.TRUE)) {
      JournalLog.log("consent: VPN запрещён политикой администратора", "info");
      consentCallback.complete("restricted", noCode);
    } else if (Objects.equals(TunnelUtil.isAlwaysOnLockdown(context), Boolean.TRUE)) {
      JournalLog.log("consent: чужой постоянный VPN с блокировкой, диалог не поможет", "info");
      consentCallback.complete("always_on_foreign", noCode);
    } else {
      JournalLog.log(
          "consent: спрашиваем разрешение, чужой VPN активен=" + TunnelUtil.hasForeignVpnNetwork(context),
          "info"
      );
      Intent i;
      try {
        // VpnService.prepare returns null when consent is already held, and otherwise the intent
        // that opens the system dialog.
        i = VpnService.prepare(context);
      } catch (Throwable t) {
        JournalLog.logThrowable("consent prepare failed", t);
        consentCallback.complete("unavailable", noCode);
        return;
      }
      if (i == null) {
        // Согласие уже выдано — запоминаем на диске.
        try {
          // commit writes synchronously; a failed write is only logged, and the result is still
          // reported as granted.
          context.getApplicationContext().getSharedPreferences("talrovo.tunnel", 0)
              .edit().putBoolean("consentGranted", true)
              .putLong("consentAtMs", System.currentTimeMillis()).commit();
        } catch (Throwable storeError) {
          JournalLog.logThrowable("store consent write", storeError);
        }
        consentCallback.complete("granted", noCode);
      } else {
        // Прежний незавершённый запрос закрываем, ответ ждёт новый.
        ConsentCallback previous = TunnelUtil.pendingConsent;
        // Only one consent request is pending at a time: an earlier one is completed as aborted
        // before this one takes its place.
        if (previous != null) {
          previous.complete("aborted", noCode);
        }
        TunnelUtil.pendingConsent = consentCallback;
        // pendingSinceMs records on the elapsed-realtime clock when the dialog was launched.
        TunnelUtil.pendingSinceMs = SystemClock.elapsedRealtime();
        try {
          // In this branch the outcome comes later through pendingConsent; the dialog is launched
          // with request code 37121.
          owner.startActivityForResult(i, 37121);
        } catch (Throwable t) {
          JournalLog.logThrowable("consent dialog failed", t);
          // The pending slot is cleared before completing, so pendingConsent never keeps a request
          // that has already been answered.
          TunnelUtil.pendingConsent = null;
          TunnelUtil.pendingSinceMs = 0L;
          consentCallback.complete("unavailable", noCode);
        }
      }
    }
  }

  /** Поделиться ссылками: обработка уходит в фоновый поток. */
  public static void shareLinks(MethodCall call, MethodChannel.Result result) {
    List<?> rawLinks = (List<?>) call.argument("links");
    if (rawLinks == null) {
      rawLinks = Collections.emptyList();
    }
    ArrayList<String> links = new ArrayList<>(rawLinks.size());
    // Non-string entries become empty strings rather than being dropped, so the list keeps the
    // input's length and order.
    for (Object o : rawLinks) {
      links.add(o instanceof String ? (String) o : "");
    }
    // An empty list is answered at once without starting a thread.
    if (links.isEmpty()) {
      result.success(Collections.emptyList());
      return;
    }
    Thread worker = new Thread(new LinkConverter(links, result), "link-share");
    // As a daemon, the worker does not keep the JVM alive on shutdown.
    worker.setDaemon(true);
    worker.start();
  }

  /**
   * Builds the same snapshot as onStateChanged but without an event key and always from live core
   * stats; start and stop reply with it.
   */
  public static HashMap<String, Object> buildStatusMap() {
    TunnelStatus status = TunnelStateHolder.state;
    TalrovoVpnService svc = TalrovoVpnService.instance;
    ConnectionSupervisor runtime = svc != null ? svc.commandQueue : null;
    CoreService core = runtime != null ? runtime.engine : null;
    TunnelStats stats = core != null ? core.currentSession() : null;
    Integer httpPort = core != null ? Integer.valueOf(core.httpPort) : null;
    Long uptimeMs = null;
    if (status.stage == ConnState.CONNECTED) {
      long d = SystemClock.elapsedRealtime() - TunnelStateHolder.lastChangeMs;
      uptimeMs = d < 0 ? 0L : d;
    }
    Long rx = stats != null ? Long.valueOf(stats.rxBytes) : null;
    Long tx = stats != null ? Long.valueOf(stats.txBytes) : null;
    Map facts = Collections.emptyMap();
    if (appContext != null) {
      try {
        facts = TunnelUtil.buildFactsMap(appContext);
      } catch (Throwable t) {
        JournalLog.logThrowable("facts: снимок наблюдений", t);
      }
    }
    return TunnelUtil.buildStatusFields(
        status,
        uptimeMs,
        rx,
        tx,
        httpPort,
        facts,
        core != null ? core.socksUser : "",
        core != null ? core.socksPass : ""
    );
  }

  public static void startTunnel(Context context, MethodCall call, MethodChannel.Result result) throws JSONException {
    TunnelConfig config = parseConfig(call);
    // A null config and a config without nodes both lead to the no_config branch below.
    if (config != null && !config.nodes.isEmpty()) {
      // Cleared so that a revoke during this attempt is reported.
      revokeReported = false;
      // Сразу отдаём «коннект начат».
      TunnelStateHolder.setState(new TunnelStatus(ConnState.CONNECTING, "queued", "Команда принята", 16370), null);
      boolean persisted = false;
      // persisted stays false if commit returns false or throws; either way the config then
      // travels in the intent extra.
      try {
        persisted = context.getApplicationContext().getSharedPreferences("talrovo.tunnel", 0)
            .edit()
            .putString("config", config.toJson().toString())
            .commit();
      } catch (Throwable storeError) {
        JournalLog.logThrowable("store config write", storeError);
      }
      Intent i = new Intent(context, TalrovoVpnService.class);
      i.setAction("ru.talrovo.app.vpn.START");
      if (!persisted) {
        // Диск не принял конфиг — несём его в самой команде.
        JournalLog.log("service: конфиг не лёг на диск — отдаём его командой", "warn");
        i.putExtra("config", config.toJson().toString());
      }
      i.putExtra("byUser", true);
      ContextHelpers.startService(context, i);
      // Будильник по старту: срабатывает через 15 секунд, если его не снимут раньше.
      Context applicationContext = context.getApplicationContext();
      Handler handler = mainHandler;
      Object token = timeoutToken;
      // Any timeout from an earlier start is removed first, so only the newest start's deadline
      // stays; postAtTime counts on the uptimeMillis clock, so the deadline falls 15 seconds after
      // posting.
      handler.removeCallbacksAndMessages(token);
      SystemProbe timeout = new SystemProbe(applicationContext, 5);
      handler.postAtTime(new DeferredTask(timeout, 1), token, SystemClock.uptimeMillis() + 15000L);
      result.success(buildStatusMap());
      return;
    }
    JournalLog.log("no_config: в команде start нет ни одной ноды", "info");
    TunnelStateHolder.setState(new TunnelStatus(ConnState.ERROR, "no_config",
        "Настройки подключения не найдены", 16370), null);
    result.success(buildStatusMap());
  }

  public static void stopTunnel(Context context, MethodChannel.Result result) {
    Intent i = new Intent(context, TalrovoVpnService.class);
    i.setAction("ru.talrovo.app.vpn.STOP");
    i.putExtra("reason", "user");
    // desired is set to false before the STOP intent goes out; a write failure is only logged and
    // does not stop the command.
    try {
      context.getApplicationContext().getSharedPreferences("talrovo.tunnel", 0).edit()
          .putBoolean("desired", false).commit();
    } catch (Throwable storeError) {
      JournalLog.logThrowable("store desired write", storeError);
    }
    // A failure to send is also only logged; the reply is the current status either way.
    try {
      ContextHelpers.startService(context, i);
    } catch (Throwable t) {
      JournalLog.logThrowable("stop command failed", t);
    }
    result.success(buildStatusMap());
  }

  /** Непустые строки из списка Dart; не список → пустой список. */
  public static List<String> stringListOrEmpty(Object value) {
    if (!(value instanceof List)) return Collections.emptyList();
    List<String> out = new ArrayList<>();
    for (Object o : (List<?>) value) {
      if (o instanceof String && !((String) o).isEmpty()) out.add((String) o);
    }
    return out;
  }

  /**
   * Empty strings count as missing, so an empty nodeTag still gives n1 in parseConfig.
   */
  public static String stringOr(Object v, String def) {
    return (v instanceof String && !((String) v).isEmpty()) ? (String) v : def;
  }

  @Override
  public final void onListen(EventChannel.EventSink sink) {
    // eventSink is set before the controller registers with TunnelStateHolder.bus, so
    // onStateChanged finds a sink as soon as registration takes effect.
    eventSink = sink;
    DeviceInfoSupplier callback = new DeviceInfoSupplier(8);
    EventQueue listeners = TunnelStateHolder.bus;
    DeviceInfoSupplier fallback = new DeviceInfoSupplier(6);
    listeners.dispatcher.invoke(new AddListenerTask(listeners, this, callback, fallback));
  }

  @Override
  public final void onCancel() {
    // Unregistering also clears eventSink and resets lastCheckedMs to -1, the value that
    // readJournalSummary next passes to readSince.
    EventQueue listeners = TunnelStateHolder.bus;
    listeners.dispatcher.invoke(new ServiceTask(0, listeners, this));
    eventSink = null;
    ServiceJournal.lastCheckedMs = -1L;
  }
}
