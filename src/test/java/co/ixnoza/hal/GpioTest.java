/*
 * Checks Gpio and SerialNumber against the board by running its gpioget and gpioset tools, so the
 * tests need those binaries under /system/bin. line and setLine are shared with RfidReaderTest,
 * which reads the RF switch lines the same way.
 */
package co.ixnoza.hal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class GpioTest {

    /** What the board's gpioget reads for a line. */
    public static String line(String chip, int line) throws IOException {
        Process process = Runtime.getRuntime().exec(new String[]{"/system/bin/gpioget", chip, String.valueOf(line)});
        try (Scanner scanner = new Scanner(process.getInputStream())) {
            // Returns the first whitespace-separated token of gpioget's output, which is the
            // line's value as text.
            return scanner.next();
        }
    }

    /** Sets a line as the board's gpioset would. */
    public static void setLine(String chip, int line, int value) throws Exception {
        Runtime.getRuntime().exec(new String[]{"/system/bin/gpioset", chip, line + "=" + value}).waitFor();
    }

    @Test
    public void doorStatusReadsTheDoorSensorLine() throws Exception {
        setLine("gpiochip0", 4, 1);
        assertEquals(1, Gpio.getDoorStatus());
        setLine("gpiochip0", 4, 0);
        assertEquals(0, Gpio.getDoorStatus());

        String state = System.getenv("GPIO_STATE_DIR");
        Path sensor = Paths.get(state == null ? "/var/lib/gpio-standin" : state, "gpiochip0", "4");
        // Line values also live as files under the directory from GPIO_STATE_DIR or the default
        // path. Text that is not a number makes getDoorStatus throw NumberFormatException, and
        // finally writes 0 back so later tests see a valid line.
        Files.write(sensor, "open\n".getBytes());
        try {
            assertThrows(NumberFormatException.class, Gpio::getDoorStatus);
        } finally {
            Files.write(sensor, "0\n".getBytes());
        }
    }

    @Test
    public void settersDriveTheirLinesInCallOrder() throws Exception {
        Gpio.setDoorLock(true);
        Gpio.setUsbPower(true);
        Gpio.setRfidPower(true);
        Gpio.setDebugLed(false);
        Gpio.setRfSwitchOne(true);
        Gpio.setRfSwitchTwo(false);
        // Door lock, USB power, RFID power and the debug LED read inverted (true gives 0, false
        // gives 1), while the two RF switches follow their argument.
        assertEquals("0", line("gpiochip0", 18));
        assertEquals("0", line("gpiochip3", 30));
        assertEquals("0", line("gpiochip3", 31));
        assertEquals("1", line("gpiochip4", 5));
        assertEquals("1", line("gpiochip5", 2));
        assertEquals("0", line("gpiochip2", 27));

        Gpio.setDoorLock(false);
        Gpio.setUsbPower(false);
        Gpio.setRfSwitchOne(false);
        Gpio.setRfSwitchTwo(true);
        // The last call to a line wins: true then false leaves it at 0.
        Gpio.setRfSwitchTwo(false);
        assertEquals("1", line("gpiochip0", 18));
        assertEquals("1", line("gpiochip3", 30));
        assertEquals("0", line("gpiochip5", 2));
        assertEquals("0", line("gpiochip2", 27));
    }

    @Test
    public void boardSerialFallsBackToBuildSerialWithoutOneWireBus() throws Exception {
        assertEquals(Build.SERIAL, SerialNumber.getBoardSerial());
    }
}
