/*
 * Turns a PDF plus a set of annotations into a redacted PDF by running an external redaction
 * program once per distinct fill color. burn copies the source into the cache, groups the accepted
 * annotations by fill color, and for each color calls burnAnnotations. burnAnnotations writes a
 * preferences XML (the fill color) and a template XML (one Annot element per annotation, with
 * coordinates converted from annotation pixels to PDF points), then runs the program through
 * executeCmdOutputToLog. Each pass reads the previous pass's output, and the last output is copied
 * to the destination. errorMessage and the logger are shared by all the steps, and the logger
 * hides registration numbers in every line it writes.
 */
package ji.server.burner;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Vector;

import ji.annotate.AnnotationParserHelperImageHeaderDelegate;
import ji.annotate.api.jiAnnotationItem;
import ji.annotate.api.jiAnnotations;
import ji.annotate.filter.jiAnnotationBurnFilter;
import ji.awt.jiRectangle;
import ji.conversation.definition.jiConversationDefinitionConstants;
import ji.decoder.pdf.jiPdfBoxDecoder;
import ji.document.datasource.LocalDocumentSource;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.filter.jiFilterContext;
import ji.filter.pdf.jiPdfRedactionWriterInterface;
import ji.image.jiImageHeader;
import ji.io.jiFileUtils;
import ji.io.jiIOUtil;
import ji.res.jiMsg;
import ji.util.ServiceException;
import ji.util.jiOSProcessExecutable;
import ji.util.jiUtil2;
import ji.v1event.jiClientBurnerEvent;
import ji.v1event.jiClientBurnerListener;

import valritor.io.jiCacheFile;
import valritor.logging.LogLineGenerator;
import valritor.logging.TraceLoggerImpl;
import valritor.logging.jiLogManager;
import valritor.res.jiMsgConstants;

/**
 * The entry point for creating a burned PDF file.  Has code for creating a temp XML file which is fed
 * into an external program.
 */

public class jiPdfRedactionWriter implements jiPdfRedactionWriterInterface {

	/**
	 * Read once per class load from a JVM system property with Boolean.getBoolean; when it is
	 * true, each new writer installs a fresh platform installer.
	 */
	private static boolean reInitPlaformEveryTime = Boolean.getBoolean( "ji.server.burner.jiPdfRedactionWriter.reInitEveryTime" );

	/**
	 * The parent context of this writer.
	 */
	private jiFilterContext parent = null;
	/**
	 * Taken from the parent at construction; every license check, message lookup, cache lookup and
	 * file operation is scoped by it.
	 */
	private String parentId = null;

	/**
	 * All trace output in this class goes through this logger, so registration numbers are masked
	 * before they reach the log.
	 */
	private final PdfRedactionLogger logger;
	private String logMessagePrepend = null;
	/**
	 * Left null until a step fails; the caller reads it through getErrorMessage after burn returns
	 * false.
	 */
	private String errorMessage = null;

	/**
	 * PDF user space has 72 units per inch, so pixel coordinates at resolution R become points by
	 * multiplying by 72 / R.
	 */
	private static final double DPI = 72;
	/**
	 * Slot 0 of each command array holds this placeholder; executeCmdOutputToLog puts the real
	 * executable path there on a copy.
	 */
	public static final String REDAXSERVER_APP_MASK = "##redaxserverapp##";
	/**
	 * The null slots are filled per run on a copy, at the INDEX_CMD_* positions: template XML,
	 * output PDF, preferences XML and input PDF.
	 */
	private static final String [] REDACTION_CMD_ARRAY = { REDAXSERVER_APP_MASK,
																												"-impfile",
																												null,
																												"-o",
																												null,
																												"-redact",
																												"-pref",
																												null,
																												"-remall",
																												null};
	
	/**
	 * Used instead of the array above when the document has a password input parameter; it adds
	 * "-d" and the password in slot 11.
	 */
	private static final String [] REDACTION_CMD_ARRAY_PWD = { 
		REDAXSERVER_APP_MASK, 
		"-impfile",
		null, // template xml
		"-o",
		null, // output file (outfile.pdf)
		"-redact",
		"-pref",
		null, // preference file (redax.prefs.xml)
		"-remall",
		null, // input file
		"-d", 
		null // cmd line password
	};
	
	/**
	 * These indices must match the positions of the null slots in both command arrays; changing an
	 * array's layout means changing these too.
	 */
	private static final int INDEX_CMD_EXECUTABLE = 0;
	private static final int INDEX_CMD_TEMPLATE_XML = 2;
	private static final int INDEX_CMD_OUTPUTFILE = 4;
	private static final int INDEX_CMD_PREFS_XML = 7;
	private static final int INDEX_CMD_INPUTFILE = 9;
	private static final int INDEX_CMD_PASSWORD = 11;
	
	/**
	 * Parallel to REDACTION_CMD_ARRAY: true marks the arguments that are file paths (executable,
	 * template, output, preferences, input), and the flags are passed to executeCmd with the
	 * commands.
	 */
	private static final boolean [] REDACTION_CMD_ARRAY_ISPATH = { true,
																															false,
																															true,
																															false,
																															true,
																															false,
																															false,
																															true,
																															false,
																															true };

	/**
	 * Has the same ten flags as the array above, with no entries for the "-d" and password slots.
	 */
	private static final boolean [] REDACTION_CMD_PWD_ARRAY_ISPATH = { true,
																															false,
																															true, // template xml
																															false,
																															true, // output file
																															false,
																															false,
																															true, // preference file
																															false,
																															true  // input file
																															};

	// used by getAnnotationTemplateText() to define each annotation, used in template xml
	private static final String PAGENUM_MASK = "##PAGENUM##";
	/**
	 * Each mask is replaced with a coordinate in PDF points, as produced by Double.toString.
	 */
	private static final String LEFT_MASK = "##LEFT##";
	private static final String RIGHT_MASK = "##RIGHT##";
	private static final String TOP_MASK = "##TOP##";
	private static final String BOTTOM_MASK = "##BOTTOM##";
	// used by getTemplate()
	private static final String ANNOTATIONS_MASK = "##ANNOTATIONS##";
	// used by getPreferences()
	private static final String RED_COLOR_MASK = "##COLOR_RED##";
	/**
	 * These three masks appear only in BURN_XMLPREFERENCES_FILLCOLOR and receive the 0–255 integer
	 * channels of the fill color.
	 */
	private static final String GREEN_COLOR_MASK = "##COLOR_GREEN##";
	private static final String BLUE_COLOR_MASK = "##COLOR_BLUE##";
	/**
	 * This mask occurs three times in the preferences (frame color, fill color, exemption text
	 * color), and replaceAllText replaces every occurrence.
	 */
	private static final String FILL_COLOR_MASK = "##FILLCOLOR_MASK##";
	/**
	 * Outer template XML; ANNOTATIONS_MASK is replaced by the concatenated Annot elements for one
	 * color pass.
	 */
	private static final String BURN_XMLTEMPLATE = 
				"<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><!-- redaxserver output.  Appligent, Inc. --><XML><Annots>"+
				ANNOTATIONS_MASK
				+"</Annots></XML>";

	/**
	 * One redaction rectangle on a page given by 1-based page number; left/right/top/bottom are in
	 * PDF points with the origin at the bottom left.
	 */
	private static final String BURN_XMLTEMPLATE_SINGLEANNOTATION = 
				"    <Annot " + 
				" page=\"" + PAGENUM_MASK + "\"" + 
				"        left=\"" + LEFT_MASK + "\"" + 
				"        top=\"" + TOP_MASK + "\"" + 
				"        right=\"" + RIGHT_MASK + "\"" + 
				"        bottom=\"" + BOTTOM_MASK + "\"" + 
				"        fillWithBlankSpace=\"true\"" + 
				"        allowRedactionWithoutExemption=\"true\"" +
				"    />";

	/**
	 * Preferences for one pass: frame, fill and text color all take the pass's fill color, both
	 * transparencies are 0.0, and options turn off bookmark preservation.
	 */
	private static final String BURN_XMLPREFERENCES =  
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?><redaxserver version=\"1.0\"><preferenceversion>1</preferenceversion><redaxpreferences>" +
				"   <boxpreferences>" + 
				"      <author></author>" +
				"      <category></category>" +
				"      <exemptioncode></exemptioncode>" +
				"      <note></note>" +
				"      <boxcolor>" + 
				"         <red>255</red>" +
				"         <green>255</green>" +
				"         <blue>255</blue>" +
				"      </boxcolor>" + 
				"      <useredactionchar>false</useredactionchar>" + 
				"      <redactchar type=\"integer\">45</redactchar>" +
				"      <fillwithblankspace>true</fillwithblankspace>" + 
				"   </boxpreferences>" +
				"   <redaction>" + 
				"      <framecolor>" + FILL_COLOR_MASK + "      </framecolor>" +
				"      <frametransparency>0.0</frametransparency>" +
				"      <fillcolor>" + FILL_COLOR_MASK + "      </fillcolor>" +
				"      <filltransparency>0.0</filltransparency>" +
				"      <exemptioncodestyle>" +
				"         <textcolor>" + FILL_COLOR_MASK + "         </textcolor>" +
				"         <fontsize>8</fontsize>" +
				"         <position><topleft/></position>" + 
				"         <write><remove/></write>" + 
				"      </exemptioncodestyle>" +
				"   </redaction>" +
				"   <options>" +
				"      <removebracketsafterfindingbracketext>false</removebracketsafterfindingbracketext>" +
				"      <preservebookmarks>false</preservebookmarks>" +
				"      <allowredactionwithoutexemption>true</allowredactionwithoutexemption>" +
				"      <condensefullyredactedpages>true</condensefullyredactedpages>" +
				"   </options>" +
				"</redaxpreferences></redaxserver>";

	/**
	 * Color fragment substituted for FILL_COLOR_MASK; for Color(0,0,0) it gives red, green and
	 * blue elements of 0 each.
	 */
	private static final String BURN_XMLPREFERENCES_FILLCOLOR = 
		"            <red>" + RED_COLOR_MASK + "</red>" +
		"            <green>" + GREEN_COLOR_MASK + "</green>" +
		"            <blue>" + BLUE_COLOR_MASK + "</blue>";
	
	/**
	 * Creates a writer for the given parent.
	 *
	 * @param parent parent callback.
	 */
	public jiPdfRedactionWriter( final jiFilterContext parent, final String logMessagePrepend )
	{
		// A null parent is accepted here and leaves parentId null.
		this.parent = parent;
		this.parentId = parent != null ? parent.getParentId() : null;
		// A null prefix becomes an empty string, so the logger always gets a non-null prefix.
		this.logMessagePrepend="";
		if( logMessagePrepend != null )
		{
			this.logMessagePrepend = logMessagePrepend;
		}
		// The logger is built after the prefix is settled so that every line carries the prefix.
		logger = new PdfRedactionLogger( parentId, this.logMessagePrepend );
		if( reInitPlaformEveryTime )
			PDFRedactionPlatformInstallerFactory.setInstaller( new jiPDFRedactionPlatformInstaller() );
	}

	@Override
	public String getErrorMessage()
	{
		return errorMessage;
	}

	/*
	 * Burns the annotations into the PDF, one pass of the external program per fill color.
	 */
	@Override
	public boolean burn( final LocalDocumentSource source, final String destFile, final jiAnnotations annotations, final jiImageHeader header, jiClientBurnerListener listener, final String label, final int progressStart, final int progressEnd) throws Exception {
		
		// The license check runs before anything touches the file system; on failure the only
		// effect is the error message.
		if (!isLicensed(parentId)) {
			errorMessage = "PDF: " + jiMsg.strRes(jiMsgConstants.filterNotLicensed, parentId);
			return false;
		}

		// Makes sure the external program is installed before any temp file is created; an
		// installer failure becomes the error message and burn returns false.
		try {
			PDFRedactionPlatformInstallerFactory.installProgram( logger, parentId );
		}
		catch( final ServiceException se )
		{
			errorMessage = se.getMessage();
			return false;
		}

		// Page geometry (crop box offsets and rotation) is read once from the source and reused
		// for every annotation in every pass.
		final jiCacheFile cacheFile = jiCacheFile.getCacheFile(parentId);
		jiPdfBoxDecoder.PDFPageInfo [] pdfPageInfo = jiPdfBoxDecoder.getPDFPageInfo( parent, parentId, source );

		// Collects every temp path created during the run, so the finally block can delete them or
		// save copies of them.
		Vector tempFiles = new Vector();
		
		try {
			
			String inputFileName = null;
			boolean processingSuccessful = true;
			
			// The first pass works on this cache copy of the source; after each successful pass
			// the variable points at that pass's output, so passes chain their edits.
			String targetFileToUseForScript = cacheFile.getTempFilename( "pdf" );
			source.copyToFilesystem( targetFileToUseForScript, parentId, true );
			tempFiles.add(targetFileToUseForScript);
			
			// Colors already burned; a color in this list is skipped when the next color is
			// chosen.
			ArrayList processedColors = new ArrayList(); 
			ArrayList annots4SameColor = new ArrayList(); 
			Color fillColor = null;
			
			// group by color
			// output to file
			// copy last result to target file
			int annotsCount = annotations.getCount();
			// Counts the annotations sent to the program so far; it drives the progress value.
			int processCount = 0;
			// With no annotations this loop never runs, processingSuccessful stays true, and the
			// unchanged copy of the source becomes the destination file.
			for( int i=0; i < annotsCount; i++ ) 
			{
				// s scans ahead from i for the first accepted annotation whose color has not been
				// processed yet.
				int s = i;
				annots4SameColor.clear();
				fillColor = null;
				
				// find a new color
				jiAnnotationBurnFilter filter = new jiAnnotationBurnFilter( true, parent.getDocumentConfig().isSet(jiDocumentConfig.BURN_ALL_ANNOTS));
				// Annotations the burn filter rejects are logged and skipped in both scans, so
				// they never reach the program.
				for( ;fillColor==null && s < annotsCount; s++ ) 
				{
					jiAnnotationItem annot = annotations.getAnnotationAt(s);
					if (!filter.accept(annot)) {
						logger.traceLog(new LogLineGenerator() {
							public String generateLogLine() {
								return "Could not permanently redact annotation: "+annot.toString();
							}
						});
						continue;
					}
					// A null fill color is never found in processedColors, so it ends this scan
					// with fillColor still null and the outer loop then stops.
					Color stroke = annot.getFillColor();
					if( !isColorInArray( processedColors, stroke ) ) 
					{
						// s stays at the first annotation of the new color
						fillColor = stroke;
						break;
					}
				}
				
				// fillColor is null when no accepted annotation from s onward has a new color,
				// meaning every color has been burned.
				if( fillColor != null ) 
				{
					// The input of this pass is the output of the previous one, or the source copy
					// on the first pass.
					inputFileName = targetFileToUseForScript;
					// The color is marked as processed before the pass runs, so it is not picked
					// again even if the pass fails.
					processedColors.add(fillColor);
					// find all with current color
					for( int s2=s; s2 < annotsCount; s2++ ) 
					{
						// The collection starts at s because no earlier annotation can have this
						// color: the scan passed over them only when they were rejected or had a
						// color already processed.
						final jiAnnotationItem annot = annotations.getAnnotationAt(s2);
						if (!filter.accept(annot)) {
							logger.traceLog(new LogLineGenerator() {
								public String generateLogLine() {
									return "Could not permanently redact annotation: "+annot.toString();
								}
							});
							continue;
						}
						// same color as the current one
						if( annot.getFillColor().equals( fillColor ) ) 
						{
							annots4SameColor.add(annot);
						}
					}
					
					final Color currentColor = fillColor;
					logger.traceLog(new LogLineGenerator() {
						public String generateLogLine() {
							return "burn Annotations for a single color: " +
									(currentColor != null ? currentColor.toString() : "none")+
									" for number of annotations: "+
									(annots4SameColor != null ? annots4SameColor.size() : 0);
						}
					});
					
					// Returns the output PDF path, or null when the program failed or wrote no
					// output.
					String currentProcessedFile = burnAnnotations( inputFileName, annots4SameColor, fillColor, pdfPageInfo, cacheFile, tempFiles);
					if( currentProcessedFile != null ) 
					{
						targetFileToUseForScript = currentProcessedFile;
					} else {
						processingSuccessful = false;
					}
					
          // The status text carries the label prefix only when a non-empty label was given.
          processCount += annots4SameColor.size();
					if (listener != null) {
					  String statusString = "";
					  if (label == null || label.length() <= 0) {
						// we do nothing. statusString is set to initial empty.
					  } else {
						statusString = label + ": ";
					  }
					  int totalIncrease = (progressEnd-progressStart);
            // Integer arithmetic divides before multiplying: with start 10, end 90, 3 annotations
            // and 2 processed, 80 / 3 = 26, times 2 gives 52, so the update is 62.
            int progressIncrease = totalIncrease / annotsCount * processCount;
            int progressUpdate = progressStart + progressIncrease;
            // A non-positive result is replaced by progressStart.
            if (progressUpdate <= 0) {
              progressUpdate = progressStart;
            }
            statusString += jiMsg.strRes(jiMsgConstants.annBurnProgAnn, parentId);
            listener.burnUpdate(new jiClientBurnerEvent(this, statusString, progressUpdate));
          }
					
					if( !processingSuccessful) 
					{
						// error state -> exit process
						break;
					}
					// continue with remaining annotations
					// set search position to last position plus one
					i = s;
					continue;
					
				} else {
					// all color was processed
					break;
				}
			}
			
			// The destination is written only when every pass succeeded, from the output of the
			// last pass.
			if (processingSuccessful) {
				// copy results from last operation to the destfile
				jiFileUtils.copy(targetFileToUseForScript, destFile, parentId);
				
				logger.traceLog(new LogLineGenerator(){
					public String generateLogLine() {
						return "Succeeded in burning pdf to "+ destFile;
					}
				});
			} else {
				logger.traceLog(new LogLineGenerator(){
					public String generateLogLine() {
						return "Failed to burn pdf";
					}
				});
			}
			
			return processingSuccessful;
			
		} finally {
			// The finally block runs on success, failure and exceptions alike; depending on the
			// config, temp files are deleted or copied into a "redaxGenerated" folder under the
			// cache root.
			if (parent.getDocumentConfig().isSet(jiDocumentConfig.PDFTOPDF_BURN_CLEARFILES)) {
				for (int i = 0; i < tempFiles.size(); i++) {
					String fileToClear = (String)tempFiles.get(i);
					try {
						if (jiFileUtils.exists(fileToClear))
							jiFileUtils.delete(fileToClear, parentId);
					} catch (Exception e) {
						jiLogManager.handleException(parentId, e);
					}
				}
			} else {
				// keep the temporary files in the cache directory
				try {
					// mkdirs is harmless when the folder already exists; copies keep their temp
					// names, so each run adds files and never moves them.
					File saveDirectory = new File(cacheFile.getCacheRoot(),"redaxGenerated");
					saveDirectory.mkdirs();
					StringBuilder savedFilesLog = new StringBuilder("Redaction files saved: ");
					File srcFile=null;
					File tgtFile=null;
					for (int i = 0; i < tempFiles.size(); i++) {
						srcFile = new File((String)tempFiles.get(i));
						tgtFile = new File( saveDirectory, srcFile.getName() );
						jiIOUtil.copyFile( srcFile, tgtFile, parentId );
						savedFilesLog.append( "\n\t").append( tgtFile.getName() );
					}
					logger.traceLog(new LogLineGenerator() {
						public String generateLogLine() {
							return savedFilesLog.toString();
						}
					});
				}catch (final Exception e) {
					logger.traceLog(new LogLineGenerator() {
						public String generateLogLine() {
							return "ERROR saving temporary redaction file: "+e.getMessage();
						}
					});
				}
			};
		}
    
	}

	/**
	 * Compares with Color.equals, which matches on the packed RGB and alpha value; an empty list
	 * returns false.
	 */
	private static final boolean isColorInArray( ArrayList colorArray, Color fillColor2) 
	{
		boolean colorFound = false;
		int colorAmount = colorArray.size();

		for( int c=0; c < colorAmount; c++ ) 
		{
			colorFound = ((Color) colorArray.get(c)).equals( fillColor2);
			if( colorFound) 
			{
				break;
			}
		}
		return colorFound;
	}


	/**
	 * For example, input "/cache/a.pdf" with cacheDir "/cache" and relative paths in use gives
	 * "a.pdf"; any other case returns the path unchanged.
	 */
	private String getInputFile( final String inputFile, final String cacheDir, final boolean useFullyQualified ) 
	{
		// a file lying directly in the cache directory is passed by name only, unless fully qualified paths are used
		final File inFile = new File( inputFile );
		final boolean outOfCache = inFile.getParentFile().equals( new File( cacheDir ) ) && !useFullyQualified;

		return outOfCache ? inFile.getName() : inputFile;
	}

	private final String burnAnnotations(String inputFile, ArrayList annotations, Color fillColor, jiPdfBoxDecoder.PDFPageInfo [] pdfPageInfo, jiCacheFile cacheFile, Vector tempFiles) throws Exception{
		
		// The installer decides whether the program gets absolute paths or bare names of files in
		// the cache directory; the same setting is applied to every file argument below.
		final boolean usingFullyQualifiedPaths = PDFRedactionPlatformInstallerFactory.isUsingFullyQualifiedPaths();
		String appName = PDFRedactionPlatformInstallerFactory.getExecutablePath().getAbsolutePath();

		// The output and both XML files are uncrypted cache temp files, and each path is added to
		// tempFiles as soon as it is named, so the finally block in burn handles them whether or
		// not the run succeeds.
		File output  = new File( cacheFile.getTempFilenameUncrypted( "pdf" ) );
		tempFiles.add(output.getAbsolutePath());
		
		// Both XML documents are built in memory first, so the trace log can show exactly what was
		// written.
		final String xmlPreferenceText = getPreferences( fillColor );
		final String xmlTemplateText = getTemplate( annotations, pdfPageInfo, parent.getDocumentConfig().isSet( jiDocumentConfig.PDFTOPDF_BURN_PAGE_FIX ));
    
		// Two calls give two distinct temp names, so the preferences and the template do not
		// overwrite each other.
		File preference = new File( cacheFile.getTempFilenameUncrypted("xml") );
		File template = new File( cacheFile.getTempFilenameUncrypted("xml")  );

		// Each stream is closed before the program starts, so the files are fully written when it
		// reads them.
		FileOutputStream fos = new FileOutputStream( preference );
		fos.write( xmlPreferenceText.getBytes() );
		fos.close();
		tempFiles.add(preference.getAbsolutePath());
		
		FileOutputStream fos2 = new FileOutputStream( template );
		fos2.write( xmlTemplateText.getBytes() );
		fos2.close();
		tempFiles.add(template.getAbsolutePath());
		
		// check if password is required
		String pw = null;
		// Only a parent that is a jiDocument can supply a password; for any other parent the
		// command has no password arguments.
		if (parent instanceof jiDocument) {
			jiDocument pdfDoc = (jiDocument)parent;
			pw = pdfDoc.getInputParameter(jiConversationDefinitionConstants.PDF_PASSWORDS);
		}
		final String [] cmdParms;
		final boolean [] cmdParmsIsPathFlags;
		String [] cmdParmsTemp = null;
		boolean [] cmdParmsIsPathFlagsTemp = null;
		// The shared static arrays are chosen here and copied below, so filling slots never
		// changes them for later calls.
		if (pw == null) {
			cmdParmsTemp = REDACTION_CMD_ARRAY;
			cmdParmsIsPathFlagsTemp = REDACTION_CMD_ARRAY_ISPATH;
		} else {
			cmdParmsTemp = REDACTION_CMD_ARRAY_PWD;
			cmdParmsIsPathFlagsTemp = REDACTION_CMD_PWD_ARRAY_ISPATH;
		}    

		cmdParms = new String[cmdParmsTemp.length];
		System.arraycopy(cmdParmsTemp, 0, cmdParms, 0, cmdParmsTemp.length);
		// Each file slot gets either the absolute path or the bare name, matching the installer's
		// path mode.
		cmdParms[INDEX_CMD_TEMPLATE_XML] = usingFullyQualifiedPaths ? template.getAbsolutePath() : template.getName();
		cmdParms[INDEX_CMD_OUTPUTFILE] = usingFullyQualifiedPaths ? output.getAbsolutePath() : output.getName();
		cmdParms[INDEX_CMD_PREFS_XML] = usingFullyQualifiedPaths ? preference.getAbsolutePath() : preference.getName();
		// The input may lie outside the cache (the first pass uses a cache copy, later passes use
		// output files), so getInputFile decides between name and full path.
		cmdParms[INDEX_CMD_INPUTFILE] = getInputFile( inputFile, cacheFile.getCachePath(), usingFullyQualifiedPaths );
		
		if (pw != null) {
			cmdParms[INDEX_CMD_PASSWORD] = pw;
			cmdParmsIsPathFlags = cmdParmsIsPathFlagsTemp;
		} else {
			cmdParmsIsPathFlags = cmdParmsIsPathFlagsTemp;
		}

		logger.traceLog(new LogLineGenerator(){
			public String generateLogLine() {
				return "\nXML Template:\n" + xmlTemplateText + "\nXML Preferences:\n" + xmlPreferenceText;
			}
		});    
		// The cache path is passed along with the commands, so bare file names refer to files in
		// that directory.
		boolean success = executeCmdOutputToLog( cmdParms, cmdParmsIsPathFlags, appName, cacheFile.getCachePath(), output );
		
		if( success )
		{
			// A successful process run is also required to leave the output file behind before the
			// pass counts as successful.
			success = output.exists();
			if( !success )
			{
				// the password must not end up in the log
				final String [] loggedParms = cmdParms.clone();
				// The password argument is replaced by asterisks in the logged copy, so the
				// password never reaches the log.
				if (pw != null) {
					loggedParms[INDEX_CMD_PASSWORD] = "****";
				}
				final String singleLineCmdLine = jiOSProcessExecutable.getCmdLine( loggedParms );
				logger.traceLog( new LogLineGenerator() {
					public String generateLogLine() {
						return "Error processing PDF with command " + singleLineCmdLine;
					}
				});
		    
				// An earlier, more specific message is kept; the generic burn-failed text is used
				// only when none was set.
				if( errorMessage == null )
					errorMessage = jiMsg.strRes( jiMsgConstants.BURN_FAILED_STR, parentId );
				
			}
		}
		String result = null;
		if( success )
		{
			result = output.getAbsolutePath();
		}
		return result;
	}

	/**
	 * Returns true only when the process exits with 0 and the output file exists; every failure
	 * path, thrown errors included, sets errorMessage and returns false, so callers never see an
	 * exception from the run itself.
	 */
	private final boolean executeCmdOutputToLog(String[] commands, boolean [] commandIsPathFlags, String appName, String cacheDir, File output ) throws Exception
	{
		try 
		{
			String [] newCommands = new String[ commands.length ];
			System.arraycopy( commands, 0, newCommands, 0, commands.length );
			// The executable goes into a copy, so the caller's array still holds the values it
			// built.
			newCommands[ INDEX_CMD_EXECUTABLE ] = appName;

			final String [] commandArray = newCommands;

			Process p = null;
			
			// The command is run with path flags and the cache directory; the process's console
			// output is sent to the bare trace logger.
			p = jiOSProcessExecutable.executeCmd( commandArray, commandIsPathFlags, cacheDir, logger.getTraceBareLogger(), true );
			// Both streams are drained on their own threads while waitFor blocks; an undrained
			// pipe can fill and stall the child process.
			jiOSProcessExecutable.LogStreamGobbler errorGobbler = new jiOSProcessExecutable.LogStreamGobbler(p.getErrorStream(), logger.getTraceBareLogger());            
			jiOSProcessExecutable.LogStreamGobbler outputGobbler = new jiOSProcessExecutable.LogStreamGobbler(p.getInputStream(), logger.getTraceBareLogger());
			errorGobbler.start();
			outputGobbler.start();
			// Blocks until the program ends; there is no timeout.
			final int exitVal = p.waitFor();
			// A non-zero exit code and a zero exit code with no output file are both treated as
			// failures, with the same error message.
			if(exitVal != 0)
			{
	      

				logger.traceLog(new LogLineGenerator(){
					public String generateLogLine() {
						return "Exit value failure: " + exitVal;
					}
				});

				// The last stderr line is preferred as the reason, with the last stdout line used
				// when stderr gave none.
				final String message = getProcessMessage( errorGobbler, outputGobbler );
				if( message != null )
				{
					logger.traceLog( new LogLineGenerator() {
						public String generateLogLine() {
							return "Reason for failure1: " + message;
						}
					});
				}
		    
				errorMessage = jiMsg.strRes( jiMsgConstants.BURN_FAILED_STR, parentId );
				return false;
			}
			else if(output.exists() == false)
			{
				// A process can exit with 0 and still write no output, so the file is checked here
				// as well.
				logger.traceLog(new LogLineGenerator(){
					public String generateLogLine() {
						return "Output file not found, failure detected.";
					}
				});

				final String message = getProcessMessage( errorGobbler, outputGobbler );
				if( message != null )
				{
					logger.traceLog( new LogLineGenerator() {
						public String generateLogLine() {
							return "Reason for failure2: " + message;
						}
					});
				}
				errorMessage = jiMsg.strRes( jiMsgConstants.BURN_FAILED_STR, parentId );
				return false;
			}

		} catch (final Throwable t)
		{
			// Falls back to toString when the throwable has no message, so the log line never
			// reads "null".
			final String message = getExceptionMessage( t );

			logger.traceLog( new LogLineGenerator() {
				public String generateLogLine() {
					return "Reason for failure: " + message;
				}
			});
	      
			jiLogManager.logTraceStackTrace( parentId, t );
			errorMessage = jiMsg.strRes( jiMsgConstants.BURN_FAILED_STR, parentId );
			return false;
		}

		return true;
	}

	/**
	 * Returns null when neither stream produced a line.
	 */
	private final String getProcessMessage( final jiOSProcessExecutable.LogStreamGobbler errorGobbler, final jiOSProcessExecutable.LogStreamGobbler outputGobbler)
	{
		String message = null;
		message = errorGobbler.getLastMessage();
		if( message == null )
			message = outputGobbler.getLastMessage();
		return message;
	}

	/**
	 * For example, a NullPointerException without a message yields its class name through
	 * toString.
	 */
	private final String getExceptionMessage( final Throwable t )
	{
		String message = t.getMessage();
		
		if( message == null )
			message = t.toString();
		
		return message;
	}

	/**
	 * The color fragment is filled first and then substituted for all three FILL_COLOR_MASK slots,
	 * giving frame, fill and text the same color; the alpha channel is not used.
	 */
	private static final String getPreferences( Color c )
	{
		final String r = Integer.toString( c.getRed() );
		final String g = Integer.toString( c.getGreen() );
		final String b = Integer.toString( c.getBlue() );

		StringBuffer colorPref = new StringBuffer( BURN_XMLPREFERENCES_FILLCOLOR );
		replaceAllText( colorPref, RED_COLOR_MASK, r );
		replaceAllText( colorPref, GREEN_COLOR_MASK, g );
		replaceAllText( colorPref, BLUE_COLOR_MASK, b );
    
		StringBuffer template = new StringBuffer( BURN_XMLPREFERENCES );
		replaceAllText( template, FILL_COLOR_MASK, colorPref.toString() );

		return( template.toString() );
	}

	/**
	 * Each annotation is turned into one Annot element in list order; with burnPageFix set, one
	 * extra tiny Annot is added per page, numbered 1 to pdfPageInfo.length.
	 */
	private final String getTemplate( final ArrayList xmls, jiPdfBoxDecoder.PDFPageInfo [] pdfPageInfo, boolean burnPageFix )
	{
		StringBuffer annotationSection = new StringBuffer();
		StringBuffer template = new StringBuffer( BURN_XMLTEMPLATE );
		
		final int size = xmls.size();
		for( int s=0; s < size; s++ )
		{
			StringBuffer buffer = getAnnotationTemplateText( (jiAnnotationItem)xmls.get(s), pdfPageInfo );
			annotationSection.append( buffer );
		}
		
		if( burnPageFix ) {
			for( int s=0; s < pdfPageInfo.length; s++ ) {
				annotationSection.append( getPageCludgeAnnotation( s+1 ) );
			}
		}
		
		replaceAllText( template, ANNOTATIONS_MASK, annotationSection.toString() );
		
		return template.toString();
	}

	/**
	 * Builds a 1 by 1 point rectangle in the lower-left corner of the given page: Double.toString
	 * gives "0.0" for left and bottom and "1.0" for right and top.
	 */
	private static final StringBuffer getPageCludgeAnnotation( final int pageNumber) {
		StringBuffer template = new StringBuffer( BURN_XMLTEMPLATE_SINGLEANNOTATION );
		replaceAllText( template, PAGENUM_MASK, Integer.toString( pageNumber) );
		replaceAllText( template, LEFT_MASK, Double.toString( 0 ) );

		replaceAllText( template, RIGHT_MASK, Double.toString( 1 ) );
		replaceAllText( template, TOP_MASK, Double.toString( 1 ) );
		replaceAllText( template, BOTTOM_MASK, Double.toString( 0 ) );

		return template;
	}

	//===========================

	private final StringBuffer getAnnotationTemplateText( jiAnnotationItem xml, final jiPdfBoxDecoder.PDFPageInfo [] pdfPageInfo){
		// A null annotation is logged and yields null instead of an Annot element.
		if( xml == null )
		{
			logger.traceLog( new LogLineGenerator() {
				public String generateLogLine() {
					return "Annotation is null so cannot create template text";
				}
			});
      
			return null;
		}

		// Page numbers are 1-based, so pdfPageInfo is indexed at pageNumber - 1; info stays null
		// when the array is missing or shorter than the page number.
		final int pageNumber = xml.getPageNumber(-1);
		final jiPdfBoxDecoder.PDFPageInfo info = pdfPageInfo == null || pdfPageInfo.length < pageNumber ? null : pdfPageInfo[pageNumber - 1];
		// A synthetic header at 200 dpi describes the page, so the annotation can be resolved
		// against a pixel page size.
		jiImageHeader header = new jiImageHeader();

		// default resolution of 200 dpi
		header.setXResolution( 200 );
		header.setYResolution( 200 );
		
		// if the pdf contains rotated pages, the coordinates are all wrong unless we adjust them per page degree here.
		final int rotation = info == null ? 0 : info.rotation;
		// Crop box size in points; a 612 by 792 point page becomes 612 / 72 * 200 = 1700 by 2200
		// pixels at 200 dpi.
		final int actualWidth = (int)( info.endXPos - info.startXPos );
		final int actualHeight = (int)( info.endYPos - info.startYPos );
		final int pdfWidth = (int)((actualWidth/DPI)*header.getXResolution());
		final int pdfHeight = (int)((actualHeight/DPI)*header.getYResolution());
		// pdfWidth and pdfHeight are now in pixels
		int pageWidth = 0;
		int pageHeight = 0;
		// For 90 and 270 degrees the displayed page is turned, so width and height are swapped
		// both for the header and for pageWidth/pageHeight.
		if( rotation == 0 || rotation == 180) // rotation 0 or 180 keeps width and height
		{
			pageWidth = actualWidth;
			pageHeight = actualHeight;
			header.setWidth( pdfWidth );
			header.setHeight( pdfHeight );
		}
		else
		{
			pageWidth = actualHeight;
			pageHeight = actualWidth;
			header.setWidth( pdfHeight );
			header.setHeight( pdfWidth );
		}
		
		// The original size is set to the current size, so the header reports no scaling.
		header.setOriginalSize(header.getWidth(),header.getHeight());
		header.pageNumber = pageNumber;
		
		// The array is sized to the page number with only the last slot filled, so index
		// pageNumber - 1 holds this page's header.
		jiImageHeader [] headers = new jiImageHeader[ pageNumber ];
		headers[ pageNumber - 1 ]= header;
	    
		// After finishParse the annotation's bounds, page size and normalised resolutions are read
		// back below.
		xml.finishParse(new AnnotationParserHelperImageHeaderDelegate(parent, headers), parent.getStatusListener(), pageNumber , "" );
		final jiRectangle r = xml.getItemBounds();

		logger.traceLog( new LogLineGenerator() {
			public String generateLogLine() {
				final String message;

				if( r == null )
					message = "Annotation has no bounds: " + xml.toString();
				else
					message = "Annotation coordinates: " + r.toString();
		
				return message;
			}
		});

		// A value of -1 means the annotation has no resolution of its own; when a page size
		// exists, it is derived below.
		double xddpi = xml.getNormalisedXResolution();
		double yddpi = xml.getNormalisedYResolution();

		final double xxddpi = xddpi;
		final double yyddpi = yddpi;

		logger.traceLog( new LogLineGenerator() {
			public String generateLogLine() {
				return "Annotation DPI: " + xxddpi + ", " + yyddpi;
			}
		});

		// The page size in annotation pixels is the frame for flipping y and for the rotation
		// offsets below.
		Dimension d = xml.getPageSize();
		if (d == null) {
			logger.traceLog(new LogLineGenerator() {
				public String generateLogLine() {
					return "Annotation has no page size";
				}
			});

			if (info != null) {
				if (header != null) {
					d = new Dimension(header.getWidth(), header.getHeight());
					final Dimension cropSize = d;
					logger.traceLog(new LogLineGenerator() {
						public String generateLogLine() {
							return "Using PDF CropBox in Pixels ("+DPI+" dpi) found in PDF : " + cropSize.toString();
						}
					});
				}
			}
		} else {
			// The resolution is derived from the page size: 1700 pixels over a 612 point width
			// gives 1700 / 612 * 72 = 200.0, truncated to one decimal.
			if (xddpi == -1)
				xddpi = roundToDecimals(d.getWidth() / pageWidth * DPI, 1);
			if (yddpi == -1)
				yddpi = roundToDecimals(d.getHeight() / pageHeight * DPI, 1);
			
			final double usedXdpi = xddpi;
			final double usedYdpi = yddpi;
			final Dimension usedSize = d;
			logger.traceLog(new LogLineGenerator() {
				public String generateLogLine() {
					return "Page Size Used in pixels (" + usedXdpi + ", " + usedYdpi + " dpi): " + usedSize.toString();
				}
			});
		}

		// Annotation pixels count y downward from the top, while PDF counts upward from the
		// bottom, so y is flipped: height 2200, y 200 and height 100 give top 2000 and bottom
		// 1900.
		final double actualLeft = r.x;
		final double actualRight = r.x + r.width;
		final double actualTop = d.height-r.y;
		final double actualBottom = d.height-r.y-r.height;
    
		final double actualHeight2 = d.height; 
		final double actualWidth2 = d.width;
		
		final double [] trace1 = { actualLeft, actualRight, actualTop, actualBottom}; 
		logger.traceLog(new LogLineGenerator(){
			public String generateLogLine() {
				return "Annotation PDF origin coords: " +
						trace1[0] + ", " +						 
						trace1[2] + ", " +
						trace1[1] + ", " +						
						trace1[3];
			}
		});

		// These start as the unrotated values and stay so for rotation 0.
		double left = actualLeft;
		double right = actualRight;
		double top = actualTop;
		double bottom = actualBottom;
		if (rotation != 0) {
			// Degrees become radians; the corners (left, bottom) and (right, top) are rotated
			// about the origin.
			final double radiant = rotation * 0.017453292519943295;

			final double left2 = (Math.cos(radiant) * left) - (Math.sin(radiant) * bottom);
			final double bottom2 = (Math.sin(radiant) * left) + (Math.cos(radiant) * bottom);
			final double right2 = (Math.cos(radiant) * right) - (Math.sin(radiant) * top);
			final double top2 = (Math.sin(radiant) * right) + (Math.cos(radiant) * top);

			// Each case shifts the rotated corners back into the positive quadrant by the page
			// width or height in pixels.
			switch (rotation) {
			// For 180 degrees cos is -1 and sin is about 0, so left becomes width - left and right
			// becomes width - right; left is then the larger x value.
			case 180:
				left = left2 + actualWidth2;
				bottom = bottom2 + actualHeight2;
				right = right2 + actualWidth2;
				top = top2 + actualHeight2;
				break;
			// For 270 and -90 degrees sin is -1, so x takes the old bottom and y becomes width -
			// old left.
			case 270:
				left = left2;
				bottom = bottom2 + actualWidth2;
				right = right2;
				top = top2 + actualWidth2;
				break;
			case -90:
				left = left2;
				bottom = bottom2 + actualWidth2;
				right = right2;
				top = top2 + actualWidth2;
				break;
			// For 90 degrees sin is 1, so x becomes height - old bottom and y takes the old left.
			case 90:
				left = left2 + actualHeight2;
				right = right2 + actualHeight2;
				bottom = bottom2;
				top = top2;
				break;

			default: // 0 was already handled above
				left = left2;
				bottom = bottom2;
				right = right2;
				top = top2;
				break;
			}
		}

		final double [] trace2 = { left, right, top, bottom}; 
		logger.traceLog(new LogLineGenerator(){
			public String generateLogLine() {
				return "Actual annotation Coordinates before converting to PDF Coordinates: " +
						trace2[0] + ", " +						 
						trace2[2] + ", " +
						trace2[1] + ", " +						
						trace2[3];
			}
		});

		double newLeft;
		double newRight;
		double newTop;
		double newBottom;
		
		// need to compensate the xddpi and yddpi with the rotation applied to the page
		// due to this calculation for rotated pages is a bit complicated.
		if( rotation == 0 || rotation == 180) // rotation 0 or 180 keeps width and height
		{
			// Pixels become points by multiplying by 72 / dpi: 400 pixels at 200 dpi give 400 * 72
			// / 200 = 144 points; for 90 and 270 degrees the axes are swapped, so the y resolution
			// scales x.
			newLeft = left * ( DPI / xddpi );
			newRight = right * ( DPI / xddpi );
			newTop = top * ( DPI / yddpi );
			newBottom = bottom * ( DPI / yddpi );
		} else {
			newLeft = left * ( DPI / yddpi );
			newRight = right * ( DPI / yddpi );
			newTop = top * ( DPI / xddpi );
			newBottom = bottom * ( DPI / xddpi );			
		}

		// Adding the crop box origin places the coordinates in the page's full coordinate space
		// and not relative to the visible area.
		if (info != null) {
			newLeft = newLeft + info.startXPos;
			newRight = newRight + info.startXPos;
			newTop = newTop + info.startYPos;
			newBottom = newBottom + info.startYPos;
			
			final float x_corner_coordinate = info.startXPos;
			final float y_corner_coordinate = info.startYPos;
			logger.traceLog(new LogLineGenerator() {
				public String generateLogLine() {
					return "PDF Crop Box (" + DPI + " dpi): " + x_corner_coordinate + ", " + y_corner_coordinate;
				}
			});
		}

		// Coordinates go into the element as Double.toString text, with full precision and no
		// rounding.
		StringBuffer template = new StringBuffer( BURN_XMLTEMPLATE_SINGLEANNOTATION );
		replaceAllText( template, PAGENUM_MASK, Integer.toString( pageNumber ) );
		replaceAllText( template, LEFT_MASK, Double.toString( newLeft ) );

		replaceAllText( template, RIGHT_MASK, Double.toString( newRight ) );
		replaceAllText( template, TOP_MASK, Double.toString( newTop ) );
		replaceAllText( template, BOTTOM_MASK, Double.toString( newBottom ) );

		return template;
	}

	/**
	 * Truncates toward zero and does not round: 200.06 with c = 1 becomes 2000.6, then the int
	 * 2000, then 200.0.
	 */
	public static double roundToDecimals(double d, int c) {
		int temp = (int) (d * Math.pow(10, c));
		return ((double) temp) / Math.pow(10, c);
	}

	// ==============================================================
	// Helpers

	private static final void replaceAllText( StringBuffer text, final String find, final String replace )
	{
		// Every occurrence is replaced; each search starts again at index 0 of the buffer as it
		// was just edited.
		int start = -1;
		while(( start = text.indexOf( find ) ) != -1 )
		{
			final int end = start + find.length();
			text.replace( start, end, replace );
		}
	}
	
	/**
	 * Delegates to the platform check for the PDF license, scoped by the given parent id.
	 */
	public final boolean isLicensed(final String parentId) {
		boolean lic = jiUtil2.isPDFLicAvailable(parentId);
		return lic;
	}

	// ==================================================================================================
	// Inner classes

	protected static class PdfRedactionLogger extends TraceLoggerImpl 
	{
		/**
		 * All lines go to the burn trace channel with the writer's prefix.
		 */
		public PdfRedactionLogger( final String parentId, final String logMessagePrepend )
		{
			super( parentId, logMessagePrepend, jiLogManager.TraceParameter.TRACE_BURN );
		}
    
		/*
		 * (non-Javadoc)
		 * @see valritor.logging.JiLoggerImpl#traceLog(valritor.logging.LogLineGenerator)
		 */
		@Override
		public void traceLog(final LogLineGenerator l)
		{
			// Filtering runs inside the wrapped generator, so the mask is applied only when the
			// line is actually built.
			super.traceLog(new LogLineGenerator(){
				public String generateLogLine() {
					return filterMessage(l.generateLogLine());
				}
				});
		}
		/*
		 * (non-Javadoc)
		 * @see valritor.logging.JiLoggerImpl#log(java.lang.String)
		 */
		@Override
		public void log(final String message)
		{
			super.log(filterMessage(message));
		}
		
		/*
		 * (non-Javadoc)
		 * @see valritor.logging.JiLoggerImpl#log(java.lang.String, java.lang.Throwable)
		 */
		@Override
		public void log(final String message, final Throwable e)
		{
			super.log(filterMessage(message), e);
		}

		/**
		 * Masks only the first "Registration Number " in a message: the 29 characters after it
		 * (the length of the XXXX pattern) are replaced by "#LICSTR#", and the text after them is
		 * kept; null passes through unchanged.
		 */
		private String filterMessage( String message )
		{
			if( message != null ) 
			{
				final String filterXMLStart = "Registration Number ";
				int indexXMLPwdStart = message.indexOf( filterXMLStart );

				if( indexXMLPwdStart != -1 ) 
				{
					int indexPwdStart = indexXMLPwdStart + filterXMLStart.length();
					int indexPwdEnd = indexPwdStart + "XXXX-XXXX-XXXX-XXXX-XXXX-XXXX".length();
					String maskStr = "#LICSTR#";

					message = message.substring( 0, indexPwdStart ) + maskStr + message.substring( indexPwdEnd );
				}
			}
			return message;
		}

	}
}
