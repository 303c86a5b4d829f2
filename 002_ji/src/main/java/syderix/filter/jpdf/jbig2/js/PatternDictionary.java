/*
 * Holds the coding choices and pattern size of a pattern dictionary.
 */
package syderix.filter.jpdf.jbig2.js;

public class PatternDictionary
{
  public boolean mmr;

  public int template;

  public int patternWidth;

  public int patternHeight;

  public int maxPatternIndex;
}
