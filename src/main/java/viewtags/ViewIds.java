/*
 * Holds the int that ViewTags.setOwner uses as the view tag key.
 */
package viewtags;

public abstract class ViewIds {
    public static int value;

    static {
        value = 2131296773;
    }
}
