/*
 * Runs mDNS discovery as a bound service: a caller binds, sets a listener and starts discovery.
 * One background thread then lists the hosts offering the service type each interval and reports
 * every one that has an address. A Wi-Fi multicast lock is held while the thread runs so multicast
 * replies reach the app. Stopping or unbinding interrupts the thread and releases the lock, and
 * the thread closes its JmDNS instance on the way out.
 */
package com.belmera.cloud.discovery;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;

import com.belmera.cloud.LimeLog;
import com.belmera.cloud.nvstream.mdns.MdnsComputer;
import com.belmera.cloud.nvstream.mdns.MdnsDiscoveryListener;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/** Finds host PCs on the local network by mDNS (their "_nvstream._tcp" service). */
public class DiscoveryService extends Service {
    private static final String SERVICE_TYPE = "_nvstream._tcp.local.";

    private final Object lock = new Object();
    /**
     * Written by the binder and by onUnbind and read on the discovery thread; readers copy it to a
     * local first, so a concurrent null cannot land between the check and the call.
     */
    private MdnsDiscoveryListener listener;
    private Thread discoveryThread;
    private WifiManager.MulticastLock multicastLock;

    private void report(ServiceInfo info) {
        // Only the first address of each family is passed on, and a service with neither is not
        // reported.
        Inet4Address v4 = info.getInet4Addresses().length > 0 ? info.getInet4Addresses()[0] : null;
        Inet6Address v6 = info.getInet6Addresses().length > 0 ? info.getInet6Addresses()[0] : null;
        MdnsDiscoveryListener current = listener;
        if (current != null && (v4 != null || v6 != null)) {
            current.notifyComputerAdded(new MdnsComputer(v4, v6, info.getPort()));
        }
    }

    public class DiscoveryBinder extends Binder {
        public void setListener(MdnsDiscoveryListener listener) {
            DiscoveryService.this.listener = listener;
        }

        /** Starts listening, asking the network again every intervalMs until stopped. */
        public void startDiscovery(int intervalMs) {
            synchronized (lock) {
                // A second start while a thread runs is ignored, so one run acquires the lock
                // once.
                if (discoveryThread != null) return;
                multicastLock.acquire();
                discoveryThread = new Thread(() -> discover(intervalMs), "mDNS discovery");
                discoveryThread.start();
            }
        }

        public void stopDiscovery() {
            synchronized (lock) {
                if (discoveryThread == null) return;
                // The thread sees the interrupt at its next sleep or loop check and leaves through
                // discover's finally block.
                discoveryThread.interrupt();
                discoveryThread = null;
                if (multicastLock.isHeld()) multicastLock.release();
            }
        }
    }

    /** The first IPv4 address of an interface that is up and does multicast (Wi-Fi or Ethernet). */
    private static InetAddress localAddress() throws java.net.SocketException {
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // Loopback, down and non-multicast interfaces cannot carry mDNS, so they are skipped.
            if (!nif.isUp() || nif.isLoopback() || !nif.supportsMulticast()) continue;
            for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                if (address instanceof Inet4Address) return address;
            }
        }
        // With no such interface JmDNS binds to loopback, where no host answers.
        return InetAddress.getLoopbackAddress();
    }

    private void discover(int intervalMs) {
        JmDNS dns = null;
        try {
            dns = JmDNS.create(localAddress());
            while (!Thread.currentThread().isInterrupted()) {
                // list waits up to intervalMs for answers and the thread then sleeps as long, so
                // with 5000 each round takes about ten seconds.
                for (ServiceInfo info : dns.list(SERVICE_TYPE, intervalMs)) report(info);
                Thread.sleep(intervalMs);
            }
        } catch (InterruptedException ignored) {
        } catch (Exception e) {
            LimeLog.severe("mDNS discovery failed: " + e);
            MdnsDiscoveryListener current = listener;
            if (current != null) current.notifyDiscoveryFailure(e);
        } finally {
            if (dns != null) {
                try {
                    dns.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    public void onCreate() {
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        multicastLock = wifi.createMulticastLock("Limelight mDNS");
        // Without reference counting, one release frees the lock however often acquire ran.
        multicastLock.setReferenceCounted(false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new DiscoveryBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The binder holds no state of its own, so a fresh one stops the same thread and lock as
        // the one handed out.
        new DiscoveryBinder().stopDiscovery();
        listener = null;
        // false means onRebind is not called for later binds.
        return false;
    }
}
