package com.syvivia.mobile.android.QwickPAY;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.syvivia.mobile.android.mtlib.MTSCRA;
import com.syvivia.mobile.android.ppscra.MTPPSCRA;
import com.syvivia.mobile.android.thirdparty.starmicronics.Communication;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see the README): starts the app under Robolectric with the stand-ins, then
 * carries out the steps given in -Dsteps, separated by "|", or one a line in the file of -Dsteps=@FILE:
 * tap:TEXT_OR_ID, type:ID=TEXT, search:SEARCHVIEW_ID=QUERY, select:SPINNER_ID=POSITION, drawer:POSITION, menu:ITEM_ID, back, drag:TEXT_OR_ID,
 * card:TRACK1,TRACK2 (swiped on the stand-in reader), chip:TLV_HEX, tapcard:TLV_HEX, removecard, wait:TEXT,
 * scan:CODE (the barcode scanner app's answer), key:PAN,CVV (keyed on the stand-in PIN pad),
 * network:off|on, restart, resume, restrict (the reader refuses to encrypt), printdialog:print|cancel.
 * A step that a finger could not do on the shown screen fails with the step and the screen's texts.
 * After the start and after each step it prints the screen's texts and pages, what it does not show, and
 * saves target/screen-N.png.
 * The gateway stand-in runs on this machine with the merchant accounts of -Daccounts; a stand-in
 * Star printer is paired with -Dprinter=ADDRESS,FILE, a stand-in card reader with -Dreader=ADDRESS.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QwickPayApp {

    @Test
    public void run() throws Exception {
        // The gateway stand-in knows the merchant accounts of -Daccounts, ID:PASSWORD,ID:PASSWORD
        Map<String, String> accounts = new HashMap<String, String>();
        for (String account : System.getProperty("accounts", "M1001:secret").split(",")) {
            accounts.put(account.substring(0, account.indexOf(':')), account.substring(account.indexOf(':') + 1));
        }
        // -Dprinter=ADDRESS,FILE: a Star printer paired over Bluetooth, printing into the file
        String printer = System.getProperty("printer", "");
        Set<BluetoothDevice> paired = new HashSet<BluetoothDevice>();
        if (printer.contains(",")) {
            String address = printer.substring(0, printer.indexOf(','));
            paired.add(pair(address, "Star Printer"));
            Communication.attachPrinter("BT:" + address, new File(printer.substring(printer.indexOf(',') + 1)));
        }
        // -Dreader=ADDRESS: a card reader paired over Bluetooth, the stand-in reader
        if (!System.getProperty("reader", "").isEmpty()) {
            paired.add(pair(System.getProperty("reader"), "Card Reader"));
        }
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(paired);
        AppDriver app = new AppDriver().startGateway(accounts).start();
        show(app, 0, "start");
        String steps = System.getProperty("steps", "");
        int n = 0;
        for (String step : steps.startsWith("@") ? Files.readAllLines(Paths.get(steps.substring(1))) : Arrays.asList(steps.split("\\|"))) {
            if (step.trim().isEmpty()) {
                continue;
            }
            try {
                run(app, step);
            } catch (AssertionError e) {
                throw new AssertionError("Step " + (n + 1) + " (" + step + "): " + e.getMessage(), e);
            }
            show(app, ++n, step);
        }
    }

    /** Carries out one step. */
    private static void run(AppDriver app, String step) throws Exception {
        String kind = step.contains(":") ? step.substring(0, step.indexOf(':')).trim() : step.trim();
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        switch (kind) {
            case "tap": app.tap(arg); break;
            case "type": app.type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1)); break;
            case "select": app.select(arg.substring(0, arg.indexOf('=')), Integer.parseInt(arg.substring(arg.indexOf('=') + 1).trim())); break;
            case "search": app.search(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1)); break;
            case "drawer": app.drawer(Integer.parseInt(arg.trim())); break;
            case "menu": app.menu(arg); break;
            case "back": app.back(); break;
            case "drag": app.drag(arg); break;
            case "card": app.swipeCard(arg.split(",")[0], arg.split(",")[1]); break;
            case "chip": MTSCRA.insertCard(arg, false); app.idle(); break;
            case "tapcard": MTSCRA.insertCard(arg, true); app.idle(); break;
            case "removecard": MTSCRA.removeCard(); app.idle(); break;
            case "wait": app.waitFor(arg); break;
            case "scan": app.scan(arg); break;
            case "key": MTPPSCRA.keyCard(arg.split(",")[0], arg.split(",")[1]); app.idle(); break;
            case "network": app.network(arg.trim().equals("on")); break;
            case "restart": app.restart(); break;
            case "resume": app.resume(); break;
            case "restrict": MTSCRA.restrictEncryption(true); break;
            case "printdialog":
                for (PrintServiceHost.Job job : app.printService().getJobs()) {
                    if (job.waiting()) {
                        job.answer(arg.trim().equals("print"));
                    }
                }
                app.idle();
                break;
            default: throw new IllegalArgumentException("Unknown step " + step);
        }
    }

    private static BluetoothDevice pair(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        Shadows.shadowOf(device).setName(name);
        return device;
    }

    private static void show(AppDriver app, int n, String step) throws Exception {
        File png = new File("target/screen-" + n + ".png");
        app.screenshot(png);
        System.out.println("== " + n + ": " + step + " (" + png + ")\n" + app.screenText() + app.offScreen());
    }
}
