/*
 * Robolectric tests of the contacts picker screen, run against a stub contacts provider and a
 * fixed 360x800 dp screen. Each test seeds phone rows, opens the screen with a media URI and title
 * as the set screen passes them, and polls until the progress layout is gone. The helpers render
 * the RecyclerView's laid-out rows as text, tap rows by adapter position and read each contact's
 * custom ringtone back from the provider. Tests check number normalization, de-duplication and
 * sorting, search, selection, and that saving writes the ringtone both to the provider and to
 * RingtoneStore.
 */
package com.ralrodor.ring.tone.maker.creator.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrodor.ring.tone.maker.creator.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import data.ContactItem;
import data.ContactRingtone;
import data.RingtoneStore;
import devicestubs.ContactsProvider;

/**
 * rows() only reads laid-out children, so the fixed screen size has to leave room for every row of
 * the seeded list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ContactsActivityTest {
    /**
     * The URI the screen is started with and the value expected in each saved contact's custom
     * ringtone.
     */
    private static final String TONE = "content://media/external/audio/media/7";
    private ContactsProvider contacts;

    @Before
    public void setUp() {
        // The provider instance is kept so the tests can insert phone rows into it directly.
        contacts = Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
    }

    /** Four contacts: Adam has two numbers, Carl's number is listed twice with spaces and dashes. */
    private void addFourContacts() {
        // Six phone rows give five list rows: Adam keeps both of his numbers, while Carl's
        // "555-0104" and "555 01 04" both normalize to 5550104 and are shown once.
        addPhone(1, "Zoe", "+1 555-0100");
        addPhone(2, "Adam", "555 0101");
        addPhone(2, "Adam", "555-0102");
        addPhone(3, "Carl", "555-0104");
        addPhone(3, "Carl", "555 01 04");
        addPhone(4, "Bob", "+44 20 7946-0958");
    }

    private void addPhone(long contactId, String name, String number) {
        ContentValues values = new ContentValues();
        values.put(Phone.CONTACT_ID, contactId);
        values.put(Phone.DISPLAY_NAME, name);
        values.put(Phone.NUMBER, number);
        // Each phone row also gets a photo URI built from its contact id.
        values.put(Phone.PHOTO_URI, "content://com.android.contacts/contacts/" + contactId + "/photo");
        contacts.insert(Phone.CONTENT_URI, values);
    }

    /**
     * Polls for up to 10 seconds of real time, sleeping 20 ms and advancing the looper 100 ms each
     * round. Work finishing off the main thread is picked up this way. The final assert fails the
     * test on timeout.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    /** Starts the screen as the set screen does and waits for the list to load. */
    private ContactsActivity open() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactsActivity.class)
                .putExtra("contactEdit", TONE).putExtra("title", "My tone");
        ContactsActivity activity = Robolectric.buildActivity(ContactsActivity.class, intent).setup().get();
        waitFor(() -> activity.findViewById(R.id.progressLayout).getVisibility() == View.GONE);
        return activity;
    }

    /** The shown rows as "name number", with " *" on checked rows. */
    private static List<String> rows(ContactsActivity activity) {
        // Lets pending adapter updates lay out before the children are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each row becomes "name number", with " *" added when its check box is checked, so
            // "Bob +442079460958 *" means Bob is selected.
            rows.add(((TextView) row.findViewById(R.id.nameText)).getText() + " " + ((TextView) row.findViewById(R.id.numberText)).getText()
                    + (((CheckBox) row.findViewById(R.id.itemCheckBox)).isChecked() ? " *" : ""));
        }
        return rows;
    }

    private static void tapRow(ContactsActivity activity, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // the tap needs the row on screen.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private Map<String, String> ringtonesByName() {
        Map<String, String> ringtones = new HashMap<>();
        // Maps display name to custom ringtone; a contact with none maps to null, and an absent
        // name also reads as null.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Contacts.CONTENT_URI,
                new String[]{Contacts.DISPLAY_NAME, Contacts.CUSTOM_RINGTONE}, null, null, null)) {
            while (c.moveToNext()) ringtones.put(c.getString(0), c.getString(1));
        }
        return ringtones;
    }

    @Test
    public void listsEachNormalizedNumberOnceSortedByName() throws Exception {
        addFourContacts();
        ContactsActivity activity = open();
        // Sorted by name, with spaces and dashes removed and a leading plus kept: "+44 20
        // 7946-0958" becomes "+442079460958".
        assertEquals(Arrays.asList("Adam 5550101", "Adam 5550102", "Bob +442079460958", "Carl 5550104", "Zoe +15550100"), rows(activity));
        // With rows loaded the empty view is INVISIBLE, while clearing a search later leaves it
        // GONE, so the test checks each state separately.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void noContactsShowsEmptyView() throws Exception {
        ContactsActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyView).getVisibility());
        assertEquals(0, rows(activity).size());
    }

    @Test
    public void searchFiltersByNameOrNumberIgnoringCase() throws Exception {
        addFourContacts();
        ContactsActivity activity = open();
        EditText search = activity.findViewById(R.id.searchInput);
        // "ADA" matches Adam regardless of case, and "0958" matches the end of Bob's normalized
        // number.
        search.setText("ADA");
        assertEquals(Arrays.asList("Adam 5550101", "Adam 5550102"), rows(activity));
        search.setText("0958");
        assertEquals(Arrays.asList("Bob +442079460958"), rows(activity));
        search.setText("nobody");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyView).getVisibility());
        search.setText("");
        // Clearing the search brings back all five rows.
        assertEquals(5, rows(activity).size());
        assertEquals(View.GONE, activity.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void selectAllTogglesVisibleRowsAndRowTapTogglesOne() throws Exception {
        addFourContacts();
        ContactsActivity activity = open();
        CheckBox selectAll = activity.findViewById(R.id.selectAllCheckBox);
        // Select all checks every visible row, and a second click unchecks them all.
        selectAll.performClick();
        assertEquals(5, rows(activity).stream().filter(r -> r.endsWith(" *")).count());
        assertTrue(selectAll.isChecked());
        selectAll.performClick();
        assertEquals(0, rows(activity).stream().filter(r -> r.endsWith(" *")).count());
        assertFalse(selectAll.isChecked());
        // Position 2 of the sorted list is Bob.
        tapRow(activity, 2);
        assertEquals("Bob +442079460958 *", rows(activity).get(2));
        tapRow(activity, 2);
        assertEquals("Bob +442079460958", rows(activity).get(2));
    }

    @Test
    public void saveWritesRingtoneOnSelectedContactsAndMarksThemOnReopen() throws Exception {
        addFourContacts();
        ContactsActivity activity = open();
        // Selects Bob (position 2) and Zoe (position 4).
        tapRow(activity, 2);
        tapRow(activity, 4);
        activity.findViewById(R.id.saveButton).performClick();
        waitFor(activity::isFinishing);
        assertEquals("Ringtone saved", ShadowToast.getTextOfLatestToast());
        Map<String, String> ringtones = ringtonesByName();
        assertEquals(TONE, ringtones.get("Bob"));
        assertEquals(TONE, ringtones.get("Zoe"));
        assertEquals(null, ringtones.get("Adam"));
        assertEquals(null, ringtones.get("Carl"));

        List<String> stored = new ArrayList<>();
        // getAll() yields untyped objects that are cast here. Each record holds the normalized
        // number, the title passed in the intent and the tone URI.
        for (Object o : new RingtoneStore(RuntimeEnvironment.getApplication()).getAll()) {
            ContactRingtone r = (ContactRingtone) o;
            stored.add(r.getNumber() + " " + r.getName() + " " + r.getUri());
        }
        assertTrue(stored.contains("+442079460958 My tone " + TONE));
        assertTrue(stored.contains("+15550100 My tone " + TONE));

        ContactsActivity reopened = open();
        // Reads ContactItem's private uri field by reflection; it is non-null for contacts that
        // already have a stored ringtone.
        Field uri = ContactItem.class.getDeclaredField("uri");
        uri.setAccessible(true);
        List<String> marked = new ArrayList<>();
        for (Object o : reopened.visibleContacts) {
            if (uri.get(o) != null) marked.add(((ContactItem) o).getName());
        }
        // Only the two saved contacts are marked, in list order.
        assertEquals(Arrays.asList("Bob", "Zoe"), marked);

        tapRow(reopened, 2); // saving Bob again updates his record
        reopened.findViewById(R.id.saveButton).performClick();
        waitFor(reopened::isFinishing);
        // The store still holds two records, so saving a contact that is already stored replaces
        // its record rather than adding one.
        assertEquals(2, new RingtoneStore(RuntimeEnvironment.getApplication()).getAll().size());
    }

    @Test
    public void saveSkipsSelectedRowsHiddenBySearch() throws Exception {
        addFourContacts();
        ContactsActivity activity = open();
        // Adam is selected first, then the search narrows the list to Zoe and she is tapped at the
        // new position 0.
        tapRow(activity, 0);
        ((EditText) activity.findViewById(R.id.searchInput)).setText("zoe");
        tapRow(activity, 0);
        activity.findViewById(R.id.saveButton).performClick();
        waitFor(activity::isFinishing);
        // The save covers only Zoe; Adam's selection, hidden by the search, is not written.
        assertEquals(TONE, ringtonesByName().get("Zoe"));
        assertEquals(null, ringtonesByName().get("Adam"));
    }

    @Test
    public void saveWithNoneSelectedToastsAndStays() throws Exception {
        addFourContacts();
        ContactsActivity activity = open();
        activity.findViewById(R.id.saveButton).performClick();
        // Waits for the toast instead of finishing, and afterwards no contact has a ringtone.
        waitFor(() -> "No contact selected".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertTrue(ringtonesByName().values().stream().allMatch(r -> r == null));
    }
}
