/*
 * Reads the board serial from the 1-Wire bus master's slave list in sysfs by running cat, drops
 * the first three characters, and falls back to Build.SERIAL when the output is empty or too
 * short.
 */
package co.ixnoza.hal;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;

public class SerialNumber {
    private static final String TAG = "SerialNumber";
    /**
     * Characters skipped at the start of the slave id; trimmed output of three characters or fewer
     * falls back to Build.SERIAL.
     */
    private static final int SERIAL_START_AT = 3;

    public static String getBoardSerial() throws IOException {
        String cmd = "cat /sys/bus/w1/devices/w1_bus_master1/w1_master_slaves";
        Process process = Runtime.getRuntime().exec(cmd);
        String result = "";

        try (InputStream is = process.getInputStream();
             BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
            // Reads in 32-character chunks until read returns -1, so output of any length is
            // collected.
            char[] buffer = new char[32];
            try (StringWriter sw = new StringWriter()) {
                int n = br.read(buffer);

                while (n >= 0) {
                    sw.write(buffer, 0, n);
                    n = br.read(buffer);
                }

                result = sw.toString().trim();

                // Example: a trimmed output of 15 characters yields its last 12.
                if (TextUtils.isEmpty(result) || result.length() <= SERIAL_START_AT)
                    result = android.os.Build.SERIAL;
                else
                    result = result.substring(SERIAL_START_AT);

                Log.d(TAG, "Serial number: " + result);
            }
        } finally {
            process.destroy(); // Closes the process's pipes
        }

        return result;
    }
}
