/*
 * Saves and restores a JSON snapshot of a page as a draft. A draft is tied to a hash of the login
 * cookies, capped at 64K characters, kept for at most one day, and has password and file values
 * blanked. capture builds the stored string from a page and a binding from binding(); restore
 * accepts it only against a fresh load of the same path by the same login, and returns the stored
 * data carrying the fresh CSRF token.
 */
package ru.prinelin.mobile;

import android.webkit.CookieManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeDraftState {
    /**
     * The limit is measured in String.length(), which counts UTF-16 characters, not bytes.
     */
    private static final int LIMIT = 64 * 1024;

    // Hash of the session and CSRF cookies, so a draft is only restored for the same login.
    static String binding(String path) {
        String cookies =
                CookieManager.getInstance().getCookie(NativeTransport.ORIGIN + path);
        if (cookies == null) {
            return "";
        }
        // For example, the cookies "sessionid=a; theme=x; csrftoken=b" give the list
        // "csrftoken=b", "sessionid=a" after sorting, so the hash does not depend on cookie order.
        // Cookie names are matched without regard to case.
        List<String> selected = new ArrayList<>();
        for (String cookie : cookies.split(";")) {
            String value = cookie.trim();
            int equals = value.indexOf('=');
            // A pair with no name, such as "=x" or text without '=', is skipped.
            if (equals < 1) {
                continue;
            }
            String name = value.substring(0, equals).toLowerCase(Locale.ROOT);
            if (name.contains("csrf") || name.contains("session")) {
                selected.add(value);
            }
        }
        // An empty binding means no draft can be restored, because restore rejects an empty
        // binding.
        if (selected.isEmpty()) {
            return "";
        }
        Collections.sort(selected);
        try {
            return AppUpdater.hex(
                    MessageDigest.getInstance("SHA-256")
                            .digest(
                                    String.join(";", selected)
                                            .getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException failure) {
            throw new IllegalStateException(failure);
        }
    }

    static String capture(NativeTransport.Page page, long now, String binding) {
        // Pages flagged as sensitive are never captured.
        if (page == null || page.data.optBoolean("sensitive")) {
            return null;
        }
        try {
            // Parsing a copy first lets redaction change the draft without touching page.data.
            JSONObject sanitized = new JSONObject(page.data.toString());
            redact(sanitized);
            String serialized = new JSONObject()
                    .put("path", page.path)
                    .put("status", page.status)
                    .put("created", now)
                    .put("binding", binding)
                    .put("data", sanitized)
                    .toString();
            // A draft over the limit is dropped rather than cut short.
            return serialized.length() <= LIMIT ? serialized : null;
        } catch (JSONException ignored) {
            return null;
        }
    }

    /**
     * Walks nested objects and arrays at any depth and blanks the "value" of every object whose
     * type is password, file or files.
     */
    private static void redact(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            String type = object.optString("type");
            if (type.equals("password")
                    || type.equals("file")
                    || type.equals("files")) {
                object.put("value", "");
            }
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                redact(object.opt(keys.next()));
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int index = 0; index < array.length(); index++) {
                redact(array.opt(index));
            }
        }
    }

    static NativeTransport.Page restore(
            String serialized,
            NativeTransport.Page fresh,
            long now,
            String binding) {
        // A missing or oversized draft, an error status of 400 or above on the fresh load, or a
        // sensitive fresh page all mean nothing is restored.
        if (serialized == null
                || serialized.length() > LIMIT
                || fresh.status >= 400
                || fresh.data.optBoolean("sensitive")) {
            return null;
        }
        try {
            JSONObject stored = new JSONObject(serialized);
            JSONObject restored = stored.getJSONObject("data");
            long age = now - stored.getLong("created");
            // A draft is valid from 0 to 86,400,000 ms old. A negative age, for example created at
            // 1000 and now 500, is rejected as well.
            if (age < 0 || age > 24L * 60L * 60L * 1000L) {
                return null;
            }
            // The path must match exactly, and both binding and identity must agree. For example,
            // a draft saved as "anonymous" is not restored onto a page whose session is logged in,
            // and a draft without a session object is never restored.
            if (!fresh.path.equals(stored.getString("path"))
                    || restored.optBoolean("sensitive")
                    || binding.isEmpty()
                    || !binding.equals(stored.optString("binding"))
                    || identity(restored).equals("missing")
                    || !identity(restored).equals(identity(fresh.data))) {
                return null;
            }
            // The stale token is replaced with the fresh page's, and redaction runs again so the
            // returned data has blanked secret values whatever the stored string held.
            restored.put("csrf", fresh.data.optString("csrf"));
            redact(restored);
            // The fresh path is kept, but the status comes from the stored draft.
            return new NativeTransport.Page(
                    fresh.path, restored, stored.getInt("status"));
        } catch (JSONException ignored) {
            return null;
        }
    }

    /**
     * Returns "missing" when there is no session object, "anonymous" when it is not authenticated,
     * and otherwise "id:role".
     */
    private static String identity(JSONObject data) {
        JSONObject session = data.optJSONObject("session");
        if (session == null) {
            return "missing";
        }
        if (!session.optBoolean("authenticated")) {
            return "anonymous";
        }
        return session.optString("id") + ":" + session.optString("role");
    }
}
