/*
 * Plain holder for a custom note type: an internal name, a display name and a color. The
 * no-argument constructor leaves all three null.
 */
package name.dxdy.inlinemoddingtools2.models;

public class ToolboxCustomNoteType {
    public String typeName;
    public String typeColor;
    public String typeDisplayName;

    public ToolboxCustomNoteType(String noteTypeName, String humanReadableNoteName,
                                 String color) {
        typeName = noteTypeName;
        typeColor = color;
        typeDisplayName = humanReadableNoteName;
    }
    public ToolboxCustomNoteType() {
    }
}
