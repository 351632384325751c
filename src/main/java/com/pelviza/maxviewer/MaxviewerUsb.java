/*
 * Bridges USB devices plugged into the Android device to a remote session. Devices that pass a
 * class filter are opened, and their file descriptors go to the native RedirectStart together with
 * the host, port, optional forward VM address and VM uuid. Boot keyboards can instead be read in
 * Java and turned into key events on the communicator. start registers the attach/detach and
 * permission receivers, then either launches a redirect thread for each device that already has
 * permission or queues the rest and asks for permission one device per answer. pause and resume
 * move active devices into pause lists and back, and stop ends native redirection and clears every
 * list, while a storage receiver maps mounted media paths through the native diskmap calls once
 * runtime storage permission is held.
 */
package com.pelviza.maxviewer;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Built with a communicator whose context must be an Activity, since the constructor casts it. The
 * inner threads and receivers all work on this object's fields, and the public lifecycle methods
 * are synchronized on this object.
 */
public class MaxviewerUsb {
    private String TAG = "MaxviewerUsb";

    /**
     * Set by start. When false, usbFilter rejects HID interfaces with protocol 2, and pause and
     * resume return at once without touching any device.
     */
    private boolean mouseRedirect = true;

    MaxviewerCommunicator communicator;
    Activity activity;

    // connection host and port
    private String host;
    private String port;

    /**
     * Forward address from the communicator, or null when it has none; it is passed as is to
     * RedirectStart and to the diskmap calls.
     */
    private String vmIP;

    // uuid of vm
    private String vmUuid;

    private UsbManager usbManager;
    /**
     * Action of the private permission broadcast; the same string is set on the PendingIntent and
     * is the only action UsbPermissionReceiver accepts.
     */
    private static final String ACTION_USB_PERMISSION = "com.pelviza.maxviewer.USB_PERMISSION";
    private PendingIntent pendingIntent;

    /**
     * Redirect threads that are started and not yet paused, stopped or detached; usbDevicePause
     * drains it into pauseUsbDeviceQueue.
     */
    LinkedList<MaxviewerUsbRedirectThread> usbRedirectThreadQueue;
    /**
     * Keyboard reader threads; usbKeyboardStop and usbKeyboardPause call exit on each of them and
     * empty the list.
     */
    LinkedList<MaxviewerUsbKeyboardThread> usbKeyboardThreadQueue;

    /**
     * Devices whose redirection waits for resume. It is filled by usbDevicePause and by
     * usbDeviceStart while pause_flag is set, and emptied by usbDeviceResume or stop.
     */
    LinkedList<UsbDevice> pauseUsbDeviceQueue;
    LinkedList<UsbDevice> pauseUsbKeyboardQueue;

    /**
     * Devices still waiting for a permission request. start fills it and sends the first request,
     * and each permission answer sends the next one.
     */
    LinkedList<UsbDevice> requestPermissionQueue;
    /**
     * Devices granted permission by an answer. usbDeviceStart treats membership here as
     * permission, and the receiver starts and removes them all once no request is pending.
     */
    LinkedList<UsbDevice> allowPermissionQueue;

    private UsbReceiver usbReceiver;
    private UsbPermissionReceiver usbPermissionReceiver;

    /**
     * True between pause and resume; while it is set, usbDeviceStart and usbKeyboardStart only
     * queue devices.
     */
    private boolean pause_flag;

    public MaxviewerUsb(MaxviewerCommunicator communicator) {
        Log.i(TAG, "MaxviewerUsb create start");

        this.communicator = communicator;
        // The cast throws ClassCastException unless the communicator's context is an Activity,
        // which ActivityCompat.requestPermissions needs in storagePermissionsCheck.
        this.activity = (Activity) communicator.context;

        this.host = communicator.connect_ip;
        this.port = communicator.connect_port;
        this.vmUuid = communicator.vm_uuid;

        // Only a non-empty forward address is kept; otherwise vmIP stays null and is left out of
        // the log line.
        if ((communicator.forward_vm_ip != null) && (!communicator.forward_vm_ip.isEmpty()) && (communicator.forward_vm_ip.length() > 0)) {
            this.vmIP = communicator.forward_vm_ip;
            Log.i(TAG, "MaxviewerUsb host " + this.host
                    + " port " + this.port
                    + " vmIP " + this.vmIP
                    + " vmUuid " + this.vmUuid);
        } else {
            this.vmIP = null;

            Log.i(TAG, "MaxviewerUsb host " + this.host
                    + " port " + this.port
                    + " vmUuid " + this.vmUuid);
        }

        this.usbManager = (UsbManager) this.activity.getSystemService(Context.USB_SERVICE);

        if (this.usbManager == null) {
            Log.i(TAG, "MaxviewerUsb usbManager is null");
        } else {
            Log.i(TAG, "MaxviewerUsb usbManager " + this.usbManager.toString());
        }

        int flags = 0;
        // From API 31 a PendingIntent must state its mutability explicitly; earlier levels take 0.
        // It is mutable, as the system adds the device and the answer, so its intent names this
        // package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags = PendingIntent.FLAG_MUTABLE;
        // Request code 0 and one PendingIntent are reused by start, usbPermissionCheck and
        // UsbPermissionReceiver, so every answer arrives as ACTION_USB_PERMISSION with the device
        // in EXTRA_DEVICE.
        this.pendingIntent = PendingIntent.getBroadcast(this.activity, 0, new Intent(ACTION_USB_PERMISSION).setPackage(this.activity.getPackageName()), flags);

        this.usbRedirectThreadQueue = new LinkedList<>();
        this.usbKeyboardThreadQueue = new LinkedList<>();

        this.pauseUsbDeviceQueue = new LinkedList<>();
        this.pauseUsbKeyboardQueue = new LinkedList<>();

        this.requestPermissionQueue = new LinkedList<>();
        this.allowPermissionQueue = new LinkedList<>();

        this.pause_flag = false;

        // One-byte LED output report kept on the outer object, so every keyboard thread reads and
        // writes the same lock state; 0 means all LEDs are off.
        this.ledState = new byte[1];
        this.ledState[0] = 0;

        // keymap is static, so each construction rebuilds the same shared table.
        keymapInit();

        Log.i(TAG, "MaxviewerUsb create end");
    }

    public synchronized void start(boolean mouse_redirect) {
        Log.i(TAG, "MaxviewerUsb start mouse " + mouse_redirect);

        // UsbConfiguration, which usbFilter reads, needs API level 21, so on older systems start
        // registers nothing and redirects no device.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        this.mouseRedirect = mouse_redirect;

        this.usbReceiver = new UsbReceiver();
        IntentFilter usbReceiverFilter = new IntentFilter();
        usbReceiverFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbReceiverFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Attach and detach broadcasts drive the redirection of devices plugged in after start.
        this.activity.registerReceiver(usbReceiver, usbReceiverFilter);

        this.usbPermissionReceiver = new UsbPermissionReceiver();
        IntentFilter usbPermissionReceiverFilter = new IntentFilter(ACTION_USB_PERMISSION);
        // From API 33 a receiver registered at run time must say whether it is exported; this one
        // only takes the package's own permission broadcast, so it is not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) this.activity.registerReceiver(this.usbPermissionReceiver, usbPermissionReceiverFilter, Context.RECEIVER_NOT_EXPORTED);
        else this.activity.registerReceiver(this.usbPermissionReceiver, usbPermissionReceiverFilter);

        // Devices already attached are handled here; later ones arrive through UsbReceiver.
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Log.i(TAG, "device list size " + deviceList.size());

        Iterator<UsbDevice> usbIter = deviceList.values().iterator();

        while (usbIter.hasNext()) {
            UsbDevice device = usbIter.next();
            if (!usbFilter(device)) {
                Log.e(TAG, "filter usb device " + device.toString());
                continue;
            }

            Log.i(TAG, "start redirect " + device.toString());

            // Devices with permission start now; the rest wait so their requests can be sent one
            // at a time.
            if (!this.usbManager.hasPermission(device)) {
                this.requestPermissionQueue.add(device);
            } else {
                this.usbDeviceStart(device);
            }
        }

        Log.i(TAG, "request list size " + requestPermissionQueue.size());
        Iterator<UsbDevice> requestIter = requestPermissionQueue.iterator();
        // Only the first queued device is asked for and removed, as the loop breaks;
        // UsbPermissionReceiver sends each later request when the previous answer arrives.
        // Example: three devices without permission get one request here and two more, one per
        // answer.
        while (requestIter.hasNext()) {
            UsbDevice device = requestIter.next();
            Log.i(TAG, "usb permission request " + device.getProductName());
            usbManager.requestPermission(device, this.pendingIntent);
            requestIter.remove();
            break;
        }
    }

    public synchronized void stop() {
        Log.i(TAG, "stop start");

        try {
            // The receivers are null if start never got past its API check; unregistering a
            // receiver that is not registered throws IllegalArgumentException, which is caught and
            // logged.
            if (this.usbReceiver != null) {
                this.activity.unregisterReceiver(this.usbReceiver);
            }

            if (this.usbPermissionReceiver != null) {
                this.activity.unregisterReceiver(this.usbPermissionReceiver);
            }
        } catch (IllegalArgumentException iae){
            Log.i(TAG, "unregister receiver error");
        }

        // Native redirections end and every queue is cleared, so a later start begins from empty
        // lists.
        this.usbDeviceStop();

        Log.i(TAG, "stop end");
    }

    public synchronized void pause() {
        Log.i(TAG, "pause start mouseRedirect " + this.mouseRedirect);

        // Pausing is tied to mouse redirection: with it off, devices keep running through pause.
        if (!this.mouseRedirect) {
            return;
        }

        // Set before the devices are moved, so an attach handled during the pause is queued
        // instead of started.
        pause_flag = true;

        this.usbDevicePause();

        Log.i(TAG, "pause end");
    }

    public synchronized void resume() {
        Log.i(TAG, "resume start mouseRedirect " + this.mouseRedirect);

        // Mirrors pause: with mouse redirection off nothing was paused, so nothing is resumed.
        if (!this.mouseRedirect) {
            return;
        }

        // Cleared first because usbDeviceResume calls usbDeviceStart, which would put each device
        // back into the pause list while the flag is still set.
        pause_flag = false;

        this.usbDeviceResume();

        Log.i(TAG, "resume end");
    }

    /**
     * Returns true when a device should be redirected. Interfaces are tested in order, and the
     * first one that settles the case wins: a hub, CDC data, wireless controller, or protocol-2
     * HID while mouse redirection is off rejects the device, and a protocol-0 HID accepts it. With
     * no deciding interface the device is accepted. Example: interface 0 is HID protocol 0 and
     * interface 1 is a hub, so the result is true.
     */
    private boolean usbFilter(UsbDevice device) {
        // The hub class at device level; the interface checks below test it again per interface.
        if (device.getDeviceClass() == UsbConstants.USB_CLASS_HUB) {
            Log.i(TAG, "<usbFilter> hub ret true");
            return false;
        }

        int configurationCount = device.getConfigurationCount();

        // Every configuration is scanned, not just the active one, so an interface in any
        // configuration can decide.
        for (int i = 0; i < configurationCount; i++) {
            UsbConfiguration usbConfiguration = device.getConfiguration(i);

            int interfaceCount = usbConfiguration.getInterfaceCount();

            Log.i(TAG, "<usbFilter> configuration[" + i + "] interfaceCount " + interfaceCount);

            for (int j = 0; j < interfaceCount; j++) {
                UsbInterface usbInterface = usbConfiguration.getInterface(j);

                int interfaceClass = usbInterface.getInterfaceClass();
                int interfaceSubclass = usbInterface.getInterfaceSubclass();
                int interfaceProtocol = usbInterface.getInterfaceProtocol();

                Log.i(TAG, "<usbFilter> configuration[" + i + "] interface [" + j + "] Class " + interfaceClass);
                Log.i(TAG, "<usbFilter> configuration[" + i + "] interface [" + j + "] Subclass " + interfaceSubclass);
                Log.i(TAG, "<usbFilter> configuration[" + i + "] interface [" + j + "] Protocol " + interfaceProtocol);

                // hub
                if (interfaceClass == UsbConstants.USB_CLASS_HUB) {
                    return false;
                }
                // CDC data
                if (interfaceClass == UsbConstants.USB_CLASS_CDC_DATA) {
                    return false;
                }
                // wireless controller
                if (interfaceClass == UsbConstants.USB_CLASS_WIRELESS_CONTROLLER) {
                    return false;
                }
                // mouse
                if ((!this.mouseRedirect) && (interfaceClass == UsbConstants.USB_CLASS_HID) && (interfaceProtocol == 2)) {
                    return false;
                }
                // HID without boot protocol
                if ((interfaceClass == UsbConstants.USB_CLASS_HID) && (interfaceProtocol == 0)) {
                    return true;
                }
            }
        }

        return true;
    }

    /**
     * Returns true at once when permission is held. Otherwise it sends a request and returns
     * false, and UsbPermissionReceiver handles the answer.
     */
    private boolean usbPermissionCheck(UsbDevice device) {
        if (!this.usbManager.hasPermission(device)) {
            Log.i(TAG, "usb permission request");
            usbManager.requestPermission(device, this.pendingIntent);
            return false;
        }

        Log.i(TAG, "usb permission check ok");
        return true;
    }

    @Override
    protected void finalize() throws Throwable {
        Log.e(TAG, "finish");
        super.finalize();
    }

    private static final char[] hexCode = "0123456789ABCDEF".toCharArray();
    /**
     * Gives two upper-case hex digits and a space for one byte; the nibble masks drop the sign
     * extension. Example: (byte)0xA5 gives indexes 10 then 5, so the result is "A5 ".
     */
    private String printHexBinaryByte(byte data) {
        StringBuilder r = new StringBuilder(2);
        r.append(hexCode[(data >> 4) & 0xF]);
        r.append(hexCode[(data & 0xF)]);
        r.append(" ");
        return r.toString();
    }

    /**
     * While paused the device only joins pauseUsbKeyboardQueue; otherwise a reader thread is
     * created, recorded in usbKeyboardThreadQueue and started.
     */
    private void usbKeyboardStart(UsbDevice device) {
        Log.e(TAG, "usbKeyboardStart: pause_flag = " + pause_flag);
        if (pause_flag){
            Log.i(TAG, "add pause device" + device.getProductName());
            pauseUsbKeyboardQueue.add(device);

            Log.i(TAG, "add pause device pauseUsbKeyboardQueue.size = " + pauseUsbKeyboardQueue.size());
        } else {
            MaxviewerUsbKeyboardThread thread = new MaxviewerUsbKeyboardThread(device);
            usbKeyboardThreadQueue.add(thread);
            thread.start();
        }
    }

    /**
     * Signals each reader to end and forgets it. exit does not wait, so a thread may still be
     * closing its connection after this returns.
     */
    private void usbKeyboardStop() {
        Iterator<MaxviewerUsbKeyboardThread> iter = usbKeyboardThreadQueue.iterator();
        while (iter.hasNext()) {
            MaxviewerUsbKeyboardThread thread = iter.next();
            thread.exit();
            iter.remove();
        }
    }

    /**
     * Works like usbKeyboardStop, but each device is kept in pauseUsbKeyboardQueue so
     * usbKeyboardResume can open it again with a new thread.
     */
    private void usbKeyboardPause() {
        Iterator<MaxviewerUsbKeyboardThread> iter = usbKeyboardThreadQueue.iterator();
        while (iter.hasNext()) {
            MaxviewerUsbKeyboardThread thread = iter.next();
            Log.i(TAG, "add pause list " + thread.device.getProductName());
            pauseUsbKeyboardQueue.add(thread.device);
            thread.exit();
            iter.remove();
        }
    }

    /**
     * Each device is removed before usbKeyboardStart is called; with pause_flag cleared by resume,
     * that call starts a thread and does not add to the list being iterated.
     */
    private void usbKeyboardResume() {
        Log.i(TAG, "resume start pause list size " + pauseUsbKeyboardQueue.size());
        Iterator<UsbDevice> iter = pauseUsbKeyboardQueue.iterator();
        while (iter.hasNext()) {
            UsbDevice device = iter.next();
            Log.i(TAG, "remove pause list " + device.getProductName());
            iter.remove();

            this.usbKeyboardStart(device);
        }
    }

    /**
     * Reads 8-byte boot-protocol reports from one keyboard and turns changes into press and
     * release calls on communicator. It repeats held keys on its own HandlerThread and keeps the
     * keyboard's lock LEDs in step with the shared ledState.
     */
    private class MaxviewerUsbKeyboardThread extends Thread {

        private UsbRequest request;
        private UsbDevice device;
        /**
         * Cleared by exit; the read loop tests it before queuing each report.
         */
        private boolean running = true;

        /**
         * Key slots of the current and previous report; only indexes 2 to 7 are used, and bytes 0
         * and 1 never are.
         */
        private byte[] newByte;
        private byte[] lastByte;

        /**
         * Lock states toggled by this thread on each new Caps, Num or Scroll Lock press and passed
         * with every key event. They start off, while ledState may already hold bits set by
         * another thread.
         */
        private boolean isCapsLockOn = false;
        private boolean isNumLockOn = false;
        private boolean isScrollLockOn = false;
        /**
         * Modifier byte of the previous report, which sendMaskKey needs to detect releases.
         */
        private byte lastByte0 = 0;

        /**
         * Key code resent while the key is held; 0 stops the repeat chain at its next run.
         */
        private int repeatKeyCount = 0;
        private int repeatKeyCode;
        private HandlerThread repeatKeyThread;
        private Handler repeatKeyThreadHandler;
        /**
         * Runs on repeatKeyThread: it resends a press for repeatKeyCode and reschedules itself
         * every 50 ms until the code is cleared. The first run comes 500 ms after a new press, so
         * a key held for one second gets about ten repeats.
         */
        private Runnable repeatKeyProc = new Runnable() {
            @Override
            public void run() {
                repeatKeyCount++;
                if (repeatKeyCode != 0) {
                    communicator.KeyEvent(true, repeatKeyCode, isCapsLockOn, isNumLockOn, isScrollLockOn);
                    repeatKeyThreadHandler.postDelayed(repeatKeyProc, 50);
                }
            }
        };

        /**
         * Bits of the report's modifier byte, tested one at a time by sendMaskKey; right Win is
         * 0x80, which is cast because it does not fit a positive byte.
         */
        private final byte KEYBOARD_LEFT_CONTROL = 1;
        private final byte KEYBOARD_LEFT_SHIFT = 2;
        private final byte KEYBOARD_LEFT_ALT = 4;
        private final byte KEYBOARD_LEFT_WIN = 8;
        private final byte KEYBOARD_RIGHT_CONTROL = 16;
        private final byte KEYBOARD_RIGHT_SHIFT = 32;
        private final byte KEYBOARD_RIGHT_ALT = 64;
        private final byte KEYBOARD_RIGHT_WIN = (byte)128;

        /**
         * Bits of the one-byte LED output report that ledSet sends.
         */
        private final byte KEYBOARD_LED_NUM_LOCK_BIT = 1;
        private final byte KEYBOARD_LED_CAPS_LOCK_BIT = 2;
        private final byte KEYBOARD_LED_SCROLL_LOCK_BIT = 4;

        public MaxviewerUsbKeyboardThread(UsbDevice device) {
            this.device = device;

            // A looper thread is started for each reader, so repeat timing does not depend on the
            // blocking USB read loop.
            this.repeatKeyThread = new HandlerThread("repeatKeyThread");
            this.repeatKeyThread.start();
            this.repeatKeyThreadHandler = new Handler(this.repeatKeyThread.getLooper());

            // Both reports start as all zeros, meaning no key is held, so the first report reads
            // every held key as a new press.
            this.newByte = new byte[8];
            this.newByte[0] = 0;
            this.newByte[1] = 0;
            this.newByte[2] = 0;
            this.newByte[3] = 0;
            this.newByte[4] = 0;
            this.newByte[5] = 0;
            this.newByte[6] = 0;
            this.newByte[7] = 0;

            this.lastByte = new byte[8];
            this.lastByte[0] = 0;
            this.lastByte[1] = 0;
            this.lastByte[2] = 0;
            this.lastByte[3] = 0;
            this.lastByte[4] = 0;
            this.lastByte[5] = 0;
            this.lastByte[6] = 0;
            this.lastByte[7] = 0;
        }

        @Override
        public void run() {
            Log.e(TAG, "MaxviewerUsbKeyboardThread run");

            // Sets the calling thread's Linux nice value to -20, the most urgent, for the whole
            // read loop.
            Process.setThreadPriority(-20);

            UsbDeviceConnection connection = usbManager.openDevice(device);
            if (connection == null) {
                Log.e(TAG, "openDevice failed");
                return;
            }

            UsbEndpoint endpoint = null;
            UsbInterface iface = null;

            // Claims every HID interface with boot subclass and protocol 1, with force true so a
            // kernel driver is detached if needed. endpoint ends up as the last IN endpoint of the
            // last such interface.
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                iface = device.getInterface(i);
                if ((iface.getInterfaceClass() == UsbConstants.USB_CLASS_HID)
                        && (iface.getInterfaceSubclass() == UsbConstants.USB_INTERFACE_SUBCLASS_BOOT)
                        && (iface.getInterfaceProtocol() == 1)) {
                    Log.i(TAG, "claimInterface iface " + iface.toString());
                    if (!connection.claimInterface(iface, true)) {
                        Log.e(TAG, "claim interface failed");
                        return;
                    }

                    for (int j = 0; j < iface.getEndpointCount(); j++) {
                        UsbEndpoint tmpEndpoint = iface.getEndpoint(j);
                        // The direction bit is masked, so only IN endpoints, which carry reports
                        // to the host, qualify.
                        if ((tmpEndpoint.getDirection() & UsbConstants.USB_DIR_IN) == UsbConstants.USB_DIR_IN) {
                            endpoint = tmpEndpoint;
                        }
                    }
                }
            }

            if (endpoint == null) {
                Log.e(TAG, "endpoint not found");
                connection.releaseInterface(iface);
                connection.close();
                return;
            }

            // One UsbRequest on the chosen endpoint is reused for every report.
            this.request = new UsbRequest();
            if (!this.request.initialize(connection, endpoint)) {
                Log.e(TAG, "request initialize failed");
                connection.releaseInterface(iface);
                connection.close();
                return;
            }

            // The buffer is sized to the endpoint's maximum packet, and the loop reads bytes 0 to
            // 7, so it expects packets of at least 8 bytes.
            int packetSize = endpoint.getMaxPacketSize();
            Log.i(TAG,"packet size " + endpoint.getMaxPacketSize());
            ByteBuffer buf = ByteBuffer.allocate(packetSize);

            // init led state
            ledSet(connection, ledState);

            // Ends when exit clears running, when the thread is interrupted, or when a queue call
            // fails; exit also cancels the request so that a blocked requestWait returns.
            while (!Thread.currentThread().isInterrupted() && this.running) {
                // queue is asynchronous. requestWait blocks until a queued request on this
                // connection completes, and with only one request queued that is this one.
                if (this.request.queue(buf, packetSize)) {
                    connection.requestWait();

                    // ctrl alt win shift
                    byte newByte0 = buf.get(0);

                    // Byte 0 holds the modifier bits, and each call below maps one bit to a fixed
                    // code passed to KeyEvent; byte 1 is never read.
                    this.sendMaskKey(newByte0, KEYBOARD_LEFT_CONTROL, 0x1D);
                    this.sendMaskKey(newByte0, KEYBOARD_LEFT_SHIFT, 0x2A);
                    this.sendMaskKey(newByte0, KEYBOARD_LEFT_ALT, 0x38);
                    this.sendMaskKey(newByte0, KEYBOARD_LEFT_WIN, 0x15B);
                    this.sendMaskKey(newByte0, KEYBOARD_RIGHT_CONTROL, 0x11D);
                    this.sendMaskKey(newByte0, KEYBOARD_RIGHT_SHIFT, 0x36);
                    this.sendMaskKey(newByte0, KEYBOARD_RIGHT_ALT, 0x138);
                    this.sendMaskKey(newByte0, KEYBOARD_RIGHT_WIN, 0x15C);

                    // Saved after all eight tests, so each test compares against the same previous
                    // report.
                    lastByte0 = newByte0;

                    // copy to new byte
                    for (int i = 2; i < 8; i++) {
                        newByte[i] = buf.get(i);
                    }

                    // check released and newly pressed keys
                    for (int i = 2; i < 8; i++) {
                        // if code > 3, means not null, not roll over, not PostFail
                        if (lastByte[i] > 0x03) {
                            // Searches the new report's key slots for the old code. Slots fill
                            // from index 2, so the first zero ends the search. Example: old code
                            // 0x04, new slots 0x05 then 0, so 0x04 is not found and a release of
                            // keymap[0x04] is sent.
                            boolean isPressed = false;
                            for (int j = 2; j < 8; j++) {
                                if (newByte[j] == 0x00) {
                                    break;
                                }
                                if (lastByte[i] == newByte[j]) {
                                    isPressed = true;
                                    break;
                                }
                            }

                            if (isPressed == false) {
                                // Any release, even of a key other than the repeating one, cancels
                                // pending repeats.
                                repeatKeyCode = 0;
                                repeatKeyThreadHandler.removeCallbacksAndMessages(null);
                                // byte is signed, so only codes 0x04 to 0x7F pass the test above
                                // and index keymap; codes with no table entry send code 0.
                                communicator.KeyEvent(false, keymap[lastByte[i]], isCapsLockOn, isNumLockOn, isScrollLockOn);
                            }
                        }

                        // if code > 3, means not null, not roll over, not PostFail
                        if (newByte[i] > 0x03) {
                            // The same search the other way: a code in the new report that is
                            // absent from the old one is a fresh press. Example: old slot 0x04,
                            // new slots 0x04 then 0x05, so 0x05 is new and keymap[0x05] = 0x30 is
                            // pressed and a repeat is scheduled.
                            boolean wasPressed = false;
                            for (int j = 2; j < 8; j++) {
                                if (lastByte[j] == 0x00) {
                                    break;
                                }
                                if (newByte[i] == lastByte[j]) {
                                    wasPressed = true;
                                    break;
                                }
                            }

                            if (wasPressed == false) {
                                // Repeat follows the latest new press; earlier callbacks are
                                // removed so only one chain runs.
                                repeatKeyCode = keymap[newByte[i]];
                                repeatKeyCount = 0;
                                repeatKeyThreadHandler.removeCallbacksAndMessages(null);
                                repeatKeyThreadHandler.postDelayed(repeatKeyProc, 500);

                                // Caps Lock set.
                                if (keymap[newByte[i]] == 0x3A) {
                                    // 0x3A is keymap's value for Caps Lock (table entry 0x39). The
                                    // state flips and the new LED byte is sent before the key
                                    // event, so the event carries the updated state.
                                    if (isCapsLockOn) {
                                        isCapsLockOn = false;
                                        ledState[0] &= ~KEYBOARD_LED_CAPS_LOCK_BIT;
                                    } else {
                                        isCapsLockOn = true;
                                        ledState[0] |= KEYBOARD_LED_CAPS_LOCK_BIT;
                                    }
                                    ledSet(connection, ledState);
                                }

                                // Num Lock set.
                                if (keymap[newByte[i]] == 0x45) {
                                    // 0x45 is keymap's value for the Num Lock entry 0x53; it
                                    // toggles like Caps Lock.
                                    if (isNumLockOn) {
                                        isNumLockOn = false;
                                        ledState[0] &= ~KEYBOARD_LED_NUM_LOCK_BIT;
                                    } else {
                                        isNumLockOn = true;
                                        ledState[0] |= KEYBOARD_LED_NUM_LOCK_BIT;
                                    }
                                    ledSet(connection, ledState);
                                }

                                // Scroll Lock set.
                                if (keymap[newByte[i]] == 0x46) {
                                    // 0x46 is keymap's value for the Scroll Lock entry 0x47; it
                                    // toggles like Caps Lock.
                                    if (isScrollLockOn) {
                                        isScrollLockOn = false;
                                        ledState[0] &= ~KEYBOARD_LED_SCROLL_LOCK_BIT;
                                    } else {
                                        isScrollLockOn = true;
                                        ledState[0] |= KEYBOARD_LED_SCROLL_LOCK_BIT;
                                    }
                                    ledSet(connection, ledState);
                                }

                                communicator.KeyEvent(true, keymap[newByte[i]], isCapsLockOn, isNumLockOn, isScrollLockOn);
                            }
                        }
                    }

                    // copy last key
                    for (int i = 2; i < 8; i++) {
                        // The current slots become the previous ones for the next report's
                        // comparison.
                        lastByte[i] = newByte[i];
                    }

                    ((Buffer) buf).position(0);
                } else {
                    // A failed queue ends the loop, and the code below then releases the request
                    // and the connection.
                    Log.e(TAG, "request queue failed");
                    break;
                }
            }

            if (this.request != null) {
                Log.i(TAG, "request close");
                this.request.close();
                this.request = null;
            }

            if (connection != null) {
                Log.i(TAG, "connection close");
                connection.releaseInterface(iface);
                connection.close();
            }

            Log.i(TAG, "keyboard thread end " + device.getProductName());
        }

        /**
         * Sends a press whenever the bit is set in the current report, so a held modifier is sent
         * again with every report. A release is sent only when the bit was set in lastByte0 and is
         * now clear. Example: lastByte0 0x02 and newByte0 0x00 release the left shift code.
         */
        private void sendMaskKey(byte newByte0, byte kMask, int kValue) {
            if ((newByte0 & kMask) > 0) {
                communicator.KeyEvent(true, kValue, isCapsLockOn, isNumLockOn, isScrollLockOn);
            } else if ((lastByte0 & kMask) > 0) {
                communicator.KeyEvent(false, kValue, isCapsLockOn, isNumLockOn, isScrollLockOn);
            }
        }

        /**
         * Called from another thread. It does not wait for run to finish; run releases the
         * connection itself after its loop ends.
         */
        public void exit() {
            Log.i(TAG, "stop keyboard thread " + device.getProductName());

            this.running = false;
            if (this.request != null) {
                this.request.cancel();
            }

            this.repeatKeyThreadHandler.removeCallbacksAndMessages(null);

            this.interrupt();
        }

        /**
         * Sends ledState as a class SET_REPORT: request type 0x21 is a host-to-device class
         * request to an interface, and wValue 0x0200 selects output report ID 0. It goes to
         * interface 0 as one byte with a 10 ms timeout.
         */
        public void ledSet(UsbDeviceConnection connection, byte[] leds) {
            // HID SET_REPORT, output report
            connection.controlTransfer(0x21,
                    0x09,
                    (0x02 << 8) | 0,
                    0,
                    leds,
                    1,
                    10);
        }
    }
    private byte[] ledState;
    /**
     * Indexed by the key code from a boot report, it gives the code passed to
     * communicator.KeyEvent; codes with no entry map to 0.
     */
    private static int[] keymap;

    /**
     * Entries 0x04 to 0x63 are filled, except 0x32. The size of 256 covers any unsigned byte
     * value, though the reader only indexes 0x04 to 0x7F.
     */
    private void keymapInit() {
        keymap = new int[256];
        keymap[0x04] = 0x1E; // KEY_A
        keymap[0x05] = 0x30; // KEY_B
        keymap[0x06] = 0x2E; // KEY_C
        keymap[0x07] = 0x20; // KEY_D
        keymap[0x08] = 0x12; // KEY_E
        keymap[0x09] = 0x21; // KEY_F
        keymap[0x0A] = 0x22; // KEY_G
        keymap[0x0B] = 0x23; // KEY_H
        keymap[0x0C] = 0x17; // KEY_I
        keymap[0x0D] = 0x24; // KEY_J
        keymap[0x0E] = 0x25; // KEY_K
        keymap[0x0F] = 0x26; // KEY_L
        keymap[0x10] = 0x32; // KEY_M
        keymap[0x11] = 0x31; // KEY_N
        keymap[0x12] = 0x18; // KEY_O
        keymap[0x13] = 0x19; // KEY_P
        keymap[0x14] = 0x10; // KEY_Q
        keymap[0x15] = 0x13; // KEY_R
        keymap[0x16] = 0x1F; // KEY_S
        keymap[0x17] = 0x14; // KEY_T
        keymap[0x18] = 0x16; // KEY_U
        keymap[0x19] = 0x2F; // KEY_V
        keymap[0x1A] = 0x11; // KEY_W
        keymap[0x1B] = 0x2D; // KEY_X
        keymap[0x1C] = 0x15; // KEY_Y
        keymap[0x1D] = 0x2C; // KEY_Z
        keymap[0x1E] = 0x02; // KEY__1
        keymap[0x1F] = 0x03; // KEY__2
        keymap[0x20] = 0x04; // KEY__3
        keymap[0x21] = 0x05; // KEY__4
        keymap[0x22] = 0x06; // KEY__5
        keymap[0x23] = 0x07; // KEY__6
        keymap[0x24] = 0x08; // KEY__7
        keymap[0x25] = 0x09; // KEY__8
        keymap[0x26] = 0x0A; // KEY__9
        keymap[0x27] = 0x0B; // KEY__0
        keymap[0x28] = 0x1C; // KEY_ENTER
        keymap[0x29] = 0x01; // KEY_ESCAPE
        keymap[0x2A] = 0x0E; // KEY_BACKSPACE
        keymap[0x2B] = 0x0F; // KEY_TAB
        keymap[0x2C] = 0x39; // KEY_SPACE
        keymap[0x2D] = 0x0C; // KEY_MINUS
        keymap[0x2E] = 0x0D; // KEY_EQUAL
        keymap[0x2F] = 0x1A; // KEY_LEFTBRACE
        keymap[0x30] = 0x1B; // KEY_RIGHTBRACE
        keymap[0x31] = 0x2B; // KEY_BACKSLASH
        keymap[0x33] = 0x27; // KEY_SEMICOLON
        keymap[0x34] = 0x28; // KEY_APOSTROPHE
        keymap[0x35] = 0x29; // KEY_GRAVE
        keymap[0x36] = 0x33; // KEY_COMMA
        keymap[0x37] = 0x34; // KEY_DOT
        keymap[0x38] = 0x35; // KEY_SLASH
        keymap[0x39] = 0x3A; // KEY_CAPSLOCK
        keymap[0x3A] = 0x3B; // KEY_F1
        keymap[0x3B] = 0x3C; // KEY_F2
        keymap[0x3C] = 0x3D; // KEY_F3
        keymap[0x3D] = 0x3E; // KEY_F4
        keymap[0x3E] = 0x3F; // KEY_F5
        keymap[0x3F] = 0x40; // KEY_F6
        keymap[0x40] = 0x41; // KEY_F7
        keymap[0x41] = 0x42; // KEY_F8
        keymap[0x42] = 0x43; // KEY_F9
        keymap[0x43] = 0x44; // KEY_F10
        keymap[0x44] = 0x57; // KEY_F11
        keymap[0x45] = 0x58; // KEY_F12
        keymap[0x46] = 0x137; // KEY_PRINT
        keymap[0x47] = 0x46; // KEY_SCROLL
        keymap[0x48] = 0x145; // KEY_PAUSE
        keymap[0x49] = 0x152; // KEY_INSERT
        keymap[0x4A] = 0x147; // KEY_HOME
        keymap[0x4B] = 0x149; // KEY_PAGE UP
        keymap[0x4C] = 0x153; // KEY_DELETE
        keymap[0x4D] = 0x14F; // KEY_END
        keymap[0x4E] = 0x151; // KEY_PAGE DOWN
        keymap[0x4F] = 0x14D; // KEY_RIGHT
        keymap[0x50] = 0x14B; // KEY_LEFT
        keymap[0x51] = 0x150; // KEY_DOWN
        keymap[0x52] = 0x148; // KEY_UP
        keymap[0x53] = 0x45; // KEY_KP-NumLock
        keymap[0x54] = 0x135; // KEY_KP-/
        keymap[0x55] = 0x37; // KEY_KP-*
        keymap[0x56] = 0x4A; // KEY_KP--
        keymap[0x57] = 0x4E; // KEY_KP-+
        keymap[0x58] = 0x11C; // KEY_KP-Return
        keymap[0x59] = 0x4F; // KEY_KP-1
        keymap[0x5A] = 0x50; // KEY_KP-2
        keymap[0x5B] = 0x51; // KEY_KP-3
        keymap[0x5C] = 0x4B; // KEY_KP-4
        keymap[0x5D] = 0x4C; // KEY_KP-5
        keymap[0x5E] = 0x4D; // KEY_KP-6
        keymap[0x5F] = 0x47; // KEY_KP-7
        keymap[0x60] = 0x48; // KEY_KP-8
        keymap[0x61] = 0x49; // KEY_KP-9
        keymap[0x62] = 0x52; // KEY_KP-0
        keymap[0x63] = 0x53; // KEY_KP-.
    }

    /**
     * Native entry points bound through JNI; the disk calls are static, while RedirectStart and
     * RedirectStopAll are instance methods.
     */
    public native static void diskmapInit();
    public native static void diskmapStart(String host, String port, String vmIp, String vmUuid, String path, String diskMode, int diskQos);
    // a negative result means failure
    public native int RedirectStart(int fd, String host, String port, String vmIp, String vmUuid);
    public native static void diskmapStop(String path);
    public native void RedirectStopAll();
    public native static void diskmapStopAll();

    /**
     * Hands one opened device to native code: the thread opens the device, passes its file
     * descriptor and the connection settings to RedirectStart, and ends when that call returns.
     */
    private class MaxviewerUsbRedirectThread extends Thread {
        private RedirectData redirectData;
        public UsbDevice device;

        public MaxviewerUsbRedirectThread(UsbDevice device) {
            this.device = device;

            this.redirectData = new RedirectData( 0 );
        }

        @Override
        public void run() {
            Log.e(TAG, "MaxviewerUsbRedirectThread start");

            // Uses the same nice value as the keyboard reader.
            Process.setThreadPriority(-20);

            UsbDeviceConnection connection = usbManager.openDevice(device);
            if (connection == null) {
                Log.e(TAG, "openDevice failed");
                return;
            }

            // connection is not closed in this method, so the descriptor remains open after run
            // returns.
            int fd = connection.getFileDescriptor();

            if( RedirectStart(fd, host, port, vmIP, vmUuid) < 0 ) {
                Log.e(TAG, "RedirectStart init failed ");
            }

            Log.e(TAG, "MaxviewerUsbRedirectThread end");
        }

        /**
         * Only logs; redirections end through RedirectStopAll.
         */
        public void exit() {
            Log.i(TAG, "stop redirect thread " + this.device.getProductName());
        }
    }

    /**
     * Starts a redirect thread when permission is known, either as a grant recorded in
     * allowPermissionQueue or through hasPermission. While paused the device is only queued; with
     * neither source of permission it is dropped with a log.
     */
    private void usbDeviceStart(UsbDevice device) {

        Log.e(TAG, "usbDeviceStart: pause_flag = " + pause_flag);
        if (pause_flag){
            Log.i(TAG, "add pause device " + device.getProductName());
            pauseUsbDeviceQueue.add(device);

            Log.i(TAG, "add pause device pauseUsbDeviceQueue size = " + pauseUsbDeviceQueue.size());
        } else if (allowPermissionQueue.contains(device) || this.usbManager.hasPermission(device)) {
            Log.i(TAG, "usbDeviceStart");
            MaxviewerUsbRedirectThread usbRedirectThread = new MaxviewerUsbRedirectThread(device);
            this.usbRedirectThreadQueue.add(usbRedirectThread);
            usbRedirectThread.start();

            Log.i(TAG, "usbDeviceStart usbRedirectThreadQueue size " + usbRedirectThreadQueue.size());
        } else { Log.e(TAG, "usbDeviceStart:  没有权限，usb不重定向");}
    }

    private void usbDeviceStop() {
        // Native redirections end first, then the keyboard readers; the redirect thread list is
        // only cleared, since its exit method only logs.
        this.RedirectStopAll();
        this.usbKeyboardStop();

        this.usbRedirectThreadQueue.clear();
        this.pauseUsbDeviceQueue.clear();
        this.allowPermissionQueue.clear();
        this.pauseUsbKeyboardQueue.clear();
        this.requestPermissionQueue.clear();
    }

    /**
     * Devices are recorded for resume and their threads forgotten before RedirectStopAll ends
     * every native redirection at once.
     */
    private void usbDevicePause() {

        Log.i(TAG, "pause start redirect list size " + usbRedirectThreadQueue.size());
        Iterator<MaxviewerUsbRedirectThread> redirectIter = usbRedirectThreadQueue.iterator();
        while (redirectIter.hasNext()) {
            MaxviewerUsbRedirectThread thread = redirectIter.next();
            Log.i(TAG, "add pause list " + thread.device.getProductName());
            pauseUsbDeviceQueue.add(thread.device);
            redirectIter.remove();
        }

        Log.i(TAG, "call RedirectStopAll start");
        this.RedirectStopAll();
        Log.i(TAG, "call RedirectStopAll end");
    }

    /**
     * Each device leaves the list before usbDeviceStart is called; since resume cleared pause_flag
     * first, that call starts a thread instead of adding the device back to this list.
     */
    private void usbDeviceResume() {
        Log.i(TAG, "resume start pause list size " + pauseUsbDeviceQueue.size());
        Iterator<UsbDevice> pauseIter = pauseUsbDeviceQueue.iterator();
        while (pauseIter.hasNext()) {
            UsbDevice device = pauseIter.next();
            Log.i(TAG, "remove pause list " + device.getProductName());
            pauseIter.remove();

            this.usbDeviceStart(device);
        }
    }

    private class RedirectData {
        public long point;

        public RedirectData(long point) {
            this.point = point;
        }
    }

    private class ClientData {
        public long point;

        public ClientData(long point) {
            this.point = point;
        }
    }

    /**
     * Handles hot-plug after start. Attaches go through the filter and the permission check before
     * starting; detaches remove the first redirect thread whose device equals the detached one.
     */
    private class UsbReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                Log.e(TAG, "USB ATTACHED " + device.toString());

                if (usbFilter(device)) {
                    // Without permission a request is sent, and the device waits for
                    // UsbPermissionReceiver.
                    if (!usbPermissionCheck(device)) {
                        return;
                    }

                    usbDeviceStart(device);
                } else {
                    Log.e(TAG, "filter usb devices");
                }
            } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                Log.e(TAG, "USB DETACHED " + device.getProductName());
                Iterator<MaxviewerUsbRedirectThread> iter = usbRedirectThreadQueue.iterator();
                while (iter.hasNext()) {
                    MaxviewerUsbRedirectThread thread = iter.next();
                    // Matched with equals against the recorded device; only one thread is removed,
                    // as the loop breaks.
                    if (device.equals(thread.device)) {
                        thread.exit();
                        iter.remove();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Handles each permission answer. A grant is recorded, then the next pending request is sent
     * and the method returns; only when no request remains does it start every granted device and
     * empty the grant list. Example: with A and B queued and A requested in start, A's grant
     * records A and requests B; B's answer finds the queue empty and starts A and B.
     */
    private class UsbPermissionReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(action.equals(ACTION_USB_PERMISSION)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                // A missing extra counts as denied.
                boolean permissionResult = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (permissionResult) {
                    Log.i(TAG, "USB PERMISSION ALLOW " + device.getProductName());
                    allowPermissionQueue.add(device);
                } else {
                    Log.i(TAG, "USB PERMISSION DENIED " + device.getProductName());
                }

                Log.i(TAG, "request list size " + requestPermissionQueue.size());
                Iterator<UsbDevice> iter = requestPermissionQueue.iterator();
                while (iter.hasNext()) {
                    UsbDevice requestDevice = iter.next();
                    Log.i(TAG, "requestPermissionQueue permission request " + requestDevice.getProductName());
                    usbManager.requestPermission(requestDevice, pendingIntent);
                    iter.remove();
                    return;
                }

                iter = allowPermissionQueue.iterator();
                while (iter.hasNext()) {
                    UsbDevice requestDevice = iter.next();
                    Log.i(TAG, "usb permission request " + requestDevice.getProductName());
                    // usbDeviceStart accepts these devices by their place in allowPermissionQueue,
                    // so each is removed only after the call.
                    usbDeviceStart(requestDevice);
                    iter.remove();
                }
            }
        }
    }

    /**
     * Path of the last mount that had to wait for storage permission;
     * storageRequestPermissionsResult maps it once permission is granted. This is one field, so a
     * later waiting mount replaces it.
     */
    private String diskmapPath;
    /**
     * Mode and QoS are passed unchanged to every diskmapStart; this class sets only these
     * defaults.
     */
    private String diskMode = "1";
    private int diskQos = 0;
    /**
     * Request code passed to ActivityCompat.requestPermissions when storage permission is missing.
     */
    public static final int STORAGE_PERMISSION_REQ_CODE = 200;
    /**
     * Paths currently mapped through diskmapStart; they are removed again on unmount or eject.
     */
    private LinkedList<String> diskmapQueue = new LinkedList<>();

    private StorageReceiver storageReceiver;
    /**
     * Maps media on mount and unmaps it on unmount or eject, using the path of the intent's data
     * URI as the key.
     */
    private class StorageReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.i(TAG, "StorageReceiver action " + action);
            Log.i(TAG, "StorageReceiver intent " + intent);

            switch (action) {
                case Intent.ACTION_MEDIA_MOUNTED: {
                    String path = intent.getData().getPath();
                    Log.i(TAG, "path " + path);

                    // With permission the path is mapped now; otherwise the request has already
                    // been sent and the path waits in diskmapPath.
                    if (storagePermissionsCheck()) {
                        diskmapStart(host, port, vmIP, vmUuid, path, diskMode, diskQos);
                        diskmapQueue.add(path);
                    } else {
                        diskmapPath = path;
                    }

                    break;
                }

                case Intent.ACTION_MEDIA_UNMOUNTED:
                case Intent.ACTION_MEDIA_EJECT: {
                    // 平板断开USB口
                    String path = intent.getData().getPath();
                    Log.i(TAG, "path " + path);
                    // diskmapStop is called for every unmounted path, mapped or not; then all
                    // equal entries leave diskmapQueue, since the loop does not break.
                    diskmapStop(path);

                    Log.i(TAG, "diskmap list size " + diskmapQueue.size());
                    Iterator<String> iter = diskmapQueue.iterator();
                    while(iter.hasNext()) {
                        String diskPath = iter.next();
                        Log.i(TAG, "diskmap list path " + diskPath);
                        if (diskPath.equals(path)) {
                            Log.i(TAG, "diskmap list remove path " + diskPath);
                            iter.remove();
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Returns true only on API levels 23 to 29 with both storage permissions granted. When one is
     * missing it asks for both and returns false; on other levels it returns false without asking.
     */
    private boolean storagePermissionsCheck() {
        boolean ret = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE};

            boolean isPermissionOn = true;
            for (String perm : permissions){
                if (ContextCompat.checkSelfPermission(this.activity, perm) != PackageManager.PERMISSION_GRANTED){
                    isPermissionOn = false;
                    break;
                }
            }

            if (!isPermissionOn){
                Log.i(TAG, "storage request permissions");
                ActivityCompat.requestPermissions(this.activity, permissions, STORAGE_PERMISSION_REQ_CODE);
            } else {
                Log.i(TAG, "storage permissions check ok");
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Maps the path stored in diskmapPath and records it in diskmapQueue when no result is a
     * denial; on any denial the path stays stored.
     */
    public void storageRequestPermissionsResult(int reqCode, String[] permissions, int[] grantResults) {
        boolean isAllGranted = true;
        for(int result: grantResults){
            Log.i(TAG, "<onRequestPermissionsResult> result " + result);
            if(result != PackageManager.PERMISSION_GRANTED){
                isAllGranted = false;
                break;
            }
        }

        if(isAllGranted){
            // 获取权限成功，允许读或写
            Log.i(TAG, "storage request permissions ok");
            diskmapStart(host, port, vmIP, vmUuid, diskmapPath, diskMode, diskQos);
            diskmapQueue.add(diskmapPath);
        } else {
            // 获取权限失败
            Log.i(TAG, "storage request permissions failed");
        }
    }
}
