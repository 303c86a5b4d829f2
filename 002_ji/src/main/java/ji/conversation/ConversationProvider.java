/*
 * Defines the contract a conversation is driven through. It offers status checks for how the
 * conversation ended and whether a component's question was answered. It offers typed lookups of
 * answered values by key, as primitives, boxed values and arrays. It offers exchanges keyed by
 * component id that return a map of values, plus message output and a final close.
 */
package ji.conversation;

import java.util.Map;

import ji.util.jiMessage;

public interface ConversationProvider
{
  boolean  isCompleted();
  boolean  isCancelled();
  boolean  isDismissed();
  boolean  isAbandoned();
  boolean  isFailed();

  boolean  isQuestionAnswered( String componentId );

  // getters for simple value sets.
  String  getString( String key );
  int     get_int( String key );
  double  get_double( String key );
  long    get_long( String key );
  int[]   get_ints( String key );
  double[] get_doubles( String key );
  long[]   get_longs( String key );
  boolean get_boolean( String key );

  Integer  getInteger( String key );
  Double  getDouble( String key );
  Long    getLong( String key );
  Integer[] getIntegers( String key );
  Double[]  getDoubles( String key );
  Long[]    getLongs( String key );
  Boolean getBoolean( String key );
  Boolean[] getBooleans( String key );
  String[] getValues( String key );

  Map<String, Object> correspond( String componentId ) throws Exception;
  /**
   * Same exchange as the one-argument form, with a map of template values passed in alongside the
   * component id.
   */
  Map<String, Object> correspond( String componentId, Map<String, Object> templateValues ) throws Exception;

  String getSingleValue( String componentId, String valueKey ) throws Exception;

  // output methods
  void  showMessage( String message );
  /**
   * Overload that also takes a jiMessage holding options for how the message is shown.
   */
  void showMessage( String message, jiMessage options );

  void close();
}
