package ji.galranix.viewone.ui;

/**
 * <p>
 * Creating an Id using this class will combine the ViewONE object with a parent ID,
 * adhering to the pre-set ID structure for ViewONE.
 * </p>
 */
public class VirtualViewoneIdFactory {
    /**
     * Builds an ID based on the provided information.
     *
     * @param parentId    The ID of the parent of the generated ID.
     * @param viewoneItem The unique portion of the ID these two are combined to
     *                    create the final ID.
     * @return An ID based on the formula (parent ID)-viewoneItem, or just viewoneItem
     * if no parent ID is provided.
     */
    public static String buildId(String parentId, String viewoneItem) {
        // A null or empty parent is treated as "no parent", so the item is returned bare instead
        // of gaining a leading "-".
        if (parentId == null || parentId.isEmpty()) {
            return viewoneItem;
        } else {
            // With parent "viewer" and item "canvas-1" this gives "viewer-canvas-1". A null
            // viewoneItem here would produce the text "viewer-null".
            return parentId + "-" + viewoneItem;
        }
    }
}
