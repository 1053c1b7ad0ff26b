/*
 * Carries the settings of one compose screen across an Intent as a Parcelable. The constructor
 * fixes seven values, and the rest are public fields that the caller fills in afterwards.
 * writeToParcel and the private Parcel constructor handle the same seventeen values in the same
 * order. CREATOR is how Android rebuilds the object from a parcel.
 */
package name.dxdy.inlinemoddingtools2.models;

import android.os.Parcel;
import android.os.Parcelable;

import name.dxdy.inlinemoddingtools2.ComposeReplyActivity.ActionKind;
import name.dxdy.inlinemoddingtools2.ComposeReplyActivity.ChipKind;

/**
 * Everything ComposeReplyActivity needs to know, handed over as the "replyparameter" extra.
 * The strings that setupViews and MessageSubmitter call methods on start as "".
 */
public class ComposeReplyParameters implements Parcelable {
    public final String chipText;
    public final ChipKind chipKind;
    public final String chipExtra;
    public final String actionBarTitle;
    public final String[] autocompleteUsernames;
    public final ActionKind actionKind;
    public final String actionExtraParameter;

    /**
     * These optional fields are set by the caller after construction; submission and subreddit
     * stay null unless given.
     */
    public String submission = null;
    public String subreddit = null;
    public boolean showDistinguishField = false;
    public boolean showFromField = false;
    public String from = "";
    public String fromInternal = "";
    public boolean gatherTitle = false;
    public String titleName = "";
    public String titleValue = "";
    public String bodyText = "";

    public ComposeReplyParameters(String chipText, ChipKind chipKind, String chipExtra, String actionBarTitle,
                                  String[] autocompleteUsernames, ActionKind actionKind, String actionExtraParameter) {
        this.chipText = chipText;
        this.chipKind = chipKind;
        this.chipExtra = chipExtra;
        this.actionBarTitle = actionBarTitle;
        this.autocompleteUsernames = autocompleteUsernames;
        this.actionKind = actionKind;
        this.actionExtraParameter = actionExtraParameter;
    }

    /**
     * Reads the values in exactly the order writeToParcel wrote them. A field added on one side
     * must be added at the same position on the other, or every later value is read from the wrong
     * slot.
     */
    private ComposeReplyParameters(Parcel in) {
        this(in.readString(), ChipKind.fromCode(in.readInt()), in.readString(), in.readString(),
                in.createStringArray(), ActionKind.fromCode(in.readInt()), in.readString());
        submission = in.readString();
        subreddit = in.readString();
        // Booleans travel as ints: writeToParcel writes 1 or 0, and any nonzero value reads back
        // as true.
        showDistinguishField = in.readInt() != 0;
        showFromField = in.readInt() != 0;
        from = in.readString();
        fromInternal = in.readString();
        gatherTitle = in.readInt() != 0;
        titleName = in.readString();
        titleValue = in.readString();
        bodyText = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(chipText);
        // Enums are sent as their code, and ChipKind.fromCode and ActionKind.fromCode turn that
        // code back into the enum on read. chipKind and actionKind must be non-null here, because
        // .code is read from them.
        out.writeInt(chipKind.code);
        out.writeString(chipExtra);
        out.writeString(actionBarTitle);
        // Paired with createStringArray on the read side, which rebuilds the username array.
        out.writeStringArray(autocompleteUsernames);
        out.writeInt(actionKind.code);
        out.writeString(actionExtraParameter);
        out.writeString(submission);
        out.writeString(subreddit);
        out.writeInt(showDistinguishField ? 1 : 0);
        out.writeInt(showFromField ? 1 : 0);
        out.writeString(from);
        out.writeString(fromInternal);
        out.writeInt(gatherTitle ? 1 : 0);
        out.writeString(titleName);
        out.writeString(titleValue);
        out.writeString(bodyText);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Android looks up this public static field by the name CREATOR when it unparcels the object.
     * newArray serves typed arrays.
     */
    public static final Creator<ComposeReplyParameters> CREATOR = new Creator<ComposeReplyParameters>() {
        @Override
        public ComposeReplyParameters createFromParcel(Parcel in) {
            return new ComposeReplyParameters(in);
        }

        @Override
        public ComposeReplyParameters[] newArray(int size) {
            return new ComposeReplyParameters[size];
        }
    };
}
