// Stand-in for JRAW (not reachable from any registry), written for this project: a successful API answer.
package net.dean.jraw.http;

import com.fasterxml.jackson.databind.JsonNode;

import net.dean.jraw.ApiException;

public class RestResponse {
    private final JsonNode json;

    public RestResponse(JsonNode json) {
        this.json = json;
    }

    public JsonNode getJson() { return json; }

    private JsonNode errors() {
        return json.path("json").path("errors");
    }

    /** True when json.errors is a non-empty array. */
    public boolean hasErrors() {
        return errors().isArray() && errors().size() > 0;
    }

    /** The errors as an exception, or null when there are none. */
    public ApiException getError() {
        return hasErrors() ? new ApiException(errors()) : null;
    }
}
