/*
 * Assigns the activity's edit URI as the custom ringtone of every selected contact in the visible
 * list. For each one, it records the number, title and URI string in RingtoneStore, adding a new
 * entry or updating the one found by indexOf. It then writes CUSTOM_RINGTONE to the contacts row
 * built from getContactsUri plus the contact id. onPostExecute shows the result toast and finishes
 * the activity when savedCount is positive. The task reads and writes the activity's fields
 * directly, including saveTask and savedCount.
 */
package com.ralrodor.ring.tone.maker.creator.activities;

import com.ralrodor.ring.tone.maker.creator.R;
import common.TaskExecutor;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Toast;

import data.ContactItem;
import data.ContactRingtone;

class SaveRingtonesTask extends TaskExecutor.Task {
    final ContactsActivity activity;

    @Override
    public Boolean doInBackground() {
        try {
            for (int i = 0; i < activity.visibleContacts.size(); i++) {
                ContactItem contactItem = (ContactItem) activity.visibleContacts.get(i);
                if (contactItem.isSelected()) {
                    if (activity.ringtoneStore.getAll().size() >= 0) {
                        // indexOf gives -1 when the number has no stored entry, which leads to an
                        // add; any other value is the position passed to update.
                        int position = activity.ringtoneStore.indexOf(contactItem.getNumber());
                        if (position == -1) {
                            activity.ringtoneStore.add(new ContactRingtone(contactItem.getNumber(), activity.title, activity.editUriString));
                        } else {
                            activity.ringtoneStore.update(contactItem.getNumber(), activity.title, activity.editUriString, position);
                        }
                        activity.ringtoneId = contactItem.getId();
                        Uri contactEditUri = Uri.withAppendedPath(activity.getContactsUri(), activity.ringtoneId);
                        ContentValues contentValues = new ContentValues();
                        contentValues.put(ContactsContract.Contacts.CUSTOM_RINGTONE, activity.editUri.toString());
                        activity.getContentResolver().update(contactEditUri, contentValues, null, null);
                        // Only savedCount decides which toast is shown, because doInBackground
                        // always returns null. It counts a contact once both updates are done.
                        activity.savedCount++;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    /**
     * If the activity is finishing or destroyed, nothing runs and saveTask stays set. Otherwise,
     * clearing saveTask lets the save button work again, and with no saved contacts the activity
     * stays open.
     */
    public void showResultToast(Boolean result) {
        try {
            if (!activity.isDestroyed() && !activity.isFinishing()) {
                activity.saveTask = null;
                if (activity.savedCount > 0) {
                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.ringtoneSaved), Toast.LENGTH_SHORT).show();
                    activity.finish();
                } else {
                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.noContactSelected), Toast.LENGTH_SHORT).show();
                }
                activity.footerLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    SaveRingtonesTask(ContactsActivity contactsActivity) {
        this.activity = contactsActivity;
    }

    @Override
    public void onPostExecute(Object result) {
        showResultToast((Boolean) result);
    }

}
