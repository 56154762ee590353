/*
 * Keeps reading progress and bookmarks per book for a guest, as one JSON string under "history" in
 * private SharedPreferences, keyed by the book path that book() extracts from a URL. save updates
 * one entry and trims the store to 100 books; links adds "continue" and "bookmark" links to a
 * page's link array from that entry. Malformed or oversized stored data is read as empty.
 */
package ru.prinelin.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URI;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeGuestReading {
    private final SharedPreferences preferences;

    NativeGuestReading(Context context) {
        preferences = context.getSharedPreferences("native_guest_reading", Context.MODE_PRIVATE);
    }

    /**
     * The query is dropped and everything from "/knowledge/" on is kept, so a path of
     * "/ru/knowledge/intro_1/" gives "/knowledge/intro_1/". Anything after the book's slug, such
     * as "/knowledge/a/b/", fails the pattern and throws IllegalArgumentException.
     */
    static String book(String url) {
        String path = URI.create(NativeTransport.path(url)).getPath();
        int start = path.indexOf("/knowledge/");
        if (start < 0) throw new IllegalArgumentException("Not a book");
        String book = path.substring(start);
        if (!book.matches("/knowledge/[A-Za-z0-9_-]{1,200}/")) {
            throw new IllegalArgumentException("Not a book");
        }
        return book;
    }

    private JSONObject all() {
        try {
            String raw = preferences.getString("history", "{}");
            // A store over 131072 characters, or one that doesn't parse or isn't a string, is
            // treated as empty, and the next save overwrites it.
            if (raw.length() > 131072) return new JSONObject();
            return new JSONObject(raw);
        } catch (JSONException | ClassCastException corrupt) {
            return new JSONObject();
        }
    }

    JSONObject get(String book) {
        // A URL that is not a book throws from book(); a book with no saved entry gives an empty
        // object.
        JSONObject current = all().optJSONObject(book(book));
        return current == null ? new JSONObject() : current;
    }

    void save(String book, int section, Boolean bookmark) {
        // Sections outside 1 to 10,000,000 are ignored without an error, while a URL that is not a
        // book still throws from book().
        if (section < 1 || section > 10_000_000) return;
        try {
            String key = book(book);
            JSONObject entries = all();
            JSONObject current = entries.optJSONObject(key);
            if (current == null) current = new JSONObject();
            current.put("section", section);
            current.put("updated", System.currentTimeMillis());
            // A null bookmark leaves any saved bookmark alone; true moves it to this section and
            // false removes it.
            if (bookmark != null) {
                if (bookmark) current.put("bookmark", section);
                else current.remove("bookmark");
            }
            entries.put(key, current);
            // Keep at most 100 books, dropping the least recently updated.
            while (entries.length() > 100) {
                String oldest = null;
                long oldestTime = Long.MAX_VALUE;
                Iterator<String> names = entries.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    JSONObject item = entries.optJSONObject(name);
                    // Entries that aren't objects count as updated at time 0, so they are evicted
                    // first. On a tie, the first key in iteration order goes.
                    long updated = item == null ? 0 : item.optLong("updated");
                    if (oldest == null || updated < oldestTime) {
                        oldest = name;
                        oldestTime = updated;
                    }
                }
                entries.remove(oldest);
            }
            // apply() writes the preferences asynchronously and reports no result.
            preferences.edit().putString("history", entries.toString()).apply();
        } catch (JSONException corrupt) {
            throw new IllegalStateException(corrupt);
        }
    }

    /**
     * For example, with a saved section of 5, a current section of 5 and a bookmark at 3, only the
     * bookmark link "?section=3" is added.
     */
    void links(String book, int section, JSONArray links) {
        JSONObject progress = get(book);
        int saved = progress.optInt("section");
        int bookmark = progress.optInt("bookmark");
        if (saved > 0 && saved != section) {
            add(links, "Продолжить чтение", book(book) + "?section=" + saved);
        }
        if (bookmark > 0) {
            add(links, "К моей закладке", book(book) + "?section=" + bookmark);
        }
    }

    /**
     * A link is skipped when the array already holds one with the same title, so calling links
     * twice adds no duplicates.
     */
    private void add(JSONArray links, String title, String url) {
        try {
            for (int index = 0; index < links.length(); index++) {
                JSONObject current = links.optJSONObject(index);
                if (current != null && title.equals(current.optString("title"))) return;
            }
            links.put(new JSONObject().put("title", title).put("url", url));
        } catch (JSONException unreachable) {
            throw new IllegalStateException(unreachable);
        }
    }
}
