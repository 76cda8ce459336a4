package strings;

/** Joins text parts in order, without separators. */
public final class TextJoiner {
    private TextJoiner() {}

    public static String join(String... parts) {
        StringBuilder joined = new StringBuilder();
        for (String part : parts) {
            joined.append(part);
        }
        return joined.toString();
    }
}
