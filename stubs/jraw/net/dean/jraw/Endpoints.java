// Stand-in for JRAW (not reachable from any registry), written for this project: the API endpoints the app uses.
package net.dean.jraw;

public enum Endpoints {
    COMMENT("POST", "/api/comment"),
    DISTINGUISH("POST", "/api/distinguish"),
    FRIEND("POST", "/api/friend"),
    REMOVE("POST", "/api/remove"),
    APPROVE("POST", "/api/approve"),
    IGNORE_REPORTS("POST", "/api/ignore_reports"),
    MARKNSFW("POST", "/api/marknsfw"),
    UNMARKNSFW("POST", "/api/unmarknsfw"),
    FLAIR("POST", "/api/flair");

    private final String method;
    private final String path;

    Endpoints(String method, String path) {
        this.method = method;
        this.path = path;
    }

    public String getMethod() { return method; }

    public String getPath() { return path; }
}
