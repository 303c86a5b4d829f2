package ji.font;

/** Position and size of one character of a text model, in page pixels. */
public class CharacterModel {

    /**
     * All fields are final, so a model never changes once made.
     */
    public final int x;
    public final int y;
    public final int w;
    public final int h;

    public CharacterModel(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }
}
