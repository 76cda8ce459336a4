package text;

/** Message and capacity helpers of the primitive lists and byte strings. */
public final class ListMessages {
    private ListMessages() {}

    /** prefix, index, then label and size: "Index:3, Size:2". */
    public static String buildMessage(String prefix, int index, int size, String label) {
        return prefix + index + label + size;
    }

    /** The capacity a full array grows to: size * multiplier / divisor + extra. */
    public static int grownCapacity(int size, int multiplier, int divisor, int extra) {
        return size * multiplier / divisor + extra;
    }

    /** label followed by the index: "Index < 0: -1". */
    public static String indexMessage(int index, String label) {
        return label + index;
    }
}
