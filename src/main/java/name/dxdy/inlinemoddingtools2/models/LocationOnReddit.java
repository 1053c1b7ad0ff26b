/*
 * Holds three strings that say where an item is and passes them between Android components as a
 * Parcelable. fromContribution fills them from a RedditContribution. isSubmission decides the
 * item's type from the prefix of its fullname alone.
 */
package name.dxdy.inlinemoddingtools2.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where an item lies: its own fullname, its subreddit, and the submission it belongs to (itself
 * for a submission).
 */
public class LocationOnReddit implements Parcelable {
    private final String location;
    private final String enclosing;
    private final String parent;

    public LocationOnReddit(String location, String enclosing, String parent) {
        this.location = location;
        this.enclosing = enclosing;
        this.parent = parent;
    }

    /**
     * For a comment, the parent is the submission the comment lies in; any other contribution is
     * its own parent. For example, submission t3_abc in /r/sub gives (t3_abc, sub, t3_abc).
     */
    public static LocationOnReddit fromContribution(RedditContribution contribution) {
        String parent = contribution instanceof RedditCommentContribution
                ? ((RedditCommentContribution) contribution).getSubmissionId() : contribution.getId();
        return new LocationOnReddit(contribution.getId(), contribution.getSubredditName(), parent);
    }

    public String getLocation() { return location; }

    public String getEnclosing() { return enclosing; }

    public String getParent() { return parent; }

    public boolean isSubmission() {
        // Only a t3_ fullname counts as a submission, so a comment such as t1_def returns false.
        return location.startsWith("t3_");
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Written in constructor order, and CREATOR reads the three strings back in that same
        // order, so the two must stay aligned.
        out.writeString(location);
        out.writeString(enclosing);
        out.writeString(parent);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LocationOnReddit> CREATOR = new Creator<LocationOnReddit>() {
        @Override
        public LocationOnReddit createFromParcel(Parcel in) {
            return new LocationOnReddit(in.readString(), in.readString(), in.readString());
        }

        @Override
        public LocationOnReddit[] newArray(int size) {
            return new LocationOnReddit[size];
        }
    };
}
