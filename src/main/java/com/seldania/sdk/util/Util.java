package com.seldania.sdk.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Utility methods.
 *
 */
public final class Util {

    private static final int BUF_SIZE = 2048;

    public static String toString(InputStream in) throws IOException {
        // Decodes with the platform default charset.
        return new String(toByteArray(in));
    }

    public static byte[] toByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    /**
     * Neither stream is closed. Reads until end of stream and returns the number of bytes copied.
     */
    public static long copy(InputStream from, OutputStream to) throws IOException {
        byte[] buf = new byte[BUF_SIZE];
        long total = 0;
        while (true) {
            // A read may return fewer bytes than the buffer holds, so only r bytes are written.
            int r = from.read(buf);
            if (r == -1) {
                break;
            }
            to.write(buf, 0, r);
            total += r;
        }
        return total;
    }

    /**
     * Joins an array or arguments into a single string, where each new element is
     * separated with the {@code separator} supplied. Similar to Python's ", ".join()
     * method for strings. Null elements are joined as empty strings.
     * @param separator String which should separate all elements.
     * @param elementsToJoin The elements to join. Objects on which toString() is called
     * when this method is invoked.
     * @return A String with all elements joined into a single string.
     */
    public static <T> String join(String separator, T... elementsToJoin) {
        StringBuilder sb = new StringBuilder();

        // The separator goes before every element except the first. For example, join(", ", "a",
        // null, 3) gives "a, , 3", and no elements give an empty result.
        String usedSeparator = "";
        for (T element : elementsToJoin) {
            sb.append(usedSeparator).append(
                element == null ? "" : element.toString());
            // Replace separator with next separator
            usedSeparator = separator;
        }

        return sb.toString();
    }

    /**
     * Helper method to quickly create maps containing Strings in a more readable fashion.
     * A trailing key without a value is ignored.
     * @param keysAndValuesAlternating String objects which contains keys and values in the following
     *                  order: keySetA, valueSetA, keySetB, ...
     * @return A map containing the given keys mapped to the values following them.
     */
    public static Map<String, String> mapWithKeysValues(String... keysAndValuesAlternating) {
        // Integer division drops a trailing key, so ("a", "1", "b") gives {a=1}. A repeated key
        // keeps its last value.
        Map<String, String> map = new HashMap<String, String>(keysAndValuesAlternating.length / 2);
        for (int i = 0; i < keysAndValuesAlternating.length / 2; i++) {
            map.put(keysAndValuesAlternating[2 * i], keysAndValuesAlternating[2 * i + 1]);
        }
        return map;
    }

    /**
     * Returns a new map where the keys and values from the maps {@code first} and {@code second}
     * are merged.
     * The entries from {@code second} replace the entries from {@code first}.
     * @param first A map containing String keys and Strings values.
     * @param second Additional map containing String keys and Strings values.
     * @return The keys and values from the maps {@code first} and {@code second} merged.
     */
    public static Map<String, String> mergeMaps(Map<String, String> first, Map<String, String> second) {
        // first is copied into a new map, so neither input is modified.
        HashMap<String, String> res = new HashMap<String, String>(first);
        res.putAll(second);
        return res;
    }
    
    /**
     * Creates a linked list containing the objects passed as arguments.
     * Can be used instead of Arrays.asList(), since the linked list to be returned
     * is modifiable (e.g. {@link LinkedList#removeFirst()}).
     * @param arrayContents Objects to be placed in the linked list.
     * @return A new linked list containing {@code arrayContents} in that order.
     */
    public static <T> LinkedList<T> asLinkedList(T... arrayContents) {
        LinkedList<T> list = new LinkedList<T>();
        for (T t : arrayContents) {
            list.add(t);
        }
        return list;
    }

}
