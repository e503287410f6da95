/*
 * Reacts to boot broadcasts. On either boot action it logs the stored autostart and consent flags,
 * and after a full BOOT_COMPLETED it runs autostartTunnel. autostartTunnel walks a chain of
 * preconditions to a Verdict state and reason, starts TalrovoVpnService with byUser false only
 * when the state is "started", and writes one summary line to the journal and to logcat. Anything
 * thrown inside onReceive is caught and logged as a warning carrying only the class name, so it
 * never leaves the receiver.
 */
package ru.talrovo.app.autostart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.util.Log;

import startup.StartupState;
import boot.StartOutcome;
import boot.Verdict;

import app.device.SystemProbe;
import app.device.TvAnswer;

import ru.talrovo.app.vpn.TalrovoVpnService;

import app.tunnel.JournalLog;
import app.tunnel.ServiceJournal;
import app.tunnel.TunnelUtil;

import common.ContextHelpers;
import kotlin.NoWhenBranchMatchedException;

/**
 * Реакция на перезагрузку: пишет строку в журнал, а после BOOT_COMPLETED
 * на Android TV пробует поднять туннель без участия пользователя.
 */
public final class BootReceiver extends BroadcastReceiver {

    public static final int DEFAULT_FLAG = 0;

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A null action or any other action returns before preferences are read.
        if (action == null) {
            return;
        }
        if (!action.equals(Intent.ACTION_BOOT_COMPLETED)
                && !action.equals(Intent.ACTION_LOCKED_BOOT_COMPLETED)) {
            return;
        }

        try {
            // LOCKED_BOOT_COMPLETED also gets this far, so both boot actions produce the log
            // entry.
            SharedPreferences prefs = context.getSharedPreferences("talrovo.autostart", Context.MODE_PRIVATE);
            boolean wasRequested = prefs.getBoolean("requested", false);

            // null — решение о согласии ещё не сохранялось
            Boolean consentGranted = null;
            // consentGranted stays null when the key is absent or the read fails, so the entry
            // shows consent=null. MainActivity removes this key after a fast refusal, which also
            // yields null.
            try {
                Context c = context.getApplicationContext();
                SharedPreferences p = c.getSharedPreferences("talrovo.tunnel", Context.MODE_PRIVATE);
                if (p.contains("consentGranted")) {
                    consentGranted = p.getBoolean("consentGranted", false);
                }
            } catch (Throwable throwable) {
                JournalLog.logThrowable("store consent read", throwable);
            }
            String entry = "boot: телефон перезагрузился, autostart="
                    + wasRequested + " consent=" + consentGranted;
            ServiceJournal.start(context.getApplicationContext());
            JournalLog.log(entry, "info");
            Log.i("TalrovoBoot", entry);

            // туннель поднимается только после полной загрузки
            if (!action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                // A locked boot stops here, after logging only.
                return;
            }

            autostartTunnel(context.getApplicationContext());
        } catch (Throwable throwable) {
            Log.w("TalrovoBoot", "boot: " + throwable.getClass().getSimpleName());
        }
    }

    /**
     * Пуск туннеля из ресивера перезагрузки: проверяет предпосылки, при
     * выданном согласии стартует TalrovoVpnService и пишет итог в журнал.
     */
    public final void autostartTunnel(Context context) {
        // A non-TV device goes straight to not_tv. The probe is always constructed, but it is only
        // queried on a TV.
        TvAnswer tvAnswer = ContextHelpers.detectTv(context);
        boolean isTv = tvAnswer.tv;
        SystemProbe probe = new SystemProbe(context, 6);
        Verdict verdict;
        if (!isTv) {
            verdict = new Verdict("not_tv");
        } else {
            StartupState prereq = (StartupState) probe.invoke();
            boolean enabled = prereq.enabled;
            boolean wasUp = prereq.wasUp;
            boolean hasConfig = prereq.hasConfig;
            Boolean alwaysOn = prereq.alwaysOn;
            Boolean consentGranted = prereq.consentGranted;
            // The first failing check decides the verdict, in the order off, was_down, no_config,
            // always_on, revoked. A null alwaysOn or consentGranted does not block the start, so
            // unknown consent still goes on to prepare().
            if (!enabled) {
                verdict = new Verdict("off");
            } else if (!wasUp) {
                verdict = new Verdict("was_down");
            } else if (!hasConfig) {
                verdict = new Verdict("failed", "no_config");
            } else if (Boolean.TRUE.equals(alwaysOn)) {
                verdict = new Verdict("always_on");
            } else if (Boolean.FALSE.equals(consentGranted)) {
                verdict = new Verdict("no_consent", "revoked");
            } else {
                StartOutcome outcome;
                // A null answer counts as a foreign VPN, so prepare() runs only when another VPN
                // is definitely absent.
                if (!Boolean.FALSE.equals(TunnelUtil.hasForeignVpnNetwork(context))) {
                    outcome = StartOutcome.FOREIGN_VPN;
                } else {
                    // VpnService.prepare returns an Intent when consent is missing. A receiver
                    // cannot show that dialog, so the Intent is not launched and the case becomes
                    // dialog_needed.
                    try {
                        // prepare() без UI: null — согласие уже есть
                        outcome = VpnService.prepare(context) == null
                            ? StartOutcome.GRANTED : StartOutcome.DIALOG_NEEDED;
                    } catch (Throwable throwable) {
                        JournalLog.logThrowable("boot: prepare() упал", throwable);
                        outcome = StartOutcome.ERROR;
                    }
                }
                switch (outcome) {
                    case GRANTED:
                        verdict = new Verdict("started");
                        break;
                    case DIALOG_NEEDED:
                        verdict = new Verdict("no_consent", "dialog_needed");
                        break;
                    case FOREIGN_VPN:
                        verdict = new Verdict("no_consent", "foreign_vpn");
                        break;
                    case ERROR:
                        verdict = new Verdict("failed", "prepare_failed");
                        break;
                    default:
                        throw new NoWhenBranchMatchedException();
                }
            }
        }
        String reason = verdict.reason;
        String state = verdict.state;

        String status;
        // Only "started" launches the service. If startService throws, status becomes failed
        // while state stays "started".
        if ("started".equals(state)) {
            Intent start = new Intent(context, TalrovoVpnService.class);
            start.setAction("ru.talrovo.app.vpn.START");
            start.putExtra("byUser", false);
            try {
                ContextHelpers.startService(context, start);
                status = state;
            } catch (Throwable t) {
                JournalLog.logThrowable(
                    "boot: туннель после загрузки не поднялся", t);
                status = "failed";
            }
        } else {
            status = state;
        }

        // The suffix is start_refused when the start threw, otherwise the reason in parentheses
        // when it is non-empty. For example, "boot_start=no_consent (revoked) form=…" or
        // "boot_start=failed (start_refused) form=…".
        String line = "boot_start=" + status
            + ("failed".equals(status) && "started".equals(state)
                ? " (start_refused)"
                : reason.length() > 0 ? " (" + reason + ")" : "")
            + " form=" + tvAnswer.from;
        // The level is warn for any failed status, including no_config and prepare_failed, and
        // info otherwise.
        JournalLog.log(line,
            "failed".equals(status)
                ? "warn" : "info");
        Log.i("TalrovoBoot", line);
    }
}
