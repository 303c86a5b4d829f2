package ji.server.annotation;

import java.util.Objects;

/**
 * One "key = value" line of an annotation; the key is kept as given (Annotation lower-cases it).
 */
public class ValuePair
{
  public final String key;

  public final String value;

  public ValuePair( String key, String value )
  {
    this.key   = key;
    this.value = value;
  }

  @Override
  public int hashCode()
  {
    // Equal pairs must give equal hashes; either field may be null, which Objects.hash and
    // Objects.equals both accept.
    return Objects.hash( key, value );
  }

  @Override
  public boolean equals( Object obj )
  {
    if( this == obj )
      return true;
    if( ! ( obj instanceof ValuePair ))
      return false;
    ValuePair other = (ValuePair)obj;
    return Objects.equals( key, other.key ) && Objects.equals( value, other.value );
  }

  @Override
  public String toString()
  {
    return key + " = " + value;
  }
}
