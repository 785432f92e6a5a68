package site.torvavio.app.print;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Bluetooth da impressora térmica: adaptador, permissões, pareados e busca. */
@SuppressLint("MissingPermission")
public final class BluetoothPrintHelper {

    /** Um aparelho na lista de impressoras. */
    public static final class DeviceRow {
        public final String name;
        public final String mac;

        public DeviceRow(String name, String mac) {
            this.name = name;
            this.mac = mac;
        }
    }

    private BluetoothPrintHelper() {
    }

    /** null = aparelho sem Bluetooth. */
    public static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public static boolean adapterReady() {
        BluetoothAdapter a = adapter();
        return a != null && a.isEnabled();
    }

    public static String[] neededPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
        }
        return new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION};
    }

    public static boolean hasPermissions(Context context) {
        for (String p : neededPermissions()) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    public static Intent enableIntent() {
        return new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    }

    public static Intent settingsIntent() {
        return new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
    }

    public static List<DeviceRow> pairedDevices() {
        List<DeviceRow> out = new ArrayList<>();
        BluetoothAdapter a = adapter();
        if (a == null) return out;
        for (BluetoothDevice d : a.getBondedDevices()) out.add(new DeviceRow(d.getName(), d.getAddress()));
        return out;
    }

    /** Each device found goes into {@code found} by its MAC, then {@code onChange} runs. */
    public static BroadcastReceiver discoveryReceiver(Map<String, DeviceRow> found, Runnable onChange) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) return;
                BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (d == null) return;
                found.put(d.getAddress(), new DeviceRow(d.getName(), d.getAddress()));
                onChange.run();
            }
        };
    }

    public static IntentFilter discoveryFilter() {
        return new IntentFilter(BluetoothDevice.ACTION_FOUND);
    }

    public static boolean startDiscovery() {
        BluetoothAdapter a = adapter();
        if (a == null) return false;
        if (a.isDiscovering()) a.cancelDiscovery();
        return a.startDiscovery();
    }

    /** Safe at any time, with or without an adapter or a running search. */
    public static void stopDiscovery() {
        try {
            BluetoothAdapter a = adapter();
            if (a != null && a.isDiscovering()) a.cancelDiscovery();
        } catch (Exception ignored) {
        }
    }
}
