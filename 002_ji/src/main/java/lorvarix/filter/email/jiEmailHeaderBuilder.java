/*
 * Builds the HTML header table for a mail message. It opens the table and adds a spacer row. It
 * then adds one row per headerIds entry in array order, and finally a spacer row and a closing
 * fragment chosen by the EMAIL_RENDERER setting. Each row's label comes from the translation index
 * at the same position, and each value is escaped before insertion. The Attachments row lists
 * stored file names, and the Date row may be reparsed and reformatted for the session locale.
 */
package lorvarix.filter.email;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ji.document.jiAttachmentData;
import ji.document.jiDocumentConfig;
import ji.res.jiMsg;
import ji.util.jiUtil;

import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

public class jiEmailHeaderBuilder {
    private static final boolean DEBUG = false;


    /**
     * Provides a mail header view (html version) for the given mail message.
     *
     * @param msg the mail message
     * @param addAttachmentInfo true if the attachments information is to be included
     * @param parentId the session identifier
     * @return the header text
     * @throws Exception if a problem occurs
     */
    public static String createMailHeader(jiEmailMessage msg,
                                          boolean addAttachmentInfo,
                                          String parentId    ) throws Exception
        {
            StringBuffer ret = new StringBuffer();

            String val;


            ret.append(jiEmailConstants.headerBackgroundStart);


            /* Add some blank rows */
            ret.append(jiEmailConstants.boundaryRow);


            // Index i selects the header id, its label index and its row together from the
            // parallel arrays in jiEmailConstants.
            for(int i=0; i<jiEmailConstants.headerIds.length; i++)
                {
                    // val is reset for each header, so a header with no value writes no row. The
                    // Attachments row is also skipped when addAttachmentInfo is false or no
                    // attachment is available.
                    val = null;
                    if(jiEmailConstants.headerIds[i].equals(jiEmailConstants.ATTACHMENTS))
                        {
                            //Create attachment file list
                            if(addAttachmentInfo &&
                               msg.isAttachmentAvailable())
                                {
                                    jiAttachmentData[] atts = msg.getAttachmentData(true);
                                    StringBuffer bfr = new StringBuffer();
                                    // Stored file names are joined with "; ", so attachments a.pdf
                                    // and b.png give "a.pdf; b.png".
                                    for(int j=0; j<atts.length; j++)
                                        {
                                            if(j > 0)
                                                bfr.append("; ");
                                            bfr.append(atts[j].getStoredFilename());
                                        }
                                    val = bfr.toString();
                                }
                        }
                    else
                        {
                            // A null header omits the row. An empty string still produces a row,
                            // with an empty value cell.
                            val = msg.getHeader(jiEmailConstants.headerIds[i]);
                            if( jiEmailConstants.headerIds[i].equals(jiEmailConstants.DATE) && ( ! jiBaseUtil.isEmpty(val) ) ) {
                                // Without this setting the raw Date header text is shown
                                // unchanged.
                                if( jiDocumentConfig.isSet(parentId, jiDocumentConfig.EMAIL_LOCALIZE_DATES) ) {
                                    try {

                                        // The patterns are tried in order, and the first to parse
                                        // wins. The English locale lets the day and month names
                                        // parse whatever the user's locale is. A value without a
                                        // leading weekday fails the first four patterns and is
                                        // matched by the last four.
                                        SimpleDateFormat[] sdfs =
                                            { new SimpleDateFormat("EEE, dd MMM yy HH:mm:ss z", Locale.ENGLISH),
                                              new SimpleDateFormat("EEE, dd MMM yy HH:mm z", Locale.ENGLISH),
                                              new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH),
                                              new SimpleDateFormat("EEE, dd MMM yyyy HH:mm z", Locale.ENGLISH),
                                              new SimpleDateFormat("dd MMM yy HH:mm z", Locale.ENGLISH),
                                              new SimpleDateFormat("dd MMM yy HH:mm:ss z", Locale.ENGLISH),
                                              new SimpleDateFormat("dd MMM yyyy HH:mm z", Locale.ENGLISH),
                                              new SimpleDateFormat("dd MMM yyyy HH:mm:ss z", Locale.ENGLISH),
                                            };
                                        Date date = null;
                                        for(int  i1 = 0; date == null && i1 < sdfs.length; i1 ++ ) {
                                            try {
                                                date = sdfs[i1].parse(val);
                                            }catch(ParseException pe) {
                                                date = null;
                                            }
                                        }
                                        // Throwing here sends control to the ParseException
                                        // handler, which leaves val as the original header text.
                                        if(date == null)
                                            throw new ParseException( "Date does not seem to confirm to rfc822", 0);
                                        Locale locale = jiUtil.getCurrentLocale(parentId);
                                        if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER))
                                            jiLogManager.logText(parentId,"Source date: " + val);
                                        // The date is formatted as a short date and medium time in
                                        // the session locale. Only a SimpleDateFormat gets the
                                        // weekday field prefixed to its pattern; any other
                                        // DateFormat is used as returned.
                                        DateFormat df = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.MEDIUM, locale);
                                        if( df instanceof SimpleDateFormat ) {
                                            SimpleDateFormat sdf = (SimpleDateFormat)df;
                                            sdf.applyLocalizedPattern("EEE " + sdf.toLocalizedPattern());
                                        }
                                        val = df.format(date);
                                        if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER))
                                            jiLogManager.logText(parentId,"Locale date (" + locale +"): "  + val);
                                    } catch(ParseException pe) {
                                        if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER))
                                            jiLogManager.logText(parentId,"Unable to parse email date " + val);
                                    }catch(Exception e) {
                                        if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER))
                                            jiLogManager.logText(parentId,"Unable to localize email date " + val);
                                    }
                                }
                            }

                        }

                    if(val != null)
                        {
                            // Every value, including the joined attachment list and a localized
                            // date, passes through jiUtil.escape before it is placed between the
                            // cell fragments.
                            val = jiUtil.escape(val);
                            ret.append(jiEmailConstants.startHeaderRow);

                            // The label is resolved with the message's own parent id, while
                            // configuration lookups use the parentId argument.
                            ret.append(jiMsg.strRes(
                                           jiEmailConstants.translationIndices[i],
                                           msg.getParentId()))
                                .append(
                                        jiEmailConstants.headerContentBoundary).append(
                                                                  val).append(jiEmailConstants.endHeaderRow);
                        }
                }
            /* Add some blank rows*/
            ret.append(jiEmailConstants.boundaryRow);

            // Renderer value 1 closes the table with an empty paragraph. Any other value closes it
            // with a line break.
            if( jiDocumentConfig.getInt(parentId, jiDocumentConfig.EMAIL_RENDERER)
                == 1 ) {
                ret.append(jiEmailConstants.headerBackgroundEnd1);
            }
            else {

                ret.append(jiEmailConstants.headerBackgroundEnd2);
            }

            return ret.toString();

    }


}
