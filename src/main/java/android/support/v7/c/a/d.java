/*
 * Helpers that store one value at an index and grow the array when the index is past the end,
 * returning the array the caller must keep using from then on.
 */
package android.support.v7.c.a;

import java.lang.reflect.Array;

final class d {
    /**
     * True when assertions are disabled for this class, so the bounds checks below run only with
     * assertions on.
     */
    private static boolean a;

    static {
        boolean disabled;
        if (d.class.desiredAssertionStatus()) {
            disabled = false;
        } else {
            disabled = true;
        }
        a = disabled;
    }

    private d() {
    }

    private static int a(int size) {
        // New length: 8 for sizes up to 4, else double, so index 20 gives 40. With index at most
        // the old length, the result always has room for it: 5 fits in 8, and 2n exceeds n for n
        // above 4.
        return size <= 4 ? 8 : size << 1;
    }

    public static int[] a(int[] array, int index, int value) {
        if (!a) {
            if (index > array.length) {
                throw new AssertionError();
            }
        }
        if (index + 1 > array.length) {
            int[] grown = new int[a(index)];
            System.arraycopy(array, 0, grown, 0, index);
            array = grown;
        }
        array[index] = value;
        return array;
    }

    public static Object[] a(Object[] array, int index, Object element) {
        if (!a) {
            if (index > array.length) {
                throw new AssertionError();
            }
        }
        if (index + 1 > array.length) {
            // Array.newInstance keeps the component type, so an int[][] grows into an int[][]
            // rather than an Object[].
            Object[] grown = (Object[]) Array.newInstance(array.getClass().getComponentType(), a(index));
            System.arraycopy(array, 0, grown, 0, index);
            array = grown;
        }
        array[index] = element;
        return array;
    }
}
