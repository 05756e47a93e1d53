/*
 * Stand-in for the receipt printer SDK (not on these machines): there is no printer here. A run
 * attaches a printer under a port name with the file that stands for its paper; whatever is sent
 * to that port is appended to the file. Sending to a port with no printer fails to open it.
 */
package com.syvivia.mobile.android.thirdparty.starmicronics;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class Communication {
    public enum Result {
        Success, ErrorUnknown, ErrorOpenPort, ErrorReadPort, ErrorWritePort, ErrorBeginCheckedBlock,
        ErrorEndCheckedBlock, CoverOpen, ReceiptPaperEmpty, Offline
    }

    private static final Map<String, File> sPrinters = new HashMap<String, File>();

    public static synchronized void attachPrinter(String portName, File paper) {
        sPrinters.put(portName, paper);
    }

    public static synchronized Result sendCommands(byte[] commands, String portName, String portSettings, int timeout,
                                                   Context context) {
        File paper = sPrinters.get(portName);
        if (paper == null) {
            return Result.ErrorOpenPort;
        }
        try (FileOutputStream out = new FileOutputStream(paper, true)) {
            out.write(commands);
            return Result.Success;
        } catch (Exception e) {
            return Result.ErrorWritePort;
        }
    }
}
