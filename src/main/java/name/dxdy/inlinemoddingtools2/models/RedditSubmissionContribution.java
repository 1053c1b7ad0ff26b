/*
 * Wraps a JRAW Submission as a RedditContribution. It builds the two-line listing summary and
 * inflates and fills the detail view. It also answers the base class's queries about author,
 * score, permalink, distinguish state and sticky state. Values set through setNsfw and
 * setFlairTemplateOverride take precedence over the submission's own, so isNsfw, getFlair and the
 * detail view all report the overrides. Displayed strings are assembled as HTML and rendered with
 * Html.fromHtml.
 */
package name.dxdy.inlinemoddingtools2.models;

import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;

import name.dxdy.inlinemoddingtools2.R;
import name.dxdy.inlinemoddingtools2.utils.TextUtils;

import net.dean.jraw.models.DistinguishedStatus;
import net.dean.jraw.models.Flair;
import net.dean.jraw.models.Submission;

public class RedditSubmissionContribution extends RedditContribution {

    /**
     * Null means no override, and isNsfw then reads the submission itself. setNsfw stores a value
     * that wins from then on, and nothing here clears it.
     */
    private Boolean nsfwOverride = null;
    /**
     * When non-null, this replaces the submission's own flair in getFlair, and so also in the
     * flair text of the detail view.
     */
    private Flair flairTemplateOverride = null;

    public RedditSubmissionContribution(Submission submission) {
        super(submission);
    }

    /**
     * The cast relies on subject being the Submission handed to the constructor.
     */
    private Submission getSubmission() {
        return (Submission)subject;
    }

    @Override
    public Pair<String, String> generateListingInfo() {
        Submission submission = getSubmission();
        String line1 = submission.getTitle();
        StringBuilder line2 = new StringBuilder();

        line2.append(this.getTotalNumberOfReports())
                .append(" ").append(TextUtils.pluralize(this.getTotalNumberOfReports(), "report", "reports"));
        line2.append(", ").append(submission.getScore()).append(TextUtils.pluralize(submission.getScore(), " point", " points"))
                .append("<br>/r/").append(submission.getSubredditName())
                .append(", /u/").append(submission.getAuthor());

        // Concatenating with an empty string turns a null title into the text "null" instead of
        // putting null into the pair.
        return Pair.create(line1 + "", line2.toString());
    }

    @Override
    public View setupDetailView(ViewGroup container, Context c, boolean attachToRoot,
                                int paddingLeft, String subreddit, boolean showDomain)
    {
        Submission submission = getSubmission();
        // Let's do some view setup!
        LayoutInflater inflater = (LayoutInflater)c
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // showDomain picks between the two submission layouts. Both layouts must contain every
        // view id looked up below, or findViewById returns null.
        View viewroot = inflater.inflate(showDomain ?
                R.layout.mqd_submission_focal_link : R.layout.mqd_submission_link, container, attachToRoot);

        // The URL is HTML-escaped for both the href and the visible text. htmlEncode turns a
        // missing URL into the text "null".
        StringBuilder linksToHtml = new StringBuilder("links to <a href=\"")
                .append(htmlEncode(submission.getUrl()))
                .append("\">").append(htmlEncode(submission.getUrl())).append("</a>");

        // Flair is appended only when a flair with text exists and the text is not the literal
        // string "null". The text is escaped so any markup in it shows as plain text.
        String flairText = getFlair() != null && getFlair().getText() != null && !getFlair().getText().equals("null") ? "<small> flaired as " + htmlEncode(getFlair().getText()) + "</small>" : "";

        TextView postTitle = (TextView)viewroot.findViewById(R.id.mqd_sp_posttitle);
        // The title is escaped before Html.fromHtml, so the flair's <small> tag is the only markup
        // interpreted.
        postTitle.setText(Html.fromHtml(htmlEncode(submission.getTitle()) + flairText));

        TextView linksTo = (TextView)viewroot.findViewById(R.id.mqd_sp_linksto);

        if(!submission.isSelfPost()) {
            linksTo.setVisibility(View.VISIBLE);
            linksTo.setText(Html.fromHtml(linksToHtml.toString()));
            // LinkMovementMethod makes the anchor respond to taps; without it the link is styled
            // but inert.
            linksTo.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else {
            linksTo.setVisibility(View.GONE);
        }

        // Status fragments are collected in a fixed order: removal, approval, reports, comment
        // count, NSFW. Each is added only when it applies, so an unmoderated, unreported,
        // uncommented, safe-for-work post leaves this list empty.
        List<String> bottomLine = new ArrayList<String>();
        if(getRemovedUser().isPresent()) {
            bottomLine.add(" <font color=\"#FF1111\">removed by "
                    + getRemovedUser().get() + "</font>");
        }
        Optional<String> approvingUser = getApprovingUser();
        if(approvingUser.isPresent()) {
            bottomLine.add(" <font color=\"#228822\">approved by "
                    + approvingUser.get() + "</font>");
        }
        if(getTotalNumberOfReports() > 0)
            bottomLine.add(this.getReportsText());
        if(submission.getCommentCount() > 0)
            bottomLine.add(submission.getCommentCount()+ TextUtils.pluralize(submission.getCommentCount(), " comment", " comments"));
        if(isNsfw())
            bottomLine.add("<b> marked as NSFW</b>");
        // Trimming drops the leading space that the removal and approval fragments start with.
        String text = TextUtils.joinWithBreaks(bottomLine).trim();
        TextView bottomLineView = (TextView)viewroot.findViewById(R.id.mqd_sp_bottomline);
        bottomLineView.setText(Html.fromHtml(text));

        TextView topLine = (TextView)viewroot.findViewById(R.id.mqd_sp_byline);
        // The byline comes from the base class, using the subreddit the caller passed and the
        // submission's creation time.
        topLine.setText(Html.fromHtml(getTopLine(subreddit, getSubmission().getCreated(), null)));

        TextView selfText = (TextView)viewroot.findViewById(R.id.mqd_sp_selftext);

        // Self text is shown only for self posts whose text is non-blank after trimming. Link
        // posts and blank self posts hide the view.
        if(!submission.isSelfPost()) {
            selfText.setVisibility(View.GONE);
        } else if(!submission.getSelftext().trim().isEmpty()) {

            // Markdown is converted to HTML with the bad-word list. Trailing newlines are then
            // trimmed from the rendered text so the view does not end in blank space.
            String selfTextFormatted = TextUtils.markdownToHtml(submission.getSelftext(), TextUtils.badWords, null);

            selfText.setText(TextUtils.trimTrailingNewlines(Html.fromHtml(selfTextFormatted)));
            selfText.setMovementMethod(LinkMovementMethod.getInstance());
            selfText.setVisibility(View.VISIBLE);
        }
        else {
            selfText.setVisibility(View.GONE);
        }

        return viewroot;
    }

    /**
     * Escapes HTML special characters. A null input becomes the literal text "null" rather than an
     * exception.
     */
    private static String htmlEncode(String s) {
        return s == null ? "null" : android.text.TextUtils.htmlEncode(s);
    }

    @Override
    public Uri getPermalink() {
        return Uri.parse("https://reddit.com" + this.getSubmission().getPermalink());
    }

    @Override
    public String getKind() {
        return "S";
    }

    @Override
    public String getAuthorName() {
        return this.getSubmission().getAuthor();
    }

    @Override
    public String getSubredditFullName() {
        return this.getSubmission().getSubredditId();
    }

    @Override
    public DistinguishedStatus getDistinguishedStatus() {
        Submission submission = getSubmission();
        // Only a missing "distinguished" key yields NORMAL without asking the library. A JSON null
        // value is a NullNode, not null, so it still goes to getDistinguishedStatus.
        if (submission.getDataNode().get("distinguished") == null) {
            return DistinguishedStatus.NORMAL;
        }
        return submission.getDistinguishedStatus();
    }

    @Override
    protected boolean isStickedInternal() {
        // A submission that is not distinguished never counts as stickied here, whatever its
        // "stickied" field says.
        if(this.getDistinguishedStatus() == DistinguishedStatus.NORMAL) {
            return false;
        }
        Submission submission = getSubmission();
        JsonNode stickiedNode = submission.getDataNode().get("stickied");
        if(stickiedNode != null) {
            // asBoolean(false) gives false when the node cannot be read as a boolean.
            return(stickiedNode.asBoolean(false));
        }
        return false;
    }

    @Override
    public String getAuthor() {
        return getSubmission().getAuthor();
    }

    @Override
    public int getScore() {
        return getSubmission().getScore();
    }

    public boolean isNsfw() {
        return nsfwOverride != null ? nsfwOverride.booleanValue() : getSubmission().isNsfw();
    }
    public void setNsfw(boolean isNsfw) {
        nsfwOverride = isNsfw;
    }
    public void setFlairTemplateOverride(Flair flairTemplate) {
        flairTemplateOverride = flairTemplate;
    }
    public Flair getFlair() {
        return flairTemplateOverride != null ? flairTemplateOverride : getSubmission().getSubmissionFlair();
    }
    public CharSequence getTitle() {
        return this.getSubmission().getTitle();
    }
    public CharSequence getDomain() {
        return this.getSubmission().getDomain();
    }
    public CharSequence getLink() {
        return this.getSubmission().getUrl();
    }
}
