package printer.bluetooth;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a printer, which this machine lacks. Built with its port name, MAC address, model
 * name and firmware version, it is plugged into PrinterPort and answers what is written to it:
 * ESC GS NUL NUL with its model and firmware version, and, once the "///" escape has put its
 * Bluetooth module in command mode, the AT commands that read and write its Bluetooth settings.
 */
public class SimulatedPrinter {
    private static final String OK = "\r\nOK\r\n";
    private static final String ERROR = "\r\nERROR\r\n";
    private static final String FIRMWARE_QUERY = "\u001b\u001d\u0000\u0000";

    final String portName;
    final String macAddress;
    final String modelName;
    final String firmwareVersion;
    /**
     * The module's settings, keyed by the AT command that reads and writes them, each held as the
     * command writes it, for example AGLN holds "\"Name\"" and ADIPS "\"Name\",0".
     */
    public final Map<String, String> settings = new ConcurrentHashMap<>();
    /**
     * Every command line received, in order.
     */
    public final List<String> commands = new CopyOnWriteArrayList<>();
    /**
     * The port settings of the last port opened to this printer.
     */
    public volatile String portSettings = null;
    private final StringBuilder received = new StringBuilder();
    private boolean commandMode = false;

    public SimulatedPrinter(String portName, String macAddress, String modelName, String firmwareVersion) {
        this.portName = portName;
        this.macAddress = macAddress;
        this.modelName = modelName;
        this.firmwareVersion = firmwareVersion;
        settings.put("AILBA", macAddress.replace(":", ""));
        settings.put("AILTI", "1,11");
        settings.put("AGLN", "\"" + modelName + "\"");
        settings.put("ADIPS", "\"" + modelName + "\",0");
        settings.put("ADDCP", "255");
        settings.put("ADNRP", "0");
        settings.put("ADWDRP", "0,000000000000,0,0,\"\"");
        settings.put("AGSM", "4");
        settings.put("AGFP", "\"1234\"");
        settings.put("AGPM", "2");
    }

    public void plug() {
        PrinterPort.plug(this);
    }

    public void unplug() {
        PrinterPort.unplug(this);
    }

    /**
     * Takes the bytes written to the printer and returns its answers to them.
     */
    synchronized byte[] receive(byte[] data, int offset, int length) {
        received.append(new String(data, offset, length, StandardCharsets.ISO_8859_1));
        StringBuilder answers = new StringBuilder();
        while (true) {
            if (received.indexOf("///") == 0) {
                commandMode = true;
                received.delete(0, 3);
            } else if (received.indexOf(FIRMWARE_QUERY) == 0) {
                answers.append(modelName).append(" Ver").append(firmwareVersion).append("\n\0");
                received.delete(0, FIRMWARE_QUERY.length());
            } else if (received.indexOf("\r") >= 0) {
                String line = received.substring(0, received.indexOf("\r"));
                received.delete(0, line.length() + 1);
                answers.append(answer(line));
            } else {
                return answers.toString().getBytes(StandardCharsets.ISO_8859_1);
            }
        }
    }

    private String answer(String line) {
        commands.add(line);
        if (!commandMode || !line.startsWith("AT*")) {
            return ERROR;
        }
        String command = line.substring(3);
        if (command.equals("ADDM")) {
            commandMode = false;
            return OK;
        }
        if (command.endsWith("?") && settings.containsKey(command.substring(0, command.length() - 1))) {
            String key = command.substring(0, command.length() - 1);
            return "\r\n*" + key + ":" + settings.get(key) + "\r\n" + OK;
        }
        int equals = command.indexOf('=');
        if (equals > 0 && command.endsWith(",1") && settings.containsKey(command.substring(0, equals))) {
            settings.put(command.substring(0, equals), command.substring(equals + 1, command.length() - 2));
            return OK;
        }
        return ERROR;
    }
}
