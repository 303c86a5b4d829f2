/*
 * Builds an HTML summary of sticky-note annotations for the pages a request selects.
 * processAnnotations parses the request's annotation data, keeps only NOTE items on the chosen
 * pages and orders them by ordinal, filling filterednoteannots; getAnnotationSummaryPage and
 * hasAnnotations then read that list, so both report nothing until processAnnotations has run. The
 * page groups notes under a heading per page and escapes each note's field values.
 */
package ji.server.annotation.conversion.servlet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import ji.annotate.api.jiAnnotationItem;
import ji.res.jiMsg;
import ji.server.annotation.Annotation;
import ji.server.annotation.AnnotationParser;
import ji.server.annotation.Annotations;

import valritor.logging.jiLogManager;
import valritor.res.jiMsgConstants;

/**
 * 
 * A HTML sticky note summary which has information like:<br>
 *              1- Annotation Title
 *              2- Author
 *              3- Time and date
 *              4- annotation text
 *              5- annotation page
 *
 *
 *         The pages to include in the summary are taken from the request. <br/>
 */
public class StickyNoteSummaryPage
{

	private final StandaloneAnnotConversionWorkerRequest request;
	List<Annotation> noteannots ;
	/**
	 * Initialized empty, so hasAnnotations and toHtml see an empty list even if parsing fails or
	 * there is no data.
	 */
	List<Annotation> filterednoteannots = new ArrayList<Annotation>();
	Annotations allannots;
	Annotations allnoteannots;
	List<Annotation> annotation;
	private final String parentId;
	
	public StickyNoteSummaryPage(StandaloneAnnotConversionWorkerRequest pRequest,String parentId)
	{
	   this.request = pRequest;
	   this.parentId=parentId;
	}
	
   public String getAnnotationSummaryPage()
   {
      return toHtml();
   }   
  
  
  public void processAnnotations() {
	  
	  String sCodePage=AnnotationParser.getDefaultEncoding();
	 
	  // The string is turned into bytes with the platform default charset, while parsing uses the
	  // parser's default encoding from the line above.
	  byte[] annotationData =request.getAnnotationData().getBytes();
	    
	    if (annotationData != null && annotationData.length > 0) {
 			// get annotation object
			try {
				Annotations annotations = null;
				noteannots = new ArrayList<Annotation>();
				annotations = AnnotationParser.getAnnotations(annotationData, sCodePage, jiLogManager.getLogger(parentId));	
				allannots = annotations;  
			   annotation = allannots.getAnnotationList();
			   filterStickyNoteAnnotation();
			   filterAnnotationPagewise();  
 			} 
 			catch(Exception e) 
			{
				// Any failure, including a non-numeric PAGE value met in the page filter, is
				// logged; notes already added to the filtered list stay there.
				jiLogManager.handleException(parentId, e);					
			}
	    }
	  
  }
  
  private void filterStickyNoteAnnotation()
  {
	  for(Annotation annot : annotation)
		{
		  // NOTE is the sticky note annotation
		  if(annot.getType()==jiAnnotationItem.NOTE)
			  noteannots.add(annot);
		}
  }
  
  private void filterAnnotationPagewise()
  {
	  
	  if(request.isAllPages())
		  filterednoteannots.addAll(noteannots);
	  else
	  {
		  int[] pageNumbers = request.getPages();
		  
		  for(Annotation noteAnnot : noteannots)
		  {
			  int annotationpagenumber=Integer.parseInt(noteAnnot.get("PAGE"));
			  // A page listed twice in the request, as in "2,2", adds each of its notes twice.
			  for(int i=0;i<pageNumbers.length;i++)
			  {
					if (annotationpagenumber==pageNumbers[i])
					{
						filterednoteannots.add(noteAnnot);
					}
			  }			  
		  }
	 
	  }
		  Collections.sort(filterednoteannots,new	Comparator<Annotation> () 
		  {				
				@Override
				public int compare(Annotation obj1, Annotation obj2) {
					// Sorts by descending ordinal: ordinals 3 and 7 put the 7 first.
					return obj2.getOrdinal()-obj1.getOrdinal();
				}
		});			  
  }
  
  private String toHtml() {
	
  	// No matching notes gives null rather than a page.
  	if(filterednoteannots.isEmpty())
  		return null;

	StringBuilder htmlBuilder=new StringBuilder();
  	htmlBuilder.append("<!DOCTYPE doctype PUBLIC \"-//w3c//dtd html 4.0 transitional//en\">");
  	htmlBuilder.append("<html>");

  	htmlBuilder.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">");
  	htmlBuilder.append(htmlStyle());
	htmlBuilder.append("<body><table>");
	if(filterednoteannots.isEmpty())
	{
		htmlBuilder.append("</table></body></html>");
		return htmlBuilder.toString();
	}
	htmlBuilder.append("<tbody><tr><td>"+jiMsg.strRes(jiMsgConstants.stnotesummaryPagelabel,parentId)+"</td></tr></tbody></table><br>");
	
	int[] pageNumbers;
	// For all pages the numbers are the distinct PAGE values of the kept notes; they come from a
	// HashSet, so their order follows the set, not page order.
	if(request.isAllPages())
	{
		
		HashSet<String> pages=new HashSet<String>();
		for(Annotation annotation : filterednoteannots)
		{
			pages.add(annotation.get("PAGE"));
		}
		pageNumbers=new int[pages.size()];
		int count=0;
		for(String pagenum:pages)
			pageNumbers[count++]=Integer.parseInt(pagenum);
	}
	else
		pageNumbers = request.getPages();

	// Each page number yields one heading, printed before its first matching note, then one block
	// per note in the sorted order; a requested page with no notes yields only a line break.
	boolean first =false;
	int j=1;
	for(int page : pageNumbers)
	{
		first = true;
		for(Annotation annotation : filterednoteannots)
		{
			if(Integer.parseInt(annotation.get("PAGE"))==page)
			{
			   
				if(first)
				{
					htmlBuilder.append("<table><tbody><tr><td style=\"border-bottom: 0px solid #000;\">").append(jiMsg.strRes(jiMsgConstants.infoViewModePage,parentId)).append(":"+page+"</td></tr></tbody></table>");
					first=false;
				}
		          htmlBuilder.append("<table><tbody><tr>");
		          htmlBuilder.append("<td>"+jiMsg.strRes(jiMsgConstants.dlgPrintNumber,parentId)+":" + escapeHtml(annotation.getNoteId()) + "</td>");
		          htmlBuilder.append("<td>"+jiMsg.strRes(jiMsgConstants.author,parentId)+" :" + escapeHtml(annotation.get("CREATEDID")) + "</td>");
		          String date_time = jiMsg.strRes(jiMsgConstants.annNoteTitle,parentId);
		          // Keeps the message text before its first "<", or all of it when it has none.
		          if (date_time.indexOf("<") >= 0)
		              date_time = date_time.substring(0, date_time.indexOf("<"));
		          htmlBuilder.append("<td>"+jiMsg.strRes(jiMsgConstants.emailSubjectLabel,parentId)+":" + date_time + " </td>");
		          htmlBuilder.append("<td>"+jiMsg.strRes(jiMsgConstants.dateLabel,parentId)+":" + escapeHtml(annotation.get("CREATEDATE")) + "</td></tr></tbody></table>");
		          // Note text goes in a table of its own below the row of number, author, title
		          // and date.
		          htmlBuilder.append("<table><tbody><tr><td colspan=\"0\" style=\"border-bottom: 0px solid #000;\">" + escapeHtml(annotation.get("TEXT")) + "</td></tr></tbody></table>");
		          
		      }
		}
		htmlBuilder.append("<br>");
	}
	
	
	htmlBuilder.append("</body></html>");
	return htmlBuilder.toString();

  }

  // annotation values are user input and must not be interpreted as markup
  private static String escapeHtml(Object value)
  {
	  // String.valueOf turns a null field into the text "null" before escaping.
	  String text = String.valueOf(value);
	  // The ampersand is replaced first so the entities added afterwards are not escaped again;
	  // for example "a<b" becomes "a&lt;b".
	  return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
			  .replace("\"", "&quot;").replace("'", "&#39;");
  }
  
  public boolean hasAnnotations() {    
	    if(filterednoteannots != null) {
	    	return filterednoteannots.size() > 0;
	    } else {
	    	return false;
	    }
  }
  private String htmlStyle()
  {
	  StringBuilder style=new StringBuilder();
      // Every table and cell gets a one-pixel bottom border; the inline zero-width borders on
      // heading and text cells override it.
      style.append("<head><style> table, td {border-bottom: 1px solid #000;}</style></head>");
      
      return style.toString();
  }

}
