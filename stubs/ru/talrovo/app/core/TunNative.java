/*
 * Stand-in for TunNative, the Java face of the native tun bridge libproxiom_tun.so (a
 * tun2socks-like bridge, hev-socks5-tunnel style). nativeStart takes the tun fd and the YAML
 * config, reads the tun on a thread and counts packets and bytes, and checks the socks5 greeting
 * and auth once, writing hev-style lines to the log file. There is no TCP/IP stack: nothing is
 * written back to the tun. nativeStats adds the core's relayed traffic to the tun counts.
 */
package ru.talrovo.app.core;

import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import libXray.LibXray;

public final class TunNative {
    public static final TunNative INSTANCE = new TunNative();

    /** [txPackets, txBytes, rxPackets, rxBytes] read from the tun since the start. */
    private final long[] tun = new long[4];
    private final long[] relayBase = new long[4];
    private ParcelFileDescriptor dup;
    private FileChannel channel;
    private Thread reader;
    private volatile int exitCode;

    private TunNative() {
    }

    public boolean isLoaded() {
        return true;
    }

    public synchronized int nativeStart(int tunFd, String yaml) {
        if (nativeIsRunning()) return -1;
        Map<String, String> conf = new HashMap<>();
        for (String line : yaml.split("\n")) {
            int colon = line.indexOf(':');
            if (colon <= 0) continue;
            String value = line.substring(colon + 1).trim();
            if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
                value = value.substring(1, value.length() - 1).replace("''", "'");
            }
            conf.put(line.substring(0, colon).trim(), value);
        }
        int port, mtu;
        try {
            port = Integer.parseInt(conf.get("port"));
            mtu = conf.containsKey("mtu") ? Integer.parseInt(conf.get("mtu")) : 8500;
        } catch (NumberFormatException e) {
            return -4;
        }
        if (tunFd < 0) return -2;
        try {
            FileInputStream in;
            try {
                dup = ParcelFileDescriptor.fromFd(tunFd);
                in = new FileInputStream(dup.getFileDescriptor());
            } catch (RuntimeException e) {
                // Off a device (no raw descriptor access) the same descriptor is opened through procfs.
                in = new FileInputStream("/proc/self/fd/" + tunFd);
            }
            channel = in.getChannel();
        } catch (IOException | RuntimeException e) {
            close();
            return -2;
        }
        synchronized (tun) {
            for (int i = 0; i < 4; i++) {
                tun[i] = 0;
                relayBase[i] = LibXray.relayed.get(i);
            }
        }
        exitCode = 0;
        FileChannel ch = channel;
        reader = new Thread(() -> read(ch, mtu), "tun-bridge");
        reader.setDaemon(true);
        try {
            reader.start();
        } catch (Throwable t) {
            reader = null;
            close();
            return -3;
        }
        checkSocks(conf.get("address"), port, conf.get("username"), conf.get("password"), conf.get("log-file"));
        return 0;
    }

    /** Reads the tun until it is closed; an end of data is waited out, as a tun never ends. */
    private void read(FileChannel ch, int mtu) {
        ByteBuffer buf = ByteBuffer.allocate(mtu);
        try {
            while (true) {
                buf.clear();
                int n = ch.read(buf);
                if (n < 0) {
                    Thread.sleep(200);
                } else if (n > 0) {
                    synchronized (tun) {
                        tun[0]++;
                        tun[1] += n;
                    }
                }
            }
        } catch (ClosedChannelException | InterruptedException e) {
            // Stopped.
        } catch (IOException e) {
            exitCode = -1;
        }
    }

    /** One socks5 greeting (and user/pass auth when both are set); a failure is logged as hev does. */
    private static void checkSocks(String address, int port, String user, String pass, String logFile) {
        boolean auth = user != null && pass != null;
        String stage = "session handshake";
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(address != null ? address : "127.0.0.1", port), 3000);
            s.setSoTimeout(3000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            out.write(new byte[]{5, 1, (byte) (auth ? 2 : 0)});
            if (in.read() != 5 || in.read() != (auth ? 2 : 0)) throw new IOException();
            if (auth) {
                stage = "client read auth";
                byte[] u = user.getBytes(StandardCharsets.UTF_8);
                byte[] p = pass.getBytes(StandardCharsets.UTF_8);
                out.write(1);
                out.write(u.length);
                out.write(u);
                out.write(p.length);
                out.write(p);
                if (in.read() != 1 || in.read() != 0) throw new IOException();
            }
        } catch (IOException e) {
            if (logFile == null) return;
            String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
            String line = "[" + stamp + "] [E] 0x" + Integer.toHexString(System.identityHashCode(e)) + " socks5 " + stage + "\n";
            try (FileOutputStream log = new FileOutputStream(logFile, true)) {
                log.write(line.getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // No log file to write to.
            }
        }
    }

    public synchronized int nativeStop() {
        Thread t = reader;
        reader = null;
        close();
        if (t != null) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return exitCode;
    }

    private void close() {
        try {
            if (channel != null) channel.close();
            if (dup != null) dup.close();
        } catch (IOException ignored) {
            // Already closed.
        }
        channel = null;
        dup = null;
    }

    public boolean nativeIsRunning() {
        Thread t = reader;
        return t != null && t.isAlive();
    }

    public long[] nativeStats() {
        long[] stats = new long[4];
        synchronized (tun) {
            for (int i = 0; i < 4; i++) stats[i] = tun[i] + LibXray.relayed.get(i) - relayBase[i];
        }
        return stats;
    }

    public String nativeVersion() {
        return "tun-standin 1.0";
    }

    public int nativeLastExitCode() {
        return exitCode;
    }
}
