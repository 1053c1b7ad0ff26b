/*
 * Static text helpers for the app's screens. They choose singular or plural wording, join lines
 * with HTML breaks, turn a small subset of Markdown into HTML with flagged words highlighted,
 * insert text into an EditText at the cursor, check connectivity and format relative ages. timeAgo
 * builds its phrases with pluralize, and no helper keeps state between calls.
 */
package name.dxdy.inlinemoddingtools2.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Editable;
import android.widget.EditText;

import java.util.Date;
import java.util.List;

public class TextUtils {
    public static String[] badWords = new String[] {
			"ass", "bastard", "bitch", "biatch", "bugger",
			"coon", "cunt", "damn", "dick", "dyke", "fag",
			"feck", "felching", "fuck\\b \\byou", "fudgepacker", "flange", "jerk", "muff",
			"nigger", "nigga", "prick", "queer", "slut",
			"smegma", "spunk", "tosser", "turd", "twat",
			"whore",  "asshole", "dick", "idiot", "douchebag"
	};

    /**
     * Compares the absolute value, so -1 also picks the singular form, while 0 and every other
     * count take the plural.
     */
    public static String pluralize(int number, String singular, String plural) {
        if(Math.abs(number) == 1) {
            return singular;
        } else {
            return plural;
        }
    }

    /**
     * Puts "<br>" only between elements, so ["a","b"] gives "a<br>b" and an empty list gives an
     * empty string.
     */
    public static String joinWithBreaks(List<String> elements) {
        StringBuilder stringBuilder = new StringBuilder("");

        for(int element = 0; element < elements.size(); element ++) {
            stringBuilder.append(elements.get(element));

            if(element < elements.size() - 1) {
                stringBuilder.append("<br>");
            }
        }

        return stringBuilder.toString();
    }

    /**
     * The input is HTML-escaped first, so the tags added later are the only markup, and runs of
     * blank lines collapse to a single blank line. Links become the bracketed text followed by a
     * small italic anchor that shows the URL.
     */
    public static String markdownToHtml(String markdown, String[] toolboxNoteBadwords, List<String> wikiBadwords) {
        markdown = android.text.TextUtils.htmlEncode(markdown);
        markdown = markdown.replaceAll("[\n]{2,}", "\n\n");

        markdown = markdown.replaceAll("\\[(.*?)\\]\\((.*?)\\)", "[$1](<i><small>link to <a href=\"$2\">$2</a></small></i>)");

        // Headings are matched from the most hashes down, so a line already turned into <h6> no
        // longer starts with # and the wider patterns skip it. Blockquotes match the escaped &gt;
        // because the literal > is gone by now.
        String output = markdown.replaceAll("(?m)^#{4,10} (.*?)$", "<h6>$1</h6>");
        output = output.replaceAll("(?m)^#{2,4} (.*?)$", "<h4>$1</h4>");
        output = output.replaceAll("(?m)^#{1,2} (.*?)$", "<h2>$1</h2>");
        output = output.replaceAll("(?m)^&gt;[ ]*?(.*?)$", "<blockquote>$1</blockquote>");
        // Bold runs before italic, so a ** pair is not read as two single stars. Both require
        // non-space characters right inside the markers.
        output = output.replaceAll("\\*\\*([^ \\t\\n\\x0B\\f\\r])(.*?)([^ \\t\\n\\x0B\\f\\r])\\*\\*", "<b>$1$2$3</b>");
        output = output.replaceAll("\\*([^ \\t\\n\\x0B\\f\\r])(.*?)([^ \\t\\n\\x0B\\f\\r])\\*", "<i>$1$2$3</i>");
        // Every remaining line that starts with a non-space character, heading lines included, is
        // wrapped in <p>. Newlines are then dropped, so blank lines leave nothing in the output.
        output = output.replaceAll("(?m)^([^ \\t\\n\\x0B\\f\\r].*?)$", "<p>$1</p>");

        output = output.replace("\n", "");

        output = output.replaceAll("</h([1-9])>[ \\t\\n\\x0B\\f\\r]*?<br>", "</h$1>");
        output = output.replaceAll("(<br>)+$", "");

        // Add extra highlights for bad words.
        if(toolboxNoteBadwords != null) {
            // Each word is placed into the regex unchanged, so it may itself be a pattern. Matches
            // are case-insensitive, limited to whole words, and wrapped in a font tag that keeps
            // their original case.
            for (String badword : toolboxNoteBadwords) {
                output = output.replaceAll("(?i)\\b(" + badword + ")\\b", "<font color=\"#ee3333\">$1</font>");
            }
        }

        if(wikiBadwords != null) {
            for (String badword : wikiBadwords) {
                output = output.replaceAll("(?i)\\b(" + badword + ")\\b", "<font color=\"#ee3333\">$1</font>");
            }
        }

        return output.trim();
    }

    /**
     * Returns defaultVal for any index outside 0 to length-1, for example index 3 on a
     * three-element array.
     */
    public static <T> T elementOrDefault(T[] arr, int index, T defaultVal) {
        if(index >= 0 && index < arr.length) {
            return arr[index];
        } else {
            return defaultVal;
        }
    }

    /**
     * Removes only '\n' characters from the end, one at a time, so "a\n\n" becomes "a". A trailing
     * "\r\n" keeps its \r once the \n is gone.
     */
    public static CharSequence trimTrailingNewlines(CharSequence text) {
        if (text.length() > 0) {
            while (text.length() > 0) {
                char lastChar = text.charAt(text.length() - 1);

                if (lastChar != '\n') {
                    break;
                } else {
                    text = text.subSequence(0, text.length() - 1);
                }
            }
        }

        return text;
    }

    // Inserts the string at the cursor and, if text is selected, again after the selection.
    public static void insertAroundSelection(EditText field, String toInsert) {
        Editable oldText = field.getText();

        // A selection start of -1 means the field has no cursor, and then nothing is inserted.
        if(field.getSelectionStart() != - 1) {
            int start = field.getSelectionStart();
            int end = field.getSelectionEnd();

            oldText.insert(field.getSelectionStart(), toInsert);
            if(start != end) {
                oldText.insert(end + toInsert.length(), toInsert);
            }
        }
    }

    public static void insertAtCursor(EditText field, String toInsert) {
        Editable oldText = field.getText();

        if(field.getSelectionStart() != -1) {
            oldText.insert(field.getSelectionStart(), toInsert);
        }
    }

    /**
     * Returns true only when an active network exists and reports itself connected, and no active
     * network gives false.
     */
    public static boolean isNetworkConnected(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Works in whole seconds and uses the first unit whose upper threshold is not yet reached,
     * truncating by integer division. For example, 5400 seconds is below 86400, so it becomes
     * 5400/3600 = 1 and reads "1 hour ago". A future date gives a negative delta, which falls into
     * the seconds branch.
     */
    public static String timeAgo(Date past) {
        Date current = new Date();

        long delta = (current.getTime() - past.getTime()) / 1000;
        String output;

        if (delta < 60) {
            // < 1 min.
            output = pluralize((int) delta, Long.toString(delta) + " second ago",
                    Long.toString(delta) + " seconds ago");
        } else if (delta < 3600) {
            // < 1h.
            delta /= 60;
            output = pluralize((int) delta, Long.toString(delta) + " minute ago",
                    Long.toString(delta) + " minutes ago");
        } else if (delta < 86400) {
            // < 1d.
            delta /= 3600;
            output = pluralize((int) delta, Long.toString(delta) + " hour ago",
                    Long.toString(delta) + " hours ago");
        } else if (delta < 2592000) {
            // < 1mo.
            delta /= 86400;
            output = pluralize((int) delta, Long.toString(delta) + " day ago",
                    Long.toString(delta) + " days ago");
        } else {
            // Months are counted as 30-day blocks, so 65 days reads "2 months ago".
            delta /= 2592000;
            output = pluralize((int) delta, Long.toString(delta) + " month ago",
                    Long.toString(delta) + " months ago");
        }

        return output;
    }


}
