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

/**
 * Wraps a Submission and adds local NSFW and flair overrides; when an override is set, it wins
 * over the submission's own value.
 */
public class RedditSubmissionContribution extends RedditContribution {

    /**
     * Null means no override, so isNsfw reads the flag from the submission.
     */
    private Boolean nsfwOverride = null;
    /**
     * Null means no override, so getFlair returns the submission's own flair.
     */
    private Flair flairTemplateOverride = null;

    public RedditSubmissionContribution(Submission submission) {
        super(submission);
    }

    private Submission getSubmission() {
        return (Submission)subject;
    }

    @Override
    public Pair<String, String> generateListingInfo() {
        Submission us = getSubmission();
        String line1 = us.getTitle();
        StringBuilder line2 = new StringBuilder();
        line2.append("");

        line2.append(this.getTotalNumberOfReports())
                .append(" ").append(TextUtils.pluralize(this.getTotalNumberOfReports(), "report", "reports"));
        // The second line embeds a <br> tag, so it has to be rendered as HTML to show as two
        // lines.
        line2.append(", ").append(us.getScore()).append(TextUtils.pluralize(us.getScore(), " point", " points"))
                .append("<br>/r/").append(us.getSubredditName())
                .append(", /u/").append(us.getAuthor());

        return Pair.create(line1 + "", line2.toString());
    }

    @Override
    public View setupDetailView(ViewGroup container, Context c, boolean attachToRoot,
                                int paddingLeft, String subreddit, boolean showDomain)
    {
        Submission us = getSubmission();
        // Let's do some view setup!
        LayoutInflater inflater = (LayoutInflater)c
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Both layouts must contain every view id looked up below, because the lookups do not
        // depend on showDomain.
        View viewroot = inflater.inflate(showDomain ?
                R.layout.mqd_submission_focal_link : R.layout.mqd_submission_link, container, attachToRoot);

        // The URL is encoded in the href attribute and in the link text, so quotes or angle
        // brackets in it cannot break the markup.
        StringBuilder linksto = new StringBuilder("links to <a href=\"")
                .append(htmlEncode(us.getUrl()))
                .append("\">").append(htmlEncode(us.getUrl())).append("</a>");

        // A flair whose text is the literal string "null" is treated like a missing flair and adds
        // nothing to the title.
        String flairText = getFlair() != null && getFlair().getText() != null && !getFlair().getText().equals("null") ? "<small> flaired as " + htmlEncode(getFlair().getText()) + "</small>" : "";

        TextView postTitle = (TextView)viewroot.findViewById(R.id.mqd_sp_posttitle);
        postTitle.setText(Html.fromHtml(htmlEncode(us.getTitle()) + flairText));

        TextView linksTo = (TextView)viewroot.findViewById(R.id.mqd_sp_linksto);

        // Only link posts show their target. LinkMovementMethod is what makes the anchor
        // clickable.
        if(!us.isSelfPost()) {
            linksTo.setVisibility(View.VISIBLE);
            linksTo.setText(Html.fromHtml(linksto.toString()));
            linksTo.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else {
            linksTo.setVisibility(View.GONE);
        }

        // Each entry is joined with line breaks. Some start with a space, which the trim below
        // removes from the first entry.
        List<String> bottomLine = new ArrayList<String>();
        if(getRemovedUser().isPresent()) {
            bottomLine.add(" <font color=\"#FF1111\">removed by "
                    + getRemovedUser().get() + "</font>");
        }
        Optional<String> appOpt = getApprovingUser();
        if(appOpt.isPresent()) {
            bottomLine.add(" <font color=\"#228822\">approved by "
                    + appOpt.get() + "</font>");
        }
        if(getTotalNumberOfReports() > 0)
            bottomLine.add(this.getReportsText());
        if(us.getCommentCount() > 0)
            bottomLine.add(us.getCommentCount()+ TextUtils.pluralize(us.getCommentCount(), " comment", " comments"));
        if(isNsfw())
            bottomLine.add("<b> marked as NSFW</b>");
        String text = TextUtils.joinWithBreaks(bottomLine).toString().trim();
        TextView bottomLineView = (TextView)viewroot.findViewById(R.id.mqd_sp_bottomline);
        bottomLineView.setText(Html.fromHtml(text));

        TextView topLine = (TextView)viewroot.findViewById(R.id.mqd_sp_byline);
        topLine.setText(Html.fromHtml(getTopLine(subreddit, getSubmission().getCreated(), null)));

        TextView selfText = (TextView)viewroot.findViewById(R.id.mqd_sp_selftext);

        // A self post with blank text hides the view, just as a link post does.
        if(!us.isSelfPost()) {
            selfText.setVisibility(View.GONE);
        } else if(!us.getSelftext().trim().isEmpty()) {

            // Self text is markdown, so it is converted to HTML before Html.fromHtml parses it.
            String selfTextFormatted = TextUtils.markdownToHtml(us.getSelftext(), TextUtils.badWords, null);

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
     * Null becomes the text "null" instead of throwing, so a missing URL or title shows up as
     * "null".
     */
    private static String htmlEncode(String s) {
        return s == null ? "null" : android.text.TextUtils.htmlEncode(s);
    }

    @Override
    public Uri getPermalink() {
        // The submission permalink is a path, so it is prefixed with the host.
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
        Submission us = getSubmission();
        // A data node with no "distinguished" key is treated as NORMAL without asking the
        // submission.
        if (us.getDataNode().get("distinguished") == null) {
            return DistinguishedStatus.NORMAL;
        }
        return us.getDistinguishedStatus();
    }

    @Override
    protected boolean isStickedInternal() {
        // A submission that is not distinguished always reports false, whatever its "stickied"
        // field holds.
        if(this.getDistinguishedStatus() == DistinguishedStatus.NORMAL) {
            return false;
        }
        Submission us = getSubmission();
        JsonNode jn = us.getDataNode().get("stickied");
        if(jn != null) {
            // asBoolean(false) returns false when the value cannot be read as a boolean.
            return(jn.asBoolean(false));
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
    /**
     * This only records an override; the wrapped submission is left unchanged.
     */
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
