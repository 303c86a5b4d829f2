/*
 * Holds parallel arrays of per-character boxes (x, y, width, height) and codes, and builds a
 * CharacterModel for one position on request.
 */
package ji.font;

public class TextModel
{
	public final int x[];
	public final int y[];
	public final int w[];
	public final int h[];
	public final String code[];

	public TextModel(
		int [] xIn,
		int [] yIn,
		int [] wIn,
		int [] hIn,
		String [] codeIn 
		)
	{
		this.x = xIn;
		this.y = yIn;
		this.w = wIn;
		this.h = hIn;
		this.code = codeIn;
	}

	public CharacterModel getCharacterModel(
		int pos
		)
	{
		return new CharacterModel(x[pos],y[pos],w[pos],h[pos]);
	}

	/**
	 * The count comes from x alone; getCharacterModel reads every array at the same index.
	 */
	public int getSize()
	{
		return x.length;
	}
}
