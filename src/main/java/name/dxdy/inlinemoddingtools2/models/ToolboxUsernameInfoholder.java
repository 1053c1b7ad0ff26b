/*
 * Plain holder for a list of user notes together with two string arrays, one of warnings and one
 * of moderators.
 */
package name.dxdy.inlinemoddingtools2.models;

import java.util.List;

public class ToolboxUsernameInfoholder {
    public List<ToolboxUsernote> usernotes;
    public String[] warningsArray;
    public String[] moderatorArray;
}
