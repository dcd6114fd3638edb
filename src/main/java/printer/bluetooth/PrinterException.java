package printer.bluetooth;

/**
 * Thrown by every printer call that fails; the message says why.
 */
public class PrinterException extends Exception {
    public PrinterException(String message) {
        super(message);
    }
}
