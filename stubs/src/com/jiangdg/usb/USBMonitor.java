// Stand-in for the USB Audio Class driver's device monitor (com.jiangdg.usb; not served): asks the
// platform UsbManager for permission and reports the device as connected once it is granted.
package com.jiangdg.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

public final class USBMonitor {
    private static final String ACTION_USB_PERMISSION = "com.jiangdg.usb.USB_PERMISSION";

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDetach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    public static final class UsbControlBlock {
        private final UsbDevice device;

        /**
         * Holds only the device; the library's control block opens a UsbDeviceConnection to it.
         */
        UsbControlBlock(UsbDevice device) {
            this.device = device;
        }

        public UsbDevice getDevice() {
            return device;
        }
    }

    private final Context context;
    private final UsbManager usbManager;
    private final OnDeviceConnectListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean registered;

    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) return;
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) || usbManager.hasPermission(device)) {
                connect(device);
            } else {
                listener.onCancel(device);
            }
        }
    };

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.context = context.getApplicationContext();
        this.usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        this.listener = listener;
    }

    public synchronized void register() {
        if (registered) return;
        // Only the permission broadcast is handled, and onAttach fires only for devices present
        // now; the library's monitor also follows attach and detach broadcasts.
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        context.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        registered = true;
        for (UsbDevice device : usbManager.getDeviceList().values()) listener.onAttach(device);
    }

    public synchronized void destroy() {
        if (!registered) return;
        registered = false;
        context.unregisterReceiver(permissionReceiver);
    }

    /** Returns true when the request could not be made, false once it is under way. */
    public boolean requestPermission(UsbDevice device) {
        if (!registered || device == null) return true;
        if (usbManager.hasPermission(device)) {
            handler.post(() -> connect(device));
            return false;
        }
        try {
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
            usbManager.requestPermission(device,
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
            return false;
        } catch (RuntimeException e) {
            return true;
        }
    }

    private void connect(UsbDevice device) {
        listener.onConnect(device, new UsbControlBlock(device), true);
    }
}
