/**
 * Prints each message to standard output after a fixed trace prefix.
 */
public final class TraceLog {
    
    public static void log(String message) {
        System.out.print("Trace > ");
        System.out.println(message);
    }
}
