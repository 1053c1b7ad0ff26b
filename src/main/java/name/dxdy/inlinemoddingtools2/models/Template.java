/*
 * Stores reply templates as strings in SharedPreferences, each under a key beginning with
 * "template_" that also becomes its id. A template is serialized as its title and text joined by a
 * fixed delimiter, and fromString splits them back apart. Neither field may therefore contain that
 * delimiter, which isSavefileCompatible checks. fillInPlaceholders expands the username
 * placeholder in the text.
 */
package name.dxdy.inlinemoddingtools2.models;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Template {
    /**
     * Returns false when the string contains the delimiter, since fromString would then split at
     * the wrong place and cut the title or text short.
     */
    public static boolean isSavefileCompatible(String savefileString) {
        return !savefileString.contains("|SAVEFILEDELIMITER|");
    }

    public final String title;
    public final String textContent;
    public final String id;
    public Template(String id, String title, String textContent) {
        this.title = title;
        this.textContent = textContent;
        this.id = id;
    }
    /**
     * A string with no delimiter has only one part, so splits[1] throws. The limit -1 keeps a
     * trailing empty part, so an empty textContent loads as "".
     */
    public static Template fromString(String storedString, String id) {
        String[] splits = storedString.split("\\|SAVEFILEDELIMITER\\|", -1);
        return new Template(id, splits[0], splits[1]);
    }
    public String serializeToString() {
        return title + "|SAVEFILEDELIMITER|" + textContent;
    }
    public static List<Template> getAllTemplates(SharedPreferences prefs) {
        List<Template> allTemplates = new ArrayList<Template>();
        // Every preference whose key starts with "template_" is parsed, with the key as its id.
        // Null values are skipped, and a value that is not a String makes the cast throw.
        Map<String, ?> keys = prefs.getAll();
        for(Map.Entry<String, ?> entry : keys.entrySet()) {
            if(entry.getKey().startsWith("template_")) {
                if(entry.getValue() != null) {
                    allTemplates.add(fromString((String)entry.getValue(), entry.getKey()));
                }
            }
        }
        return allTemplates;
    }
    /**
     * Replaces every "##username##" with "/u/" plus the name; for example, "Hi ##username##" with
     * "bob" gives "Hi /u/bob". A null username returns the text unchanged.
     */
    public String fillInPlaceholders(String username) {
        String result = textContent;
        if(username != null) {
            result = textContent.replace("##username##", "/u/" + username);
        }
        return result;
    }
}
