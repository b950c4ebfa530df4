package data;

/**
 * A ringtone given to a phone number: the number, the ringtone's title and its Uri.
 */
public class ContactRingtone {
    private final String number;
    private final String name;
    private final String uri;

    public ContactRingtone(String number, String name, String uri) {
        this.number = number;
        this.name = name;
        this.uri = uri;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getUri() {
        return uri;
    }
}
