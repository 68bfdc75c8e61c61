/**
 * Maps label ids to display texts.
 */
public interface LabelSource {

    /**
     * Returns the text of a label id, or null for an unknown id.
     */
    String getLabel(int id);
}
