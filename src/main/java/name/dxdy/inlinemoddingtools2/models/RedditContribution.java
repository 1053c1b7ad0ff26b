/*
 * Base class for the app's wrappers of JRAW submissions and comments. It reads reports and removal
 * and approval state straight from the item's JSON data node and builds the HTML byline.
 * Subclasses supply the listing text, the detail view, the permalink and the type-specific fields.
 * Once a local removal or approval override is set, it replaces banned_by or approved_by for as
 * long as this object lives.
 */
package name.dxdy.inlinemoddingtools2.models;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import name.dxdy.inlinemoddingtools2.utils.TextUtils;

import net.dean.jraw.models.DistinguishedStatus;
import net.dean.jraw.models.PublicContribution;

/**
 * Wraps a JRAW contribution (a submission or a comment) for the modqueue list and the detail
 * view. Approvals and removals done in the app are kept as local overrides.
 */
public abstract class RedditContribution {
    protected final PublicContribution subject;

    /**
     * Null means no local override, so the thing's own data is read.
     */
    private Optional<String> removedOverride = null;
    /**
     * Each override has three states: null reads the data node, absent means overridden to nobody,
     * and a present value names the overriding moderator.
     */
    private Optional<String> approvedOverride = null;

    public RedditContribution(PublicContribution subject) {
        this.subject = subject;
    }

    /**
     * The fullname, for example t3_abc or t1_def.
     */
    public String getId() {
        return subject.getFullName();
    }

    public PublicContribution getContribution() {
        return subject;
    }

    public String getSubredditName() {
        return subject.getSubredditName();
    }

    /**
     * User reports count with their number, moderator reports one each.
     */
    public int getTotalNumberOfReports() {
        // Each user_reports entry holds text at index 0 and a count at index 1, read as 1 when
        // missing; each mod_reports entry adds one. For example, entries [spam, 3] and [rude, 1]
        // plus two mod reports give 6.
        int total = 0;
        for (JsonNode report : subject.getDataNode().path("user_reports")) {
            total += report.path(1).asInt(1);
        }
        return total + subject.getDataNode().path("mod_reports").size();
    }

    public String getReportsText() {
        List<String> lines = new ArrayList<>();
        // The report texts are HTML-escaped because the lines are joined into HTML. A user line
        // reads like "3: spam", while a mod line puts index 1 before index 0.
        lines.add("<b>" + getTotalNumberOfReports() + TextUtils.pluralize(getTotalNumberOfReports(), " report", " reports") + "</b>");
        for (JsonNode report : subject.getDataNode().path("user_reports")) {
            lines.add(report.path(1).asInt(1) + ": " + android.text.TextUtils.htmlEncode(report.path(0).asText()));
        }
        for (JsonNode report : subject.getDataNode().path("mod_reports")) {
            lines.add(android.text.TextUtils.htmlEncode(report.path(1).asText()) + ": " + android.text.TextUtils.htmlEncode(report.path(0).asText()));
        }
        return TextUtils.joinWithBreaks(lines);
    }

    public Optional<String> getRemovedUser() {
        // A local override wins even when it is absent, so a removal made in the app hides an
        // approval that is still present in the data.
        return removedOverride != null ? removedOverride : userField("banned_by");
    }

    public Optional<String> getApprovingUser() {
        return approvedOverride != null ? approvedOverride : userField("approved_by");
    }

    private Optional<String> userField(String name) {
        JsonNode node = subject.getDataNode().path(name);
        // A missing, non-text or empty field counts as no user.
        return node.isTextual() && !node.asText().isEmpty() ? Optional.of(node.asText()) : Optional.<String>absent();
    }

    public void setAsRemoved(String moderator) {
        // Setting one override clears the other to absent, so after a local action the item never
        // shows as both removed and approved. A null moderator makes the override itself absent.
        removedOverride = Optional.fromNullable(moderator);
        approvedOverride = Optional.absent();
    }

    public void setAsApproved(String moderator) {
        approvedOverride = Optional.fromNullable(moderator);
        removedOverride = Optional.absent();
    }

    public boolean isStickied() {
        return isStickedInternal();
    }

    /**
     * The byline: author (marked when it is the submission's poster), age, subreddit, and the
     * extra text when given.
     */
    public String getTopLine(String op, Date created, String extra) {
        // The author name is HTML-escaped because the byline is built as HTML.
        StringBuilder line = new StringBuilder("by /u/").append(android.text.TextUtils.htmlEncode(getAuthorName()));
        // OP tagging needs an exact, case-sensitive match with op; a null op never tags.
        if (op != null && op.equals(getAuthorName())) {
            line.append(" <b>[OP]</b>");
        }
        if (getDistinguishedStatus() == DistinguishedStatus.MODERATOR) {
            line.append(" <font color=\"#228822\">[M]</font>");
        }
        if (isStickied()) {
            line.append(" <font color=\"#228822\">[stickied]</font>");
        }
        // A null date or a null extra leaves out its part, giving for example "by /u/a, <age> in
        // /r/sub, 5 points".
        if (created != null) {
            line.append(", ").append(TextUtils.timeAgo(created));
        }
        line.append(" in /r/").append(getSubredditName());
        if (extra != null) {
            line.append(", ").append(extra);
        }
        return line.toString();
    }

    public abstract Pair<String, String> generateListingInfo();

    public abstract View setupDetailView(ViewGroup container, Context c, boolean attachToRoot,
                                         int paddingLeft, String op, boolean showDomain);

    public abstract Uri getPermalink();

    public abstract String getKind();

    public abstract String getAuthorName();

    public abstract String getAuthor();

    public abstract String getSubredditFullName();

    public abstract int getScore();

    public abstract DistinguishedStatus getDistinguishedStatus();

    protected abstract boolean isStickedInternal();
}
