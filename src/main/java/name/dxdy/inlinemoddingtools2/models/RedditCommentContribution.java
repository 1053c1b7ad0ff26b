/*
 * Adapts a JRAW Comment to the RedditContribution contract. The listing lines, the detail view,
 * the permalink, and the author, score, distinguish and sticky data all come from the comment. The
 * detail view is inflated from a layout and indented by nesting depth. It is filled with HTML
 * built from the byline, the comment's markdown body, and status lines drawn from the local
 * removal and approval overrides and the reports.
 */
package name.dxdy.inlinemoddingtools2.models;

import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import name.dxdy.inlinemoddingtools2.R;
import name.dxdy.inlinemoddingtools2.utils.TextUtils;

import net.dean.jraw.models.Comment;
import net.dean.jraw.models.DistinguishedStatus;

/**
 * Wraps a Comment. The submission title can be carried over from an earlier copy of the same
 * comment. The thread view sets the number of replies to -1, and the info line stays hidden.
 */
public class RedditCommentContribution extends RedditContribution {
    /**
     * Null means no title was carried over, so getSubmissionTitle falls back to the comment's own
     * title.
     */
    private String submissionTitle = null;
    private int numChildren = -1;

    public RedditCommentContribution(Comment comment) {
        super(comment);
    }

    private Comment getComment() {
        return (Comment) subject;
    }

    /**
     * The fullname of the submission the comment lies in, for example t3_abc.
     */
    public String getSubmissionId() {
        return getComment().getSubmissionId();
    }

    public String getSubmissionAuthor() {
        // Read from the raw data node; an absent link_author gives the empty string.
        return getComment().getDataNode().path("link_author").asText("");
    }

    public String getSubmissionTitle() {
        return submissionTitle != null ? submissionTitle : getComment().getSubmissionTitle();
    }

    public void setSubmissionTitle(String title) {
        submissionTitle = title;
    }

    public void setNumChildren(int numChildren) {
        this.numChildren = numChildren;
    }

    public String getBody() {
        return getComment().getBody();
    }

    @Override
    public Pair<String, String> generateListingInfo() {
        String title = getSubmissionTitle();
        // A title of "Help" gives "Comment in Help"; a null or empty title gives just "Comment".
        String line1 = "Comment" + (title != null && !title.isEmpty() ? " in " + title : "");
        // Line two joins reports, score, subreddit and author; the <br> makes it HTML with a line
        // break.
        String line2 = getTotalNumberOfReports() + TextUtils.pluralize(getTotalNumberOfReports(), " report", " reports")
                + ", " + getScore() + TextUtils.pluralize(getScore(), " point", " points")
                + "<br>/r/" + getSubredditName() + ", /u/" + getAuthor();
        return Pair.create(line1, line2);
    }

    @Override
    public View setupDetailView(ViewGroup container, Context c, boolean attachToRoot,
                                int paddingLeft, String op, boolean showDomain) {
        View viewroot = LayoutInflater.from(c).inflate(R.layout.mqd_comment, container, attachToRoot);
        // Converts paddingLeft nesting levels to pixels at 8 dp each. Level 2 is 16 dp, which is
        // 32 px on a screen with density 2.
        int indent = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8 * paddingLeft, c.getResources().getDisplayMetrics());
        // Only the left padding changes: top and bottom keep the layout's values, and the right
        // padding is cleared.
        viewroot.setPadding(indent, viewroot.getPaddingTop(), 0, viewroot.getPaddingBottom());

        ((TextView) viewroot.findViewById(R.id.mqd_sp_byline)).setText(Html.fromHtml(
                getTopLine(op, getComment().getCreated(), getScore() + TextUtils.pluralize(getScore(), " point", " points"))));

        TextView body = (TextView) viewroot.findViewById(R.id.mqd_sp_selftext);
        // The markdown is turned into HTML and then into styled text, and any newlines left at its
        // end are trimmed.
        body.setText(TextUtils.trimTrailingNewlines(Html.fromHtml(TextUtils.markdownToHtml(getBody(), TextUtils.badWords, null))));
        // Without this movement method, links in the body would show but would not react to taps.
        body.setMovementMethod(LinkMovementMethod.getInstance());

        List<String> status = new ArrayList<>();
        // These lines reflect the local overrides first, because getRemovedUser and
        // getApprovingUser prefer them over the comment's data. The reports line is added only
        // when there is at least one report.
        if (getRemovedUser().isPresent()) {
            status.add("<font color=\"#FF1111\">removed by " + getRemovedUser().get() + "</font>");
        }
        if (getApprovingUser().isPresent()) {
            status.add("<font color=\"#228822\">approved by " + getApprovingUser().get() + "</font>");
        }
        if (getTotalNumberOfReports() > 0) {
            status.add(getReportsText());
        }
        ((TextView) viewroot.findViewById(R.id.mqd_sp_bottomline)).setText(Html.fromHtml(TextUtils.joinWithBreaks(status)));

        viewroot.findViewById(R.id.mqd_sp_infoline).setVisibility(View.GONE);
        return viewroot;
    }

    @Override
    public Uri getPermalink() {
        // substring(3) drops the t3_ prefix. Submission t3_abc and comment id def in /r/sub give
        // the path /r/sub/comments/abc/_/def/.
        return Uri.parse("https://reddit.com/r/" + getSubredditName() + "/comments/"
                + getSubmissionId().substring(3) + "/_/" + getComment().getId() + "/");
    }

    @Override
    public String getKind() {
        return "C";
    }

    @Override
    public String getAuthorName() {
        return getComment().getAuthor();
    }

    @Override
    public String getAuthor() {
        return getComment().getAuthor();
    }

    @Override
    public String getSubredditFullName() {
        return getComment().getSubredditId();
    }

    @Override
    public int getScore() {
        return getComment().getScore();
    }

    @Override
    public DistinguishedStatus getDistinguishedStatus() {
        return getComment().getDistinguishedStatus();
    }

    @Override
    protected boolean isStickedInternal() {
        // A missing stickied field reads as false.
        return getComment().getDataNode().path("stickied").asBoolean(false);
    }
}
