/*
 * Argument checks that return their input so they can be used inline; failures throw without a
 * message.
 */
package util.pool;

public abstract class Preconditions {
    public static int checkNonNegative(int value) {
        if (value < 0) {
            throw new IllegalArgumentException();
        }

        return value;
    }

    public static Object requireNonNull(Object obj) {
        if (obj == null) {
            throw new NullPointerException();
        }

        return obj;
    }
}

//end class
