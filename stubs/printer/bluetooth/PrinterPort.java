package printer.bluetooth;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the printer maker's port library, which can't be had here. Instead of LAN and
 * Bluetooth printers it reaches the SimulatedPrinter objects plugged into it: a port hands the
 * bytes written to it to its printer and keeps the printer's answers until they are read.
 */
public class PrinterPort {
    private static final List<SimulatedPrinter> pluggedPrinters = new CopyOnWriteArrayList<>();

    private final SimulatedPrinter printer;
    private final ByteArrayOutputStream answers = new ByteArrayOutputStream();
    private boolean released = false;

    private PrinterPort(SimulatedPrinter printer) {
        this.printer = printer;
    }

    static void plug(SimulatedPrinter printer) {
        pluggedPrinters.add(printer);
    }

    static void unplug(SimulatedPrinter printer) {
        pluggedPrinters.remove(printer);
    }

    public static PrinterPort getPort(String portName, String portSettings, int timeoutMillis) throws PrinterException {
        for (SimulatedPrinter printer : pluggedPrinters) {
            if (printer.portName.equals(portName)) {
                printer.portSettings = portSettings;
                return new PrinterPort(printer);
            }
        }
        throw new PrinterException("No printer answers on " + portName);
    }

    public static void releasePort(PrinterPort port) throws PrinterException {
        if (port != null) {
            port.released = true;
        }
    }

    public static List<PortInfo> searchPrinter(String prefix) throws PrinterException {
        List<PortInfo> found = new ArrayList<>();
        for (SimulatedPrinter printer : pluggedPrinters) {
            if (printer.portName.startsWith(prefix)) {
                found.add(new PortInfo(printer.portName, printer.macAddress, printer.modelName));
            }
        }
        return found;
    }

    /**
     * The printer behind this port, while the port is held and the printer plugged in.
     */
    SimulatedPrinter printer() throws PrinterException {
        if (released || !pluggedPrinters.contains(printer)) {
            throw new PrinterException("The printer on " + printer.portName + " does not answer.");
        }
        return printer;
    }

    public synchronized void writePort(byte[] data, int offset, int length) throws PrinterException {
        byte[] answer = printer().receive(data, offset, length);
        answers.write(answer, 0, answer.length);
    }

    /**
     * Copies up to length bytes of the printer's answers into buffer, and returns how many.
     */
    public synchronized int readPort(byte[] buffer, int offset, int length) throws PrinterException {
        printer();
        byte[] pending = answers.toByteArray();
        int count = Math.min(length, pending.length);
        System.arraycopy(pending, 0, buffer, offset, count);
        answers.reset();
        answers.write(pending, count, pending.length - count);
        return count;
    }

    /**
     * The model name and firmware version; a printer built without a firmware version gives none.
     */
    public Map<String, String> getFirmwareInformation() throws PrinterException {
        SimulatedPrinter printer = printer();
        if (printer.firmwareVersion == null)
            throw new PrinterException("No firmware information from " + printer.portName);
        Map<String, String> information = new HashMap<>();
        information.put("ModelName", printer.modelName);
        information.put("FirmwareVersion", printer.firmwareVersion);
        return information;
    }
}
