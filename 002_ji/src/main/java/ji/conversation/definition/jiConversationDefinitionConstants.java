/*
 * Names the string keys used by conversation definitions. These cover a message, annotation
 * change, and PDF copy and open security with retry, failed and insufficient variants. They also
 * cover the two password keys and updating the document URL.
 */
package ji.conversation.definition;

public interface jiConversationDefinitionConstants
{
  String MESSAGE = "message";
  String ANNOT_MODIFY = "annotationModify";
  String PDF_COPY_SECURITY = "pdfCopySecurity";
  String PDF_COPY_SECURITY_RETRY = "pdfCopySecurityRetry";
  String PDF_OPEN_SECURITY = "pdfOpenSecurity";
  String PDF_OPEN_SECURITY_RETRY = "pdfOpenSecurityRetry";
  String PDF_OPEN_SECURITY_FAILED = "pdfOpenSecurityFailed";
  String PDF_OPEN_SECURITY_INSUFFICIENT = "pdfOpenSecurityInsufficient";
  String PDF_OPEN_PWD = "pdfOpenPassword";
  String PDF_COPY_PWD = "pdfCopyPassword";
  /**
   * Lists the copy password key first, then the open password key.
   */
  String[] PDF_PASSWORDS = new String[]{PDF_COPY_PWD, PDF_OPEN_PWD};
  String UPDATE_ORIGINAL_DOC_URL = "updateOriginalDocURL";
}
