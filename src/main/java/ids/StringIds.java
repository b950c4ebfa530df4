/*
 * Holds one public static int, assigned once when the class initializes.
 */
package ids;

public abstract class StringIds {
    public static int value;

    static {
        value = 2131820749;
    }
}
