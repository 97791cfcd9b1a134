// Stand-in for small androidx helpers (not served by Maven Central) that EngineManager calls.
package unnamed;

public final class Helpers {
    public static String concat(String first, String second) {
        return first.concat(second);
    }

    /** Takes a value that the caller has no further use for. */
    public static void consume(Object value) {
    }
}
