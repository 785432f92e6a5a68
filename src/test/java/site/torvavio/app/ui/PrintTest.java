/*
 * Robolectric tests for the Imprimir button on a receipt, with Bluetooth played by Robolectric's
 * shadow adapter. setUp starts the backend and places a bet through BettingTest.sendBet to get a
 * ComprovanteActivity. It then grants the Bluetooth permissions and registers one bonded device
 * under MAC. Each test sets the adapter's enabled state itself before clicking, because that state
 * picks the path. With the adapter on, a device chooser appears and the bytes written to the
 * socket are read back. With it off, an enable request is started.
 */
package site.torvavio.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static site.torvavio.app.Backend.text;
import static site.torvavio.app.Backend.waitFor;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import site.torvavio.app.App;
import site.torvavio.app.Backend;
import site.torvavio.app.R;

/** "Imprimir" on a receipt, with Robolectric's Bluetooth standing for the printer. */
@RunWith(RobolectricTestRunner.class)
public class PrintTest {

    /**
     * Used both as the bonded device's address and to check the printer MAC the session saves
     * after the choice.
     */
    private static final String MAC = "00:11:22:33:44:55";
    private ComprovanteActivity receipt;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        receipt = BettingTest.sendBet(Backend.home("banca1.example", "joao", "senha123"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(printer).setName("MPT-II");
        // Exactly one bonded device, so the chooser dialog has one item and clickOnItem(0) picks
        // this printer.
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
    }

    @Test
    public void pairedPrinterGetsTheReceiptAsEscPosAndItsMacIsSaved() throws Exception {
        shadowOf(adapter).setEnabled(true);
        // The Serial Port Profile UUID. The socket is taken here so the test can read its shadow's
        // output sink.
        BluetoothSocket socket = adapter.getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // read() blocks until bytes arrive, so reading runs on its own thread while the main
        // thread clicks. The loop ends when read returns 0 or -1. Any exception ends it silently.
        Thread printer = new Thread(() -> {
            try (InputStream in = shadowOf(socket).getOutputStreamSink()) {
                byte[] b = new byte[512];
                for (int n; (n = in.read(b)) > 0; ) printed.write(b, 0, n);
            } catch (Exception ignored) {
            }
        });
        printer.start();

        receipt.findViewById(R.id.btnImprimir).performClick();
        // No printer saved yet: the list of paired devices, then a tap on the printer.
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(list).clickOnItem(0);
        // Polls until the chosen device's MAC is stored in the session. join then waits at most 5
        // seconds for the reader thread to finish.
        waitFor(() -> MAC.equals(App.get().api.session().printerMac()));
        printer.join(5000);

        byte[] bytes = printed.toByteArray();
        // ESC @ (0x1B 0x40) is the ESC/POS printer-initialise command, which the receipt must
        // start with.
        assertEquals(0x1B, bytes[0]);
        assertEquals('@', bytes[1]);
        // Decoding as US-ASCII turns any non-ASCII byte into a replacement character, so only the
        // ASCII parts of the receipt can be matched.
        String text = new String(bytes, StandardCharsets.US_ASCII);
        assertTrue(text, text.contains(text(receipt, R.id.txtCupom)));
        assertTrue(text, text.contains("Total apostado") && text.contains("R$ 10,00"));
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        // With the adapter off, clicking print must start an ACTION_REQUEST_ENABLE activity
        // instead of showing the device list.
        shadowOf(adapter).setEnabled(false);
        receipt.findViewById(R.id.btnImprimir).performClick();
        Intent asked = shadowOf(receipt).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.getAction());
    }
}
