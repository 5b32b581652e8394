package co.ixnoza.hal;

import eu.chainfire.libsuperuser.Shell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;

public class Gpio {

    /**
     * One shell opens when the class loads and is shared by every setter. Each setter waits for it
     * to go idle, so commands run in call order.
     */
    private static final Shell.Interactive interactive = new Shell.Builder().open(); // Open the initial shell on library start

    /**
     * Reads the status of the door sensor
     *
     * @return Door status
     * @throws IOException once the shell command fails to execute
     */
    public static int getDoorStatus() throws IOException {
        String command = "/system/bin/gpioget gpiochip0 4";

        // This runs as its own process, not through the shared shell, and its standard output is
        // read below.
        Process ps = Runtime.getRuntime().exec(command);
        InputStream in = ps.getInputStream();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            StringWriter writer = new StringWriter();
            char[] buffer = new char[32];

            for (int n = reader.read(buffer); n >= 0; n = reader.read(buffer)) {
                writer.write(buffer, 0, n);
            }

            String result = writer.toString().replaceAll("[\\n\\t ]", ""); // Removes new lines, tabs, and spaces
            // Output such as "1\n" becomes 1. Empty or non-numeric output throws
            // NumberFormatException, not IOException.
            return Integer.parseInt(result);
        } finally {
            ps.destroy(); // Closes the process's pipes
        }
    }

    /**
     * Sets the state of the door lock; the output line is driven inverted
     *
     * @param unlock Lock/unlock the door
     * @throws IOException once the shell command fails to execute
     */
    public static void setDoorLock(boolean unlock) throws IOException {
        String command = "/system/bin/gpioset gpiochip0 18=" + (unlock ? 0 : 1);
        interactive.addCommand(command);
        interactive.waitForIdle();
    }

    /**
     * Sets the state of the USB power supply
     *
     * @param power Power supply state
     * @throws IOException once the shell command fails to execute
     */
    public static void setUsbPower(boolean power) throws IOException {
        // Active low like the door lock: turning power on writes 0 and turning it off writes 1.
        String command = "/system/bin/gpioset gpiochip3 30=" + (power ? 0 : 1);
        interactive.addCommand(command);
        interactive.waitForIdle();
    }

    public static void setRfidPower(boolean power) throws IOException {
        String command = "/system/bin/gpioset gpiochip3 31=" + (power ? 0 : 1);
        interactive.addCommand(command);
        interactive.waitForIdle();
    }

    public static void setDebugLed(boolean on) throws IOException {
        String command = "/system/bin/gpioset gpiochip4 5=" + (on ? 0 : 1);
        interactive.addCommand(command);
        interactive.waitForIdle();
    }

    /**
     * Unlike the lines above, both RF switches are active high: on writes 1 and off writes 0.
     */
    public static void setRfSwitchOne(boolean on) throws IOException {
        String command = "/system/bin/gpioset gpiochip5 2=" + (on ? 1 : 0);
        interactive.addCommand(command);
        interactive.waitForIdle();
    }

    public static void setRfSwitchTwo(boolean on) throws IOException {
        String command = "/system/bin/gpioset gpiochip2 27=" + (on ? 1 : 0);
        interactive.addCommand(command);
        interactive.waitForIdle();
    }
}
