/*
 * Checked exception built from a conversation id and one of the three status codes in
 * InputRequiredException. The constructor rejects any other code, so exactly one of the three is*
 * checks is true on any instance. The conversation id is also placed in the exception message.
 */
package ji.conversation.control;

import ji.conversation.InputRequiredException;

/**
 * Signals that user input is required for the given conversation.
 */
public class jiInputRequiredException
extends Exception implements InputRequiredException
{
  private final static boolean DEBUG = false;

  // the status identifies the reason that the input is required.
  private int status;
  private String conversationId;

  public jiInputRequiredException( String conversationId, int status )
  {
    super( "User input required:  " + conversationId );
    this.conversationId = conversationId;

    this.status = status;
    // The fields are assigned first, but the throw aborts construction, so no caller ever holds an
    // instance with a bad status. For example, status 7 fails here, while 5, 6 and 8 pass.
    if ( this.status != MISSING &&
         this.status != INVALID &&
         this.status != INSUFFICIENT )
    {
      throw new IllegalArgumentException( "Invalid input status: " + status + ".  Use statics MISSING, INVALID or INSUFFICIENT" );
    }
  }
  @Override
  public boolean isMissing() { return status == MISSING; }
  @Override
  public boolean isInvalid() { return status == INVALID; }
  @Override
  public boolean isInsufficient() { return status == INSUFFICIENT; }

  @Override
  public String getConversationId() { return conversationId; }

}
