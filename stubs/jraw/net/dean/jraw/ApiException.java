// Stand-in for JRAW (not reachable from any registry), written for this project: reddit's json.errors as an exception.
package net.dean.jraw;

import com.fasterxml.jackson.databind.JsonNode;

public class ApiException extends RuntimeException {
    /** errors: reddit's json.errors array, e.g. [["NO_SUBJECT","please enter a subject","subject"]]. */
    public ApiException(JsonNode errors) {
        super(describe(errors));
    }

    private static String describe(JsonNode errors) {
        StringBuilder sb = new StringBuilder();
        for (JsonNode error : errors) {
            if (sb.length() > 0) sb.append("; ");
            if (!error.isArray()) {
                sb.append(error.asText());
                continue;
            }
            sb.append(error.path(0).asText());
            if (error.size() > 1) sb.append(": ").append(error.path(1).asText());
            if (error.size() > 2 && !error.path(2).isNull()) sb.append(" (").append(error.path(2).asText()).append(')');
        }
        return sb.toString();
    }
}
