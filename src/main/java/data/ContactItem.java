/*
 * Holds one row's values in private fields behind plain getters and setters that do no checking,
 * so every String field stays null until its setter runs.
 */
package data;

/**
 * One listed phone number of a contact, with the ringtone stored for it, if any.
 */
public class ContactItem {
    private String id;
    private String name;
    private String number;
    private String uri;
    private String ringtoneName;
    /**
     * Starts false on every new item and changes only through setSelected; nothing here ties it to
     * the other fields.
     */
    private boolean selected;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setRingtoneName(String ringtoneName) {
        this.ringtoneName = ringtoneName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
