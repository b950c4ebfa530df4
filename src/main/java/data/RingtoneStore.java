package data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The ringtones given to contacts, kept in order as a JSON list in SharedPreferences, so they
 * outlive the app. Each entry holds a number, the ringtone's name and its Uri.
 */
public class RingtoneStore {
    private static final String PREFS = "contact_ringtones";
    private static final String KEY = "ringtones";

    private final SharedPreferences prefs;

    public RingtoneStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A new list on every call, in the order the entries were added.
     */
    public synchronized List getAll() {
        List ringtones = new ArrayList();
        JSONArray array = read();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            ringtones.add(new ContactRingtone(get(o, "number"), get(o, "name"), get(o, "uri")));
        }
        return ringtones;
    }

    public synchronized void add(ContactRingtone ringtone) {
        JSONArray array = read();
        array.put(toJson(ringtone.getNumber(), ringtone.getName(), ringtone.getUri()));
        write(array);
    }

    /**
     * Position of the first entry for the number, or -1.
     */
    public synchronized int indexOf(String number) {
        JSONArray array = read();
        for (int i = 0; i < array.length(); i++) {
            if (Objects.equals(number, get(array.optJSONObject(i), "number"))) return i;
        }
        return -1;
    }

    public synchronized void update(String number, String name, String uri, int position) {
        JSONArray array = read();
        try {
            array.put(position, toJson(number, name, uri));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        write(array);
    }

    private JSONArray read() {
        try {
            return new JSONArray(prefs.getString(KEY, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private void write(JSONArray array) {
        prefs.edit().putString(KEY, array.toString()).apply();
    }

    /** A null value was stored as a missing key. */
    private static String get(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key);
    }

    private static JSONObject toJson(String number, String name, String uri) {
        JSONObject o = new JSONObject();
        try {
            o.put("number", number).put("name", name).put("uri", uri);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }
}
