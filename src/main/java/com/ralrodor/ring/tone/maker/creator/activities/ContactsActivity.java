/*
 * Lets the user pick phone contacts and give them the ringtone passed in through the intent. On
 * create, a one-item RxJava stream runs on an io thread. It rebuilds the number-to-ringtone maps
 * from RingtoneStore, then reads the phone contacts into allContacts and visibleContacts,
 * deduplicated by stripped number. When that completes, the main thread attaches ContactsAdapter.
 * The search box refills visibleContacts from allContacts, while row clicks and the select-all
 * checkbox flip selection flags on the shared ContactItem objects. The save button starts
 * SaveRingtonesTask, which reads visibleContacts, title and the edit URI straight from this
 * activity's fields.
 */
package com.ralrodor.ring.tone.maker.creator.activities;

import com.ralrodor.ring.tone.maker.creator.R;
import common.TaskExecutor;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrodor.ring.tone.maker.creator.layoutmanager.LinearLayoutManagerWrapper;

import data.ContactItem;
import data.ContactRingtone;
import data.RingtoneStore;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ContactsActivity extends AppCompatActivity {

    private InputMethodManager inputMethodManager;

    private EditText searchInput;
    /**
     * Keyed by the number as stored in RingtoneStore, with the stored ringtone URI as value;
     * loadContacts looks numbers up with spaces and dashes removed, so a hit needs the stored
     * number in that same form.
     */
    private HashMap ringtoneUriMap;
    /**
     * Same keys as ringtoneUriMap, holding the stored ringtone name for each number.
     */
    private HashMap ringtoneNameMap;
    private WeakReference activityRef;
    /**
     * Stripped numbers already turned into rows during the current loadContacts pass; cleared at
     * its start so duplicates are judged per load.
     */
    private final ArrayList seenNumbers = new ArrayList<>();
    private RelativeLayout emptyView;
    private ContactsActivity.ContactsAdapter adapter;
    private CheckBox selectAllCheckBox;
    /**
     * Not a count of checked rows: onSelectAllClicked uses it as a toggle, where nonzero means the
     * next click selects every visible row. It is set to the visible size after loading.
     */
    private int selectedCount;
    private RecyclerView recyclerView;

    public MediaPlayer mediaPlayer = null;
    /**
     * -1 means no row is marked as playing; each row click redraws this position and then resets
     * it to -1.
     */
    public int playingPosition = -1;
    public ArrayList tempList;
    private RelativeLayout progressLayout;
    String ringtoneId;
    /**
     * Parsed from the "contactEdit" extra; SaveRingtonesTask writes its string form as
     * CUSTOM_RINGTONE on each saved contact, and editUriString is what it keeps in RingtoneStore.
     */
    Uri editUri;
    String editUriString;
    String title;
    /**
     * Non-null while a save is pending; onSaveClicked ignores clicks until showResultToast sets it
     * back to null.
     */
    TaskExecutor.Task saveTask;
    RingtoneStore ringtoneStore;


    RelativeLayout footerLayout;

    /**
     * Holds the loader subscription so onDestroy can dispose it and stop onComplete from touching
     * views after destruction.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Rows currently shown, indexed by both the adapter and the save task. It holds the same
     * ContactItem objects as allContacts, so a selection survives filtering.
     */
    final ArrayList visibleContacts = new ArrayList<>();
    /**
     * The full loaded list; filter always rebuilds visibleContacts from it.
     */
    private final ArrayList allContacts = new ArrayList<>();
    /**
     * Incremented by SaveRingtonesTask for each contact it updates; nothing here resets it, so it
     * adds up across saves for the life of the activity.
     */
    int savedCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        // If any setup step throws, the exception is printed and the steps after it, including
        // listener wiring, do not run.
        try {
            activityRef = new WeakReference(this);

            recyclerView = findViewById(R.id.recyclerView);
            ImageView backButton = findViewById(R.id.backButton);
            emptyView = findViewById(R.id.emptyView);

            ImageView saveButton = findViewById(R.id.saveButton);
            progressLayout = findViewById(R.id.progressLayout);
            footerLayout = findViewById(R.id.footerLayout);

            selectAllCheckBox = findViewById(R.id.selectAllCheckBox);

            // Both extras are inputs for saving: the URI becomes each chosen contact's ringtone
            // and the title is the name stored with it in RingtoneStore.
            editUri = Uri.parse(getIntent().getStringExtra("contactEdit"));
            title = getIntent().getExtras().getString("title");
            editUriString = editUri.toString();
            backButton.setOnClickListener(this::onBackClicked);
            // The maps must exist before the loader runs, because refreshRingtoneMaps clears them
            // first.
            ringtoneUriMap = new HashMap();
            ringtoneNameMap = new HashMap();
            ringtoneStore = new RingtoneStore(getApplicationContext());
            searchInput = findViewById(R.id.searchInput);


            AppCompatImageView searchButton = findViewById(R.id.searchButton);
            inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // Contacts are loaded off the main thread, then the list is shown on the main thread
            disposables.add((Disposable) createLoader().map(input -> loadContactsFor((String) input)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver() {

                // Called at subscription, before the io work starts, so the progress layout is
                // visible while contacts load.
                @Override
                protected void onStart() {
                    super.onStart();
                    progressLayout.setVisibility(View.VISIBLE);
                }

                // The adapter is created only here, so it stays null until loading ends; the text
                // watcher checks for null because of this. Resetting selectedCount to the visible
                // size makes the first select-all click select everything.
                @Override
                public void onComplete() {
                    try {
                        selectedCount = visibleContacts.size();
                        progressLayout.setVisibility(View.GONE);
                        adapter = new ContactsAdapter(ContactsActivity.this);
                        recyclerView.setLayoutManager(new LinearLayoutManagerWrapper(getApplicationContext()));
                        recyclerView.setAdapter(adapter);
                        if (visibleContacts.size() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable e) {
                }

                // The lists are filled as a side effect of loadContactsFor, so the emitted empty
                // string carries no data; showing them waits for onComplete.
                @Override
                public void onNext(Object o) {
                    handleResult((String) o);

                }

                public void handleResult(String t) {

                }
            }));

            selectAllCheckBox.setChecked(selectAllCheckBox.isChecked());
            selectAllCheckBox.setOnClickListener(this::onSelectAllClicked);
            saveButton.setOnClickListener(this::onSaveClicked);


            searchButton.setOnClickListener(this::onSearchClick);
            searchInput.setOnClickListener(this::onSearchTouch);
            searchInput.setOnFocusChangeListener((view, hasFocus) -> onSearchFocusChanged(view, hasFocus));
            searchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                // Lowercases the query, stops playback and refilters. Clearing the text makes the
                // field unfocusable; onSearchClick and onSearchTouch restore focusability in touch
                // mode before asking for focus again.
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        String text = searchInput.getText().toString().toLowerCase(Locale.getDefault());
                        if (text.equals("")) {
                            searchInput.setFocusable(false);
                        }
                        if (mediaPlayer != null) if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                        if (adapter != null) adapter.filter(text);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (mediaPlayer != null) if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            if (activityRef != null) {
                activityRef.clear();
                activityRef = null;
            }
            if (disposables != null) {
                disposables.clear();
                disposables.dispose();
                disposables = null;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * SaveRingtonesTask appends a contact id to this URI to build the row it updates.
     * shouldUseContactsUri returns true, so the contacts table URI is used, matching the
     * CONTACT_ID value stored on each item.
     */
    final Uri getContactsUri() {
        return shouldUseContactsUri()
                ? Uri.parse("content://com.android.contacts/contacts")
                : ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    }

    private boolean shouldUseContactsUri() {


        return true;
    }

    /**
     * Runs on the io thread and queries phone rows sorted by display name. A contact with several
     * numbers yields one row per distinct stripped number. If the query throws SecurityException,
     * it is ignored and the lists stay empty, so onComplete shows the empty view.
     */
    private void loadContacts() {
        try {
            seenNumbers.clear();
            String[] projection = {
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.PHOTO_URI,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID
            };

            Cursor phones = null;
            try {
                phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
            } catch (SecurityException ignored) {
            }
            if (phones != null) {
                int nameIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                while (phones.moveToNext()) {
                    try {
                        String name = phones.getString(nameIndex);
                        String phoneNumber = phones.getString(phones.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        // Only spaces and dashes are removed. "555 12-34" and "5551234" both
                        // become "5551234", so only the first of them is kept, but "+1555" and
                        // "1555" stay distinct.
                        String idNumber = phoneNumber.replaceAll(" ", "").replaceAll("-", "");
                        boolean isExists = false;
                        String numberUri = "";
                        boolean isUriExists = false;
                        String numberUriName = "";
                        boolean isUriExistsName = false;
                        // Skip numbers that are already listed
                        for (Object o : seenNumbers) {
                            String savedNumber = String.valueOf(o);
                            if (savedNumber.equals(idNumber)) {
                                isExists = true;
                                break;
                            }
                        }

                        if (!isExists) {
                            seenNumbers.add(idNumber);
                            // Both lookups use the stripped number, which is also the number later
                            // saved to RingtoneStore.
                            String uri = (String) ringtoneUriMap.get(idNumber);
                            String ringtoneName = (String) ringtoneNameMap.get(idNumber);
                            ContactItem contactItem = new ContactItem();
                            contactItem.setName(name);

                            if (uri != null) {
                                isUriExists = true;
                                numberUri = uri;
                            }
                            if (ringtoneName != null) {
                                isUriExistsName = true;
                                numberUriName = ringtoneName;
                            }
                            // A stored ringtone is attached only when both a URI and a name exist
                            // for the number; otherwise the item keeps none.
                            if (isUriExists & isUriExistsName) {
                                contactItem.setUri(numberUri);
                                contactItem.setRingtoneName(numberUriName);
                            }

                            // Index 3 is CONTACT_ID by the projection order above; this id is what
                            // the save task appends to the contacts URI.
                            contactItem.setId(String.valueOf(phones.getLong(3)));
                            contactItem.setNumber(idNumber);
                            contactItem.setSelected(false);
                            // The same object goes into both lists, so selection state set through
                            // one is seen through the other.
                            visibleContacts.add(contactItem);
                            allContacts.add(contactItem);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Per-row exceptions are caught inside the loop, so a bad row skips only itself
                // and the cursor is still closed.
                phones.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Emits one empty string so the map step runs the load exactly once.
     */
    private Observable createLoader() {
        return Observable.just("");
    }

    /**
     * Runs on the io thread and fills both lists before the adapter exists. It returns its
     * argument unchanged, and errors are printed rather than passed down the stream.
     */
    private String loadContactsFor(String args) {
        try {
            refreshRingtoneMaps();
            loadContacts();
            selectedCount = visibleContacts.size();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return args;
    }

    /**
     * The checkbox has already flipped itself by the time this runs, and the next line overrides
     * that flip. Example with 5 visible rows: count 5 means select all and set the count to 0. On
     * the next click the count is 0, so everything is cleared and the count goes back to 5. A
     * search in between keeps the count, so the click after it still selects every visible row.
     */
    private void onSelectAllClicked(View v) {
        try {
            selectAllCheckBox.setChecked(selectedCount != 0);
            if (selectAllCheckBox.isChecked()) {
                // Only rows whose flag actually changes are redrawn.
                for (int i = 0; i < visibleContacts.size(); i++) {
                    ContactItem contactItem = (ContactItem) visibleContacts.get(i);
                    if (!contactItem.isSelected()) {
                        contactItem.setSelected(true);
                        selectAllCheckBox.setChecked(true);
                        adapter.notifyItemChanged(i);
                    }
                }
                selectAllCheckBox.setChecked(true);
                selectedCount = 0;
            } else {
                for (int i = 0; i < visibleContacts.size(); i++) {
                    ContactItem contactItem = (ContactItem) visibleContacts.get(i);
                    if (contactItem.isSelected()) {
                        contactItem.setSelected(false);
                        selectAllCheckBox.setChecked(false);
                        adapter.notifyItemChanged(i);
                    }
                }
                selectAllCheckBox.setChecked(false);
                selectedCount = visibleContacts.size();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onBackClicked(View v) {
        finish();
    }

    /**
     * A second click while a save is pending does nothing, so the same selection is not saved
     * twice at once.
     */
    private void onSaveClicked(View v) {
        if (saveTask == null) {
            saveTask = new SaveRingtonesTask(this);
            TaskExecutor.execute(saveTask);
        }

    }

    /**
     * Restores touch-mode focusability, which the text watcher removes when the query is empty,
     * then requests focus; gaining focus shows the keyboard via onSearchFocusChanged.
     */
    private void onSearchClick(View v) {
        try {
            if (!searchInput.hasFocus()) {
                searchInput.setFocusableInTouchMode(true);
                searchInput.requestFocus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as onSearchClick, for taps on the field itself.
     */
    private void onSearchTouch(View v) {
        try {
            if (!searchInput.hasFocus()) {
                searchInput.setFocusableInTouchMode(true);
                searchInput.requestFocus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ties the soft keyboard to focus: shown when the field gains focus, hidden when it loses it.
     */
    private void onSearchFocusChanged(View view, boolean hasFocus) {
        try {
            if (hasFocus) {
                inputMethodManager.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
            } else {
                inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds both maps from every stored entry. If two entries share a number, the later one
     * overwrites the earlier in each map.
     */
    public void refreshRingtoneMaps() {
        this.ringtoneUriMap.clear();
        this.ringtoneNameMap.clear();
        List ringtones = this.ringtoneStore.getAll();
        for (int i = 0; i < ringtones.size(); i++) {
            ContactRingtone contactRingtone = (ContactRingtone) ringtones.get(i);
            this.ringtoneUriMap.put(contactRingtone.getNumber(), contactRingtone.getUri());
            this.ringtoneNameMap.put(contactRingtone.getNumber(), contactRingtone.getName());
        }
        ringtones.clear();
    }

    /**
     * Binds rows straight from visibleContacts and keeps no list of its own, so every change to
     * that list needs a notify call here.
     */
    private class ContactsAdapter extends RecyclerView.Adapter {
        Context context;
        LayoutInflater inflater;

        ContactsAdapter(Context context) {
            this.context = context;
            tempList = new ArrayList();
            inflater = LayoutInflater.from(context);
        }

        /**
         * Stops playback and redraws the row marked as playing, then flips this row's selection
         * and redraws it so its checkbox matches the flag.
         */
        private void onRowClicked(ContactViewHolder contactHolder, View v) {
            try {
                ContactItem contactItem = (ContactItem) visibleContacts.get(contactHolder.getAdapterPosition());
                if (mediaPlayer != null) if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                notifyItemChanged(playingPosition);
                playingPosition = -1;
                contactItem.setSelected(!contactItem.isSelected());
                notifyItemChanged(contactHolder.getAdapterPosition());
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        /**
         * Same steps as a row click, for the checkbox itself. The checkbox has already toggled its
         * own state, and the rebind sets it from the item's flag.
         */
        private void onItemSelectToggle(ContactViewHolder contactHolder, View v) {
            try {
                ContactItem contactItem = (ContactItem) visibleContacts.get(contactHolder.getAdapterPosition());
                if (mediaPlayer != null) if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                notifyItemChanged(playingPosition);
                playingPosition = -1;
                contactItem.setSelected(!contactItem.isSelected());
                notifyItemChanged(contactHolder.getAdapterPosition());
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        /**
         * Matches the lowercased query as a substring of the number or name. For example, "an"
         * matches "Anna" and "Dan", and "55" matches number "5551234". An empty query restores all
         * contacts in load order.
         */
        private void filter(String text) {
            text = text.toLowerCase(Locale.getDefault());
            visibleContacts.clear();
            if (text.length() == 0) {
                visibleContacts.addAll(allContacts);
                if (emptyView.getVisibility() == View.VISIBLE) emptyView.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            } else {
                for (ContactItem searchContact : (ArrayList<ContactItem>) allContacts) {
                    if (searchContact.getNumber().toLowerCase(Locale.getDefault()).contains(text) || searchContact.getName().toLowerCase(Locale.getDefault()).contains(text))
                        visibleContacts.add(searchContact);
                    if (visibleContacts.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ContactViewHolder contactHolder = (ContactViewHolder) holder;
            ContactItem contactItem = (ContactItem) visibleContacts.get(position);
            contactHolder.nameView.setText(contactItem.getName());
            contactHolder.numberView.setText(contactItem.getNumber());
            contactHolder.checkBox.setChecked(contactItem.isSelected());
            contactHolder.rowLayout.setOnClickListener(v -> onRowClicked(contactHolder, v));
            contactHolder.checkBox.setOnClickListener(v -> onItemSelectToggle(contactHolder, v));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_contact, null);
            return new ContactViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return visibleContacts.size();
        }

        class ContactViewHolder extends RecyclerView.ViewHolder {
            private final TextView numberView;
            private final TextView nameView;
            private final CheckBox checkBox;
            private final RelativeLayout rowLayout;

            ContactViewHolder(View view) {
                super(view);
                numberView = view.findViewById(R.id.numberText);
                nameView = view.findViewById(R.id.nameText);
                checkBox = view.findViewById(R.id.itemCheckBox);
                rowLayout = view.findViewById(R.id.itemLayout);
            }
        }
    }
}
