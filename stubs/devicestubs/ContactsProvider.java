/*
 * Stand-in for the device's Contacts provider (authority "com.android.contacts") for runs under
 * Robolectric, which has none. It keeps its rows in memory.
 *
 * Register it before starting a screen:
 *   ContactsProvider p = Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
 * Add phone rows with insert(Phone.CONTENT_URI, values) holding Phone.DISPLAY_NAME, Phone.NUMBER,
 * optionally Phone.PHOTO_URI and Phone.CONTACT_ID (rows with the same CONTACT_ID are numbers of one
 * contact; without it each row gets a new contact).
 *
 * Served:
 * - query Phone.CONTENT_URI (or .../data/phones/#): columns _id, contact_id, display_name, data1
 *   (number), photo_uri, custom_ringtone; projection and a "column [ASC|DESC]" sort order.
 * - query Contacts.CONTENT_URI (or .../contacts/#): _id, display_name, photo_uri, custom_ringtone.
 * - update Contacts.CONTENT_URI/#: sets the given columns (e.g. Contacts.CUSTOM_RINGTONE) on the contact.
 */
package devicestubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Phone rows live in a list and contacts in a map keyed by contact id, and query copies each
 * contact's custom ringtone onto its phone rows. Unlike the device's provider, which filters and
 * sorts in SQL, this stub ignores selection and selectionArgs and sorts on one column with values
 * compared as strings, so an _id of 10 sorts before 9.
 */
public class ContactsProvider extends ContentProvider {

    private static final int PHONES = 1;
    private static final int PHONE_ID = 2;
    private static final int CONTACTS = 3;
    private static final int CONTACT_ID = 4;

    private static final String[] PHONE_COLUMNS = {Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME,
            Phone.NUMBER, Phone.PHOTO_URI, Phone.CUSTOM_RINGTONE};
    private static final String[] CONTACT_COLUMNS = {Contacts._ID, Contacts.DISPLAY_NAME,
            Contacts.PHOTO_URI, Contacts.CUSTOM_RINGTONE};

    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        matcher.addURI(ContactsContract.AUTHORITY, "data/phones/#", PHONE_ID);
        matcher.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        matcher.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT_ID);
    }

    private final List<ContentValues> phones = new ArrayList<>();
    private final Map<Long, ContentValues> contacts = new LinkedHashMap<>();
    private long nextPhoneId = 1;
    private long nextContactId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        if (matcher.match(uri) != PHONES) throw new UnsupportedOperationException("insert " + uri);
        ContentValues row = new ContentValues(values);
        Long contactId = row.getAsLong(Phone.CONTACT_ID);
        if (contactId == null) contactId = nextContactId;
        nextContactId = Math.max(nextContactId, contactId + 1);
        row.put(Phone.CONTACT_ID, contactId);
        row.put(Phone._ID, nextPhoneId++);
        ContentValues contact = contacts.get(contactId);
        if (contact == null) {
            contact = new ContentValues();
            contact.put(Contacts._ID, contactId);
            contact.put(Contacts.DISPLAY_NAME, row.getAsString(Phone.DISPLAY_NAME));
            contact.put(Contacts.PHOTO_URI, row.getAsString(Phone.PHOTO_URI));
            contacts.put(contactId, contact);
        }
        phones.add(row);
        notifyChange(uri);
        return ContentUris.withAppendedId(Phone.CONTENT_URI, row.getAsLong(Phone._ID));
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<ContentValues> rows = new ArrayList<>();
        String[] columns;
        switch (matcher.match(uri)) {
            case PHONES:
            case PHONE_ID:
                columns = PHONE_COLUMNS;
                for (ContentValues phone : phones) {
                    if (matcher.match(uri) == PHONE_ID && phone.getAsLong(Phone._ID) != ContentUris.parseId(uri)) continue;
                    ContentValues row = new ContentValues(phone);
                    row.put(Phone.CUSTOM_RINGTONE, contacts.get(phone.getAsLong(Phone.CONTACT_ID)).getAsString(Contacts.CUSTOM_RINGTONE));
                    rows.add(row);
                }
                break;
            case CONTACTS:
                columns = CONTACT_COLUMNS;
                rows.addAll(contacts.values());
                break;
            case CONTACT_ID:
                columns = CONTACT_COLUMNS;
                ContentValues contact = contacts.get(ContentUris.parseId(uri));
                if (contact != null) rows.add(contact);
                break;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
        if (sortOrder != null && !sortOrder.trim().isEmpty()) {
            String[] parts = sortOrder.trim().split("\\s+");
            Comparator<ContentValues> order = Comparator.comparing(row -> row.getAsString(parts[0]),
                    Comparator.nullsFirst(Comparator.<String>naturalOrder()));
            if (parts.length > 1 && parts[1].equalsIgnoreCase("DESC")) order = order.reversed();
            rows.sort(order);
        }
        if (projection == null) projection = columns;
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (matcher.match(uri) != CONTACT_ID) throw new UnsupportedOperationException("update " + uri);
        ContentValues contact = contacts.get(ContentUris.parseId(uri));
        if (contact == null) return 0;
        contact.putAll(values);
        notifyChange(uri);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Unlike the device's Contacts provider, which deletes contacts and data rows, this stub
        // supports no deletion and always throws.
        throw new UnsupportedOperationException("delete " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // The device's provider returns a MIME type for the URIs it serves, while this stub
        // returns null for every uri.
        return null;
    }

    private void notifyChange(Uri uri) {
        if (getContext() != null) getContext().getContentResolver().notifyChange(uri, null);
    }
}
