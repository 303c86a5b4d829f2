package valritor.res;

/**
*jiMsgConstants holds the integer keys of the messages in a
*java.util.ResourceBundle.
*/
public class jiMsgConstants {

    /**
     * Every field here is a compile-time constant, so Java copies its number into each class that
     * reads it. Changing a value means recompiling every user as well as moving the bundle entry,
     * or old classes keep asking for the old key.
     */
    public final static int noMessage = 0;
    /**
     * appversion is the message key 1, not a version value.
     */
    public final static int appversion = 1;

// ******* jiLicense messages ********
	public final static int licNameTrial = 12;				// Trial License for
	public final static int licFailed = 18;					// Unable to authenicate license
	public final static int licKeyDisabled1 = 39;			// License Key for has expired
	public final static int licDateToSoon = 43;				// Unable to determine if your license has expired
	public final static int licDateExpired = 44;			// Your license has expired
	public final static int licTimeLeft = 45;				// Your license still has days left
	public final static int licNA2 = 53;					// unable to determine free disk space
	public final static int licExtensions = 54;				// Extensions
	/**
	 * Per their comments, 62 to 64 repeat the texts of 43 to 45. They are separate keys, so
	 * editing one entry leaves the other unchanged.
	 */
	public final static int licY2K1 = 62;					// Unable to determine if your license has expired
	public final static int licY2K2 = 63;					// Your license has expired
	public final static int licY2K3 = 64;					// Your license still has days left
	public final static int trialDateToSoon = 67;			// Unable to determine if your trial has expired
	public final static int TrialExpired1 = 68;				// Your trial for <j2d product> has expired

// ******* jiCodecAbstract messages *********
	public final static int coCodeBase = 79;				// endianCode

// ******* jiHelpDialog messages ********
	public final static int helpNextD = 96;					// Page down
	public final static int helpPrevD = 97;					// Page up
	public final static int helpFirstD = 98;				// go to the first page
	public final static int helpLastD = 99;					// go to the last page
	public final static int helpOpen = 101;					// Opens an image file for viewing
	public final static int helpClose = 102;				// Close currently opened document
	public final static int helpSave = 104;					//	Save the current page or selected pages
	public final static int helpZoomArea = 106;				// Zoom in on selected rectangle
	public final static int helpCrop = 107;					//	Crop the image to the selection
	public final static int helpUndo = 108;					//	Undo the last action performed -goes back 1 op
	public final static int helpUndoCrop = 109;				// Undo the last crop performed
	public final static int helpUndoRotation = 110;			// Undo the last rotations performed
	public final static int helpUndoFlipV = 111;			// Undo vertical flip(vertical inversion)
	public final static int helpUndoFlipH = 112;			// Undo horizontal flip
	public final static int helpUndoInvert = 113;			// Undo Invertion
	public final static int helpZoomIn = 114;				// Increase zoom magnitude by 50%
	public final static int helpZoomOut = 115;				// Decrease zoom magnitude by 50%
	public final static int helpFtoW = 116;					// Maximize visible image width
	public final static int helpFtoH = 117;					// Maximize visible image height
	public final static int helpBest = 118;					//	Maximum visible image
	public final static int helpMagnifyShow = 119;			// Toggles magnifier, leaving it in pan mode
	public final static int helpMagnifyHide = 120;			// Toggles magnifier
	public final static int help100 = 121;					// Reset zoom to 100%
	public final static int helpROTR = 122;					// Rotate the image to the right or clockwise
	public final static int helpROTL = 123;					// Rotate the image to the left or counterclockwise
	/**
	 * Each flip or invert help text has an On key and an Off key one higher: 124/125, 126/127 and
	 * 128/129.
	 */
	public final static int helpFliphOn = 124;				//	Flip horizontally, this cannot be undone
	public final static int helpFliphOff = 125;				//			Same as above except used when the mode is off
	public final static int helpFlipvOn = 126;				// Vertical flip, this cannot be undone
	public final static int helpFlipvOff = 127;				// Same as above except used when the mode is off
	public final static int helpInvertOn = 128;				// Invert the image, this cannot be undone
	public final static int helpInvertOff = 129;			// Same as above except used when mode is off
	public final static int helpThumbs = 131;				// Turn on/off the thumbview, will switch modes if necessary
	public final static int helpThumbsLeft = 132;			// Turns on the left thumb viewer
	public final static int helpThumbsBottom = 133;			// Turns on the bottom thumb viewer
	public final static int helpThumbsRight = 134;			// Turn on the right thumb viewer
	public final static int helpThumbsTop = 135;			// Turn on the top thumb viewer
	public final static int helpPage = 136;					// Switch to one page mode
	public final static int helpTwoPage = 137;				// Switch to two page mode
	public final static int helpPrint = 140;				// Print the current page or selected pages
	public final static int helpBrightness = 142;			// Adjust brightness
	public final static int helpContrast = 143;				// Adjust Constrst
	public final static int helpLuminance = 144;			// Adjust luminance
	public final static int helpAdjust = 148;				// Brightness, contrast and luminance adjustment
	public final static int helpTimeout = 149;				// Connection timeout dialog

// ********** jiMenuBar Messages *********
	public final static int menuImage = 150;				// Image
	public final static int menuImageSelArea = 151;			// Sel Area
	public final static int menuImageZoomIn = 152;			// Zoom In
	public final static int menuImageMagnify = 153;			// Magnify
	public final static int menuImageZoom100 = 154;			// Zoom 100%
	public final static int menuImageZoomOut = 155;			// Zoom Out
	public final static int menuImageFtoW = 156;			// Fit to Width
	public final static int menuImageFtoH = 157;			// Fit to Height
	public final static int menuImageBest = 158;			// Best Fit
	public final static int menuImageRotR = 159;			// Rotate Right
	public final static int menuImageRotL = 160;			// Rotate Left
	public final static int menuImageFlipH = 161;			// Flip Horizontal
	public final static int menuImageFlipV = 162;			// Flip Vertical
	public final static int menuImageEnhance = 163;			// Enhance
	public final static int menuImageInvert = 164;			// Invert
	public final static int menuImageCrop = 165;			// Crop
	public final static int menuImageUndo = 166;			// Undo
	public final static int menuImageBackgroundColor = 167;	// Background Color
	public final static int menuImageForegroundColor = 168;	// Foreground Color
	public final static int menuImageDisplayMono = 169;		// Display Bitonal

	public final static int menuPrint = 170;					// Print
	public final static int menuPrintPage = 171;				// Print Page
	public final static int menuPrintDocument = 172;			// Print Document
	public final static int menuPrintVisible = 173;				// Print Visible
	public final static int menuPrintSelected = 175;			// Print Selected

	public final static int menuPreference = 176;				// Preferences ...
	public final static int menuThumbsLarger = 177;				// Larger
	public final static int menuThumbsSmaller = 178;			// Smaller
	public final static int menuThumbsReset = 179;				// Reset

	public final static int menuView = 180;						// Views
	public final static int menuViewPage = 181;					// Page
	public final static int menuViewTwoPage = 182;				// Two Page
	public final static int menuViewThumbsLeft = 183;			// Thumbs Left
	public final static int menuViewThumbsBottom = 184;			// Thumbs Bottom
	public final static int menuViewThumbsRight = 185;			// Thumbs Right
	public final static int menuViewThumbsTop = 186;			// Thumbs Top
	public final static int menuViewThumbs = 187;				// Thumbs

	public final static int menufile = 188;						// File
	public final static int menuFileOpenFile = 190;				// Open File
	public final static int menuFileOpenURL = 191;				// Open URL
	public final static int menuFileClose = 192;				// Close
	public final static int menuFileSave = 194;					// Save
	public final static int menuFileSavePage = 195;				// Save Page
	public final static int menuFileSaveSelected = 196;			// Save Selected
	public final static int menuFileExit = 197;					// Exit

	public final static int menuPage = 198;						// Page
	public final static int menuPageNext = 199;					// Next
	public final static int menuPagePrev = 200;					// Previous
	public final static int menuPageFirst = 201;				// First
	public final static int menuPageLast = 202;					// Last

	public final static int menuSelection = 203;				// Select
	public final static int menuPageSelect = 204;				// Select Page
	public final static int menuClearSelect = 205;				// Clear Select
	// 206,207 Unused
	public final static int menuAdjust = 208;					// Adjust
	/**
	 * Each adjustment takes three consecutive keys in the order up, down, reset: brightness is 209
	 * to 211, contrast 212 to 214 and luminance 215 to 217.
	 */
	public final static int menuAdjustBrightnessUp = 209;		// Brightness Up
	public final static int menuAdjustBrightnessDown = 210;		// Brightness Down
	public final static int menuAdjustBrightnessReset = 211;	// Brightness Reset
	public final static int menuAdjustContrastUp = 212;			// Contrast Up
	public final static int menuAdjustContrastDown = 213;		// Contrast Down
	public final static int menuAdjustContrastReset = 214;		// Contrast Reset
	public final static int menuAdjustLuminanceUp = 215;		// Luminance Up
	public final static int menuAdjustLuminanceDown = 216;		// Luminance Down
	public final static int menuAdjustLuminanceReset = 217;		// Luminance Reset
	// 218-226 unused

// jiDialog button text strings
	public final static int dlgDocumentOpenMsg = 227;			// Enter the URL of a viewable document \n<URL>
	public final static int dlgButtonOK = 232;			// OK
	public final static int dlgButtonYes = 233;			// Yes
	public final static int dlgButtonNo = 234;			// No
	public final static int dlgButtonCancel = 235;		// Cancel

// jiProperties msgs
	public final static int dlgImageProperties = 246;	// Image Properties

// jiIOBase error messages
	public final static int ioReadAborted =253;
	public final static int ioReading = 259;
	public final static int ioNotFound = 260;
	public final static int ioConnectingTo = 262;

	public final static int ioNeedReadOnly = 265;
	/**
	 * 266, 303, 317 and 380 all hold an "of" per their comments. Each is its own bundle entry, so
	 * the text can differ by context, and each needs its own translation.
	 */
	public final static int ioOf = 266;					// used for i of x pages
	public final static int ioSaving = 269;				// Saving
	public final static int ioDocument = 270;			// Document
	public final static int ioPage = 271;				// Page
	public final static int ioSaved = 272;				// Has been saved to
	public final static int ioSavePage = 275;			// Page in document saves to file
	public final static int ioOpen = 278;				// Successfully opened
	public final static int ioOpeningList = 280;		// Opening page list	combined
	public final static int ioOpeningListPages = 281;
	public final static int ioProcessingList = 282;		// Processing page list
	public final static int ioNoPages = 285;					// No Pages	found
	public final static int ioZeroLength = 286;				// The file is 0 bytes length<0x><mDataSource>
	public final static int ioLostConnection = 289;
	public final static int ioTimeout = 290;					// Read operation timed out. No response in <sec> sec
	/**
	 * The comments on 296, 297 and 298 show one sentence split into three pieces, with a page
	 * count between the second and third. An example reads "…too low to open ALL pages." then
	 * "setting to", then 50, then "pages.". Translating the pieces as separate sentences would
	 * break that reading.
	 */
	public final static int ioCacheLimitTooLow1 = 296;			// Page cache limit is too low to open ALL pages.
	public final static int ioCacheLimitTooLow2 = 297;			//	setting to
	public final static int ioCacheLimitTooLow3 = 298;			// pages.
	public final static int ioNotBuffered = 299;				// is not a buffered input stream
	public final static int ioBufferedRequired = 300;			// abstract requires buffered stream

// jiDocument error messages
	public final static int docPage = 302;					//	Page
	public final static int docOf = 303;					//	Of
	public final static int docFlipH = 305;
	public final static int docFlipV = 306;
	public final static int docFlipHV = 307;
	public final static int docFlipNone = 308;
	public final static int docNotAllowedInThumbs = 310;			// Opeation not supported in thumbnails
// jiFilterHandler messages
	public final static int genException = 311;
	public final static int genBytes = 312;
	public final static int genKBytes = 313;
	public final static int genMBytes = 314;
	public final static int genWorking = 315;

	/**
	 * Per the comments, 316 and 317 are read together around two numbers, as in "cannot view image
	 * 3 of 7". 317 supplies only the "of".
	 */
	public final static int fhCannotView = 316;				// cannot view image A of B.
	public final static int fhOfA = 317;					//	of
	public final static int fhPageDoc = 318;				// page in document is
	public final static int fhCompNotSupported = 319;		// compression not supported
	public final static int fhFormatNotRec = 321;			// format not recognized
	public final static int fhFileNotRec = 322;				// file not recognized
	public final static int fhJpegUncompressable = 326;		// the frame was not decompressable
	public final static int fhPalleteNotSupported = 328;	//	pallete size is not supported
	public final static int fhMaskNotSupported = 329;		// mask not supported
	public final static int fhExtraNotSupported = 331;		//	extra not supported
	public final static int fhSampleNotSupported = 332;		//	sample not supported
	public final static int fhProcessing = 334;				// process valid
// jiImageHandler messages
	public final static int imageNotOpen = 335;				// no Image is open
	public final static int imagePreprocessing = 337;		// preprocessing
// jiDisplayPanel
	public final static int imageDragStart = 341;			// If selecting an area, will start drag at nearest corner
	public final static int imageAreaStart = 342;			// will start drag at nearest corner
	public final static int imageCropStart = 343;			// will start drag at nearest corner
	public final static int imageAreaDrag = 345;			// Drag to select area
	public final static int imageCropDrag = 346;
// jiImageCacheManager
	public final static int cacheNoObject = 353;			// there is no object associated with
	public final static int cacheNoId = 354;				// there is no object associated with this key.
// jiPrintDelegate
	public final static int printPage = 367;					// print page
	public final static int printDocument = 370;				// print document
	public final static int print = 371;						// Print
	public final static int printingPage = 372;					// Printing page
	public final static int printPage2 = 373;					// Print page
	public final static int Printing = 376;						// Printing ...
	public final static int printPages = 377;					// print pages
	public final static int printStart = 378;					// Starting	printing
	public final static int printSelected = 379;				// print selected
	public final static int printOf = 380;						// of
	public final static int printComplete = 381;				// Printing is complete.
	public final static int printAborted = 382;					// Print aborted:
	public final static int printCancelled = 383;				// printing has been cancelled
	public final static int printWait = 391;					// Please wait while sending printer data

// Sep4 is an internal JImage class used for shared functions,
// some of it's messages need to be seen by the user.
	public final static int sepCombining = 403;				// Combining ...

// transform errors
	public final static int transCrop = 420;
	public final static int transRotate = 421;
	public final static int transFlipH = 422;
	public final static int transFlipV = 423;
	public final static int transInvert = 424;
	public final static int transUndo = 425;
// jiIOBase
	public final static int retrieving = 430;
// help for annotations
	public final static int helpAnnEditOn = 431;
	public final static int helpAnnEditOff = 432;
	public final static int helpAnnSave = 433;
	public final static int helpAnnHighlight = 434;
	public final static int helpAnnHyperlinkDraw = 435;
	public final static int helpAnnRedact = 436;
	public final static int helpAnnPoly = 437;
	public final static int helpAnnPolyOpen = 438;
	public final static int helpAnnRectangle = 439;
	public final static int helpAnnOval = 440;
	public final static int helpAnnNote = 441;
	public final static int helpAnnText = 442;
	public final static int helpAnnText2 = 443;
	public final static int helpAnnStamp = 444;
	public final static int helpAnnArrow = 445;
	public final static int helpAnnLine = 446;
	public final static int helpAnnFreeHand = 447;
	public final static int helpAnnRestore = 448;
	public final static int helpAnnSelect = 449;
	public final static int helpAnnDelete = 451;
	public final static int helpAnnFillColor = 452;
	public final static int helpAnnLineColor = 453;
	public final static int helpAnnLineWidthMore = 454;
	public final static int helpAnnLineWidthLess = 455;
	public final static int helpAnnFontMore = 456;
	public final static int helpAnnFontLess = 457;
	public final static int helpAnnEditText = 458;
	public final static int helpAnnotOn = 461;
	public final static int helpAnnotOff = 462;
	public final static int helpAnnBack = 463;
	public final static int helpAnnHeadMore = 464;
	public final static int helpAnnHeadLess = 465;
// annotation stamp menu
	public final static int menuAnnStampDate = 467;
	public final static int menuAnnStampDateRes = 468;
	public final static int menuAnnStampReceived = 469;
	public final static int menuAnnStampReceivedRes = 470;
	public final static int menuAnnStampPaid = 471;
	public final static int menuAnnStampPaidRes = 472;
	public final static int menuAnnStampApproved = 473;
	public final static int menuAnnStampApprovedRes = 474;
	public final static int menuAnnStampRejected = 475;
	public final static int menuAnnStampRejectedRes = 476;
	public final static int menuAnnStampVoid = 477;
	public final static int menuAnnStampVoidRes = 478;
// messages included with custom annotation dialog
	public final static int annTitle = 479;
	public final static int annSaved = 480;			// annot has been saved.
	public final static int annNoteTitle = 482;	// Note:		jiNoteDialog
	public final static int annCreated = 484;		//	Created	(label)
	public final static int annModified = 485;		// Modified	(label)
	public final static int annSaveFailed = 486;	// Save failed
	public final static int annSaving = 487;		// Saving ...
	public final static int annSaveQuestion = 488;	// Save annotations now?
	public final static int annSaveAgain = 489;		// Save failed. Would you like to try again?
	public final static int annNoServer = 490; 		// Please close <serverfile>
	public final static int annTransparent = 491;	// checkbox
// url types:
	public final static int annWebSelf = 520;
	public final static int annWebNewWindow = 521;
	public final static int annWebTopFrame = 522;
	public final static int annWebParentFrame = 523;
// stamp messages
	public final static int annScaling = 524;
	public final static int annLoadFailed = 526;
// clipboard messages
	public final static int clipCopying = 530;
	public final static int clipCopied = 531;
	public final static int clipFailed = 532;

	public final static int clipboardCopy = 533;
	public final static int clipboardCopyArea = 534;
	public final static int clipboardDragToCopy = 535;
	public final static int clipboardReleaseToCopy = 536;
	public final static int menuClipboard = 538;

	public final static int menuFileSaveAll = 539;

	public final static int helpRotV = 548;
	public final static int menuImageRotV = 549;
	public final static int menuHelp = 550;
	public final static int menuHelpURL = 551;
	public final static int helpHelp = 553;

	public final static int annTypeLine = 554;
	public final static int annTypeArrow = 555;
	public final static int annTypeText = 556;
	public final static int annTypeStamp = 557;
	public final static int annTypeRectangle = 558;
	public final static int annTypeNote = 559;
	public final static int annTypeRedact = 560;
	public final static int annTypeRedactPolygon = 561;
	public final static int annTypeHighlight = 562;
	public final static int annTypeHyperlink = 563;
	public final static int annTypeHighlightPolygon = 564;
	public final static int annTypeOval = 565;
	public final static int annTypePolygon = 566;
	public final static int annTypeOpenPolygon = 567;
	public final static int annTypeFreehand = 568;

	public final static int annSecurityTitle = 569;
	/**
	 * The second stamp set keeps the same pairing from 599 to 616: the name is on the odd key and
	 * Res on the next one. Urgent, for example, is 613 and 614.
	 */
	public final static int menuASDate2 = 599;
	public final static int menuASDateRes2 = 600;
	public final static int menuASApproved2 = 601;
	public final static int menuASApprovedRes2 = 602;
	public final static int menuASDraft2 = 603;
	public final static int menuASDraftRes2 = 604;
	public final static int menuASFiled2 = 605;
	public final static int menuASFiledRes2 = 606;
	public final static int menuASReceived2 = 607;
	public final static int menuASReceivedRes2 = 608;
	public final static int menuASRejected2 = 609;
	public final static int menuASRejectedRes2 = 610;
	public final static int menuASReviewed = 611;
	public final static int menuASReviewedRes2 = 612;
	public final static int menuASUrgent2 = 613;
	public final static int menuASUrgentRes2 = 614;
	public final static int menuASSignaturePicker = 615;
	public final static int menuASSignaturesPickerRes2 = 616;

	public final static int menuPrintTransformed = 617;			// Print Transformed	(for menu item)
	public final static int printingSeparator = 618;			// Page separator, midway## (PageNO) PageCount#

	// help for thumbnail buttons
	public final static int helpThumbsSwitch = 626;				// text for the help button when thumbs viewer is on/off
	public final static int helpIndexSwitch = 627;

	//Open file/URL errors
	public final static int ListNoFiles = 628;
	public final static int ListNoURL = 629;
	public final static int menuPageGoto = 632;
	public final static int menuPrintMono = 634;			// Print Mono	(for menu item)
	public final static int menuPrintColor = 635;			// Print Color	(for menu item)

// local showInfo messages, publicly available
	public final static int infoLess1 = 660;					// time was less than 1 millisecond
	/**
	 * Each time unit comes as two keys, a singular and a plural (661 to 664, and 776 to 777 for
	 * minutes). A translation needs text for both forms.
	 */
	public final static int infoMilli = 661;					//	milliseconds
	public final static int infoMillis = 662;					// millisecond
	public final static int infoSecond = 663;					//	second
	public final static int infoSeconds = 664;					// seconds
	public final static int infoConnection = 666;				//connection
	public final static int infoDownload = 667;					//download
	public final static int infoDownloadRate = 668;				// rate
	public final static int infoFilename = 669;					// Filename
	public final static int infoFilelength = 670;				//file length
	public final static int infoMimeType = 671;					// MIME	type
	public final static int infoFormat = 672;					// format
	public final static int infoWidth = 673;					// width
	public final static int infoHeight = 674;					// height
	public final static int infoPixels = 675;					// pixels
	public final static int infoResolution = 676;				// resolution
	public final static int infoPixelDepth = 677;				// pixel depth
	public final static int infoDecompression = 678;			// decompression
	public final static int infoRender = 679;					// render

// Additional license messages
    public final static int licResold = 680;

	public final static int menuPrintOriginalSize = 683;

// ACM log entries
	public final static int ACMLocal = 698;
	public final static int ACMDownloading1 = 708;
	public final static int ACMCaching1 = 709;
	public final static int ACMLoading1 = 710;

	public final static int infoGenDownloadRate = 723;

	public final static int menuAcmCache = 731;
	public final static int menuAcmShow = 732;
	public final static int menuAcmClearDoc = 733;
	public final static int menuAcmClearRes = 734;
	public final static int menuAcmClearMod = 735;
	public final static int menuAcmClearAll = 736;
	public final static int ACMPDF = 746;
	public final static int ACMPNG = 748;
	public final static int ACMTitle = 749;
	public final static int piLoadingModule2 = 755;
	public final static int piFontModule = 756;
	public final static int piStampModule = 757;
	public final static int piLoadingModule1 = 758;
	public final static int piPDFDocument = 764;
	public final static int infoMinute = 776;
	public final static int infoMinutes = 777;
	public final static int infoNumPages = 778;
	public final static int clipboardEmpty = 779;

	public final static int helpannruler = 780;
	public final static int helpannangle = 781;
	public final static int helpannsquare = 782;
	public final static int helpanncircle = 783;
	public final static int helpAnnAngleFlip = 784;
	/**
	 * The depth keys 787, 788 and 789 are consecutive for depths 1, 8 and 24. The key cannot be
	 * computed from the depth.
	 */
	public final static int menuDepth1 = 787;
	public final static int menuDepth8 = 788;
	public final static int menuDepth24 = 789;
	/**
	 * menuRes100 to menuRes1200 run from 792 to 803 in steps of 100 dpi, so the key for n hundred
	 * dpi is 791 + n: 500 dpi gives 791 + 5 = 796. menuRes50 takes 791, just below the run.
	 */
	public final static int menuRes50 = 791;
	public final static int menuRes100 = 792;
	public final static int menuRes200 = 793;
	public final static int menuRes300 = 794;
	public final static int menuRes400 = 795;
	public final static int menuRes500 = 796;
	public final static int menuRes600 = 797;
	public final static int menuRes700 = 798;
	public final static int menuRes800 = 799;
	public final static int menuRes900 = 800;
	public final static int menuRes1000 = 801;
	public final static int menuRes1100 = 802;
	public final static int menuRes1200 = 803;
	public final static int menuImagePixels = 804;
	public final static int menuImageResolution = 805;
	public final static int dotNetSecurityError6 = 812;

	public final static int menuResAutoLimit = 814;
	public final static int TIFFversion1 = 815;
	public final static int TIFFNumTilesHorizontally = 817;
	public final static int TIFFNumTilesVertically = 818;
	public final static int TIFFNumTiles = 819;
	public final static int TIFFRowsPerStrip = 821;
	public final static int TIFFNumStrips = 822;
	public final static int TIFFXRes = 824;
	public final static int TIFFYRes = 825;
	public final static int TIFFOrient = 826;
	/**
	 * TIFFOrient1 to TIFFOrient8 take 827 to 834 with no gaps, one for each orientation value 1 to
	 * 8 of the TIFF standard. The key for value v therefore equals TIFFOrient + v: v = 6 gives 826
	 * + 6 = 832. Keep the eight consecutive if any caller relies on that sum.
	 */
	public final static int TIFFOrient1 = 827;
	public final static int TIFFOrient2 = 828;
	public final static int TIFFOrient3 = 829;
	public final static int TIFFOrient4 = 830;
	public final static int TIFFOrient5 = 831;
	public final static int TIFFOrient6 = 832;
	public final static int TIFFOrient7 = 833;
	public final static int TIFFOrient8 = 834;
	public final static int TIFFWidth = 835;
	public final static int TIFFHeight = 836;
	public final static int TIFFCompression = 837;
	public final static int TIFFFillOrder = 838;
	public final static int TIFFPhoto = 839;
	public final static int TIFFPhotoInverted = 840;
	public final static int TIFFPhotoRGB = 841;
	public final static int TIFFPhotoPalette = 842;
	public final static int TIFFExtraSamples = 843;
	public final static int TIFFPredictor = 844;
	public final static int TIFFGrayResponseCurve = 845;
	public final static int TIFFGrayResponseUnit = 846;
	public final static int TIFFPlanar = 847;
	public final static int TIFFBitsPerSample = 848;
	public final static int TIFFSamplesPerPixel = 849;
	public final static int TIFFTileWidth = 851;
	public final static int TIFFTileHeight = 852;
	public final static int TIFFStripOffsets = 853;
	public final static int TIFFG3Options = 854;
	public final static int TIFFG4Options = 855;
	public final static int TIFFUnidentified = 856;
	public final static int TIFFUndefined = 857;
	public final static int TIFFDescription = 858;
	public final static int TIFFColorMap = 860;
	public final static int TIFFDecoded = 861;
	public final static int TIFFFormatG31D = 862;
	public final static int TIFFFormatG32D = 863;
	public final static int TIFFFormatG3Huff = 864;
	public final static int TIFFFormatG4 = 865;
	public final static int TIFFFormatUncomp = 866;
	public final static int TIFFFormatPackBits = 867;
	public final static int TIFFFormatJpeg = 868;
	public final static int TIFFFormatLZW = 869;
	public final static int TIFFTiled = 871;
	public final static int tiff = 872;
	/**
	 * The TIFFTAG keys run from 874 to 931, but PHOTOMETRIC_DEPTH takes 925 inside that run.
	 * TIFFTAG_JPEGTABLES lies far outside it at 1899, so the tag names do not form one clean
	 * range.
	 */
	public final static int TIFFTAG_SUBFILETYPE = 874;
	public final static int TIFFTAG_OSUBFILETYPE = 875;
	public final static int TIFFTAG_IMAGEWIDTH = 876;
	public final static int TIFFTAG_IMAGELENGTH = 877;
	public final static int TIFFTAG_BITSPERSAMPLE = 878;
	public final static int TIFFTAG_COMPRESSION = 879;
	public final static int TIFFTAG_PHOTOMETRIC = 880;
	public final static int TIFFTAG_THRESHHOLDING = 881;
	public final static int TIFFTAG_CELLWIDTH = 882;
	public final static int TIFFTAG_CELLLENGTH = 883;
	public final static int TIFFTAG_FILLORDER = 884;
	public final static int TIFFTAG_DOCUMENTNAME = 885;
	public final static int TIFFTAG_IMAGEDESCRIPTION = 886;
	public final static int TIFFTAG_MAKE = 887;
	public final static int TIFFTAG_MODEL = 888;
	public final static int TIFFTAG_STRIPOFFSETS = 889;
	public final static int TIFFTAG_TILEOFFSETS = 890;
	public final static int TIFFTAG_TILEWIDTH = 891;
	public final static int TIFFTAG_TILELENGTH = 892;
	public final static int TIFFTAG_TILEBYTECOUNTS = 893;
	public final static int TIFFTAG_ORIENTATION = 894;
	public final static int TIFFTAG_SAMPLESPERPIXEL = 895;
	public final static int TIFFTAG_ROWSPERSTRIP = 896;
	public final static int TIFFTAG_STRIPBYTECOUNTS = 897;
	public final static int TIFFTAG_MINSAMPLEVALUE = 898;
	public final static int TIFFTAG_MAXSAMPLEVALUE = 899;
	public final static int TIFFTAG_XRESOLUTION = 900;
	public final static int TIFFTAG_YRESOLUTION = 901;
	public final static int TIFFTAG_PLANARCONFIG = 902;
	public final static int TIFFTAG_PAGENAME = 903;
	public final static int TIFFTAG_XPOSITION = 904;
	public final static int TIFFTAG_YPOSITION = 905;
	public final static int TIFFTAG_FREEOFFSETS = 906;
	public final static int TIFFTAG_FREEBYTECOUNTS = 907;
	public final static int TIFFTAG_GRAYRESPONSEUNIT = 908;
	public final static int TIFFTAG_GRAYRESPONSECURVE = 909;
	public final static int TIFFTAG_GROUP3OPTIONS = 910;
	public final static int TIFFTAG_GROUP4OPTIONS = 911;
	public final static int TIFFTAG_RESOLUTIONUNIT = 912;
	public final static int TIFFTAG_PAGENUMBER = 913;
	public final static int TIFFTAG_COLORRESPONSEUNIT = 914;
	public final static int TIFFTAG_COLORRESPONSECURVE = 915;
	public final static int TIFFTAG_SOFTWARE = 916;
	public final static int TIFFTAG_DATETIME = 917;
	public final static int TIFFTAG_ARTIST = 918;
	public final static int TIFFTAG_HOSTCOMPUTER = 919;
	public final static int TIFFTAG_PREDICTOR = 920;
	public final static int TIFFTAG_WHITEPOINT = 921;
	public final static int TIFFTAG_PRIMARYCHROMATICITIES = 922;
	public final static int TIFFTAG_COLORMAP = 923;
	public final static int TIFFTAG_SGICOLORMAP = 924;
	public final static int PHOTOMETRIC_DEPTH = 925;
	public final static int TIFFTAG_MATTEING = 926;
	public final static int TIFFTAG_JPEGINTERCHANGEFORMAT = 927;
	public final static int TIFFTAG_JPEGINTERCHANGEFORMATLENGTH = 928;
	public final static int TIFFTAG_JPEGQTABLES = 929;
	public final static int TIFFTAG_JPEGDCTABLES = 930;
	public final static int TIFFTAG_JPEGACTABLES = 931;


	public final static int annotation = 932;						// annotations:(xInAnnot)

	public final static int ACMCOLD = 933;
	public final static int ioOpenError1 = 937;
	public final static int ioOpenError2 = 938;
	public final static int ioOpenError3 = 939;
	public final static int ioNotFoundError1 = 940;
	public final static int ioNotFoundError2 = 941;
	public final static int ioNotFoundError3 = 942;
	public final static int ioNotFoundError4 = 943;
	public final static int ioNotFoundError5 = 944;
	public final static int ioNotFoundError6 = 945;

	//JPEG2000 related messages
	public final static int piJP2Document = 948;
	public final static int jp2kResDim = 949;//resolver dimension
	public final static int jp2kNumLayers = 950;
	public final static int jp2kNumRes = 951;
	public final static int jp2kNumTileVert = 952;
	public final static int jp2kNumTileHoriz = 953;
	public final static int jp2kNumTiles = 954;
	public final static int ACMJPEG2000 = 955;

	public final static int licPrintLibrary2 = 958;
	public final static int licAnnotations2 = 959;

	// from jiLinkManager
	public final static int annCantSaveWangAnnots = 983;
	public final static int annCantSaveWangAnnots1 = 984;
	public final static int docSaveChecking = 985;
	public final static int docSaving = 986;
	public final static int docSaveCompleting = 987;
	public final static int docSaveComplete = 988;
	public final static int docSaveChange1 = 989;
	public final static int docSaveCancelled = 994;

	public final static int droppedWangAnnotsError = 995;
	public final static int savedWangAnnotsError = 996;
	public final static int imageSaveInProgress = 997;
	public final static int docSaveNoPages = 998;

// exception messages.
	public final static int pdfPasswordRequired = 1005;
    /**
     * These two keys sit beside the password messages at 1005 to 1007 but use 2013 and 2014.
     * Position in the file does not follow the number, so search the whole class for a value
     * before taking it; reading the neighbours is not enough.
     */
    public final static int pdfPasswordRequiredTitleCarbon = 2013;
    public final static int pdfPasswordRequiredCarbon = 2014;
	public final static int pdfPasswordInvalid = 1006;
	public final static int pdfPasswordDisabled = 1007;
// Encryption / security related params
    public final static int encryptedParamNotSpecified = 1008;
    public final static int encryptedParamNotLicensed = 1009;

	// new image adjustment messages
	public final static int adjustImageHelp = 1031; // descr, through ObjectOrientedNotify from image, to Combiner
	public final static int adjustingImage = 1050;
// redaction related messages now

	public final static int annBurnConfirmBurn1 = 1058;
	public final static int annBurnConfirmBurn2 = 1059;
	public final static int annBurnSaveFailed = 1060;
	public final static int annBurnSaveSuccess = 1061;
	public final static int annBurnNoAnnots = 1062;
	public final static int helpAnnBurn = 1063;
	public final static int annBurnNoURL = 1064;
	public final static int annBurnCancelled = 1065;
	public final static int annBurnExcludedAnnots1 = 1066;
	public final static int annBurnExcludedAnnots2 = 1067;
	public final static int annBurnExcludedAnnots3 = 1068;
	public final static int unknownError = 1069;
	public final static int annBurnConnecting = 1070;
	public final static int annBurnSending = 1071;
	public final static int annBurnReceiving = 1072;
	public final static int annBurnAborted = 1073;

	public final static int annBurnProgAnn = 1078;
	public final static int docHandlerNotOpen = 1084;//focus is not on any document

	public final static int Note = 1086;
	public final static int menuPrintStickyNotes = 1087;		// Print Notes
	public final static int menuPrintStickyNotestext = 1088;		// Text only
	public final static int helpAnnStrikeThrough = 1089;
	public final static int netWaiting = 1091;  			// waiting for server

	public final static int netServer2 = 1092;				// is currently waiting to
	public final static int netServer3 = 1093;
	public final static int netServer4 = 1094;
	public final static int netServer5 = 1095;
	public final static int netServer6 = 1096;
	public final static int netServer7 = 1097;

	public final static int netServer9 = 1099;
	public final static int sendingtoServer = 1100;
	public final static int ioSaveToServerFailed = 1101;

	// image too large for printing:
	public final static int imageTooLargePrintHeader = 1102;

	public final static int rotating = 1104;

	public final static int document = 1155;

	// ************ new combiner language *****************
	public final static int menuImageResolutionOI = 1156;	// Resolution( Original Image)

	public final static int progress = 1159;

	public final static int stellentAvailable = 1160;
	public final static int burnAvailable = 1161;//Burn Annotation utility

	public final static int annBurnLicInvalid = 1165;
	public final static int annBurnLicInvalidContact = 1166;

	public final static int TIFFjpegProc = 1169;// JPEG compression process
	public final static int TIFFjpegRestart = 1170;// JPEG restart interval
	public final static int TIFFjpegSubSample = 1171;// JPEG subsampling horiz:vert

	// Annotation defaults
	public final static int annDefaultsUnableToParse = 1173;
	public final static int annDefaultsEmpty = 1174;
	public final static int annDefaultsInvalidProperty = 1175;
	// Properties
	public final static int monitorInfo1 = 1176; // Monitors Info
	public final static int monitorInfo2 = 1177;// Width:
	public final static int monitorInfo3 = 1178;// Height
	public final static int monitorInfo4 = 1179;// Hor DPI
	public final static int monitorInfo5 = 1180;// Ver DPI
	public final static int monitorInfo6 = 1181;//Gamma Correction
	public final static int monitorInfo7 = 1182;// Reference White Point L = L^ 1/
	public final static int monitorInfo8 = 1183;// Reference Black Point

	public final static int imageRendering = 1184;

	public final static int annBurnInvalidFormat = 1185;

	public final static int unitInches1 = 1186;//inches(in)
	public final static int unitCentimeters2 = 1188;// centimeters(``)

	public final static int annDefaultsSecurityParseError = 1193;

	public final static int adjustedMonochrome = 1195;

	public final static int msgServerProblem = 1197;
	public final static int msgSourceLength = 1201;

	// enhancement dialog messages
	public final static int msgEnhance0 = 1205;
	public final static int msgEnhance1 = 1206;
	public final static int msgEnhance2 = 1207;
	public final static int msgEnhance3 = 1208;

	// Auto Enhance messages
	public final static int msgEnhanceAuto = 1211;
	public final static int msgEnhanceMenu = 1212;

	/**
	 * The comments show each pair, 1217/1218, 1219/1220 and 1221/1222, read together as one count
	 * out of another: resources lost out of resources present. Keep the two keys of a pair
	 * together.
	 */
	public final static int hdrFontsRetrieved = 1217;    // Annotations with (1217/1218) fonts could not be preserved in the burned document.
	public final static int hdrFontsPrecached = 1218;    // (number of unique fonts present in the annotations).
	public final static int hdrImagesRetrieved = 1219;   //  Annotations with (1219/1220) images could not be preserved in the burned document.
	public final static int hdrImagesPrecached = 1220;  // (number of unique images present in the annotations)
	public final static int hdrTotalResources = 1221;   //"Annotations with (1221/1222) resources could not be preserved in the burned document";
	public final static int hdrTotalResourcesRetrieved = 1222;

	public final static int annBurnInvalidAnnotationType = 1227;

	public final static int msgSaveFailed = 1257;
	public final static int writerNoMultiPageSupport = 1263;
	public final static int helpFind = 1264;
	// servlet module messages
	public final static int jarVersionValidationError = 1275;
	public final static int jarVersionNoArchive = 1276;
	public final static int jarVersionServer = 1278;
	public final static int jarVersionClient = 1279;
	public final static int jarVersionInvalid = 1280;

	// filter error messages
	public final static int filterNotLicensed  =1281;//This filter is not licensed
	public final static int filterNotEnabled  =1282;// filter not enabled (Please contact Sun support).

	public final static int helpDownloadingFonts = 1285;

	public final static int msgModuleLoadingError = 1288;
	public final static int msgModuleVersionDifferentVersion = 1291;
	public final static int msgModuleVersionOldVersion = 1292;
	public final static int msgContactViewerProvider = 1293;

	public final static int linkShowSearchResults = 1295;
	public final static int searchNoResults = 1297;

	// streamer message:
	public final static int msgStreamer = 1304;

	public final static int infoXResolution = 1308;   //  x resolution
	public final static int infoYResolution = 1309;  //  y resolution

	public final static int fileSaveAttachments = 1310;// save document attachments to

	// these need to be prepended in the bodyTextView
	public final static int emailFromLabel = 1315;
	public final static int emailToLabel = 1316;
	public final static int emailSentLabel = 1317;
	public final static int emailCCLabel = 1318;
	public final static int emailSubjectLabel = 1319;

	public final static int emailUnsupportedSize = 1324;

	public final static int searchResultText = 1325;

    // new services:
    public final static int searchStreamerConnect = 1326;   // connecting to the ISearch server ...
    public final static int searchStreamerSending = 1327;  // sending document to be processed to the ...
    public final static int searchStreamerReceiving = 1328;      // receiving search result from the ...
    public final static int searchStreamerSuccess = 1329;   // search successful
    public final static int searchStreamerCancelled = 1331;   // streamer search thread is cancelled.
    public final static int userSessionExpired = 1332;   // User's session have expired.

    public final static int searchWaitResults = 1333;  // Please wait while results are being retrieved
    public final static int searchPreparingServer = 1334; // Preparing server ...
    public final static int searchPrevResult = 1337;
    public final static int searchNextResult = 1338;
     public final static int searchOptionCaseSensitive = 1341;

    public final static int searchOptionWholeWord = 1342;
    public final static int searchClearResults = 1343;

   public final static int jarServerVersionValidationError = 1345;
   public final static int jarServerVersionInvalid = 1346;

     public final static int pdfTopdfInvalidPlatform = 1347;
     public final static int serverGenericStartError = 1351;
     public final static int serverLicenseInvalidError = 1352;
     public final static int serverResourceError = 1353;
     public final static int serverLibraryError = 1354;
     public final static int searchCancelledUser = 1355;
     public final static int searchFailedToComplete = 1356;
     public final static int msgClientStreamerLicInvalid = 1357;
     public final static int licEmail = 1358;
     public final static int emailAttachment = 1359;
     public final static int layoutDocument = 1360;

     public final static int errorMessage = 1363;

     public final static int streamingAvailable = 1368;

     public final static int licErrorCertificateProblem = 1371;
    public final static int emailRtfNotSupported = 1372;
    public final static int emailMSGDecodeFailure = 1373;

    public final static int deleteAllAnnotsOnPage = 1377;
    public final static int deleteAllAnnotsInDoc = 1378;

    public final static int extractingAttachment = 1381;

    public final static int helpAttachmentsSwitch = 1382;

    public final static int helpViewAttachments = 1383;


    public final static int annBurnConfirmClose = 1387;
   public final static int msgShutdownOKText = 1390;
   public final static int msgShutdownCancelText = 1391;
    
   public static final int BURN_FAILED_STR = 1410;
   public static final int DATA_STORE_ERROR = 1425;
   
   public static final int STATUS = 1431;
   public static final int LAST_MODIFIED = 1433;
   
   /**
    * TRUE and FALSE are message keys for the displayed words, not boolean values. They are plain
    * ints, 1453 and 1454, and are compared like any other key here.
    */
   public static final int TRUE = 1453;
   public static final int FALSE = 1454;
   /**
    * stopped, running, stopping and undefined are keys for status words. Holding one of these ints
    * holds a message number, not the state text.
    */
   public static final int stopped = 1457 ;
   public static final int running = 1458 ;
   
   public static final int stopping = 1462 ;
   public static final int undefined = 1463 ;
       
   public static final int BURN_SUCCESS = 1491;
   public static final int CLOSE = 1494;
   public static final int EXIT = 1495;
   
   // MS conversion msg
   public static final int msoffice_opendocument = 1504 ;
   public static final int iconResources = 1514 ;
   
   public static final int redactToggleOn = 1515 ;
   public static final int redactToggleOff = 1516 ;
   public static final int redactedToggleOn = 1517 ;
   public static final int annotationRedactTip = 1519;
   
   public static final int TIFFInkset = 1520;
   public static final int helpSaveRotation = 1521 ;
   public static final int msgStreamerConnectProblem = 1523 ;
    
    //  HTML viewer messages
    public final static int missingFontSubstitutionDenied = 1524;               // Unable to find font: , and font substitution is denied.
    public final static int internalBitmapFont              = 1525;             // Internal Bitmap font
    public final static int notificationFontsSubtituted     = 1526;             // Substituted  ,  as requested, by
    public final static int fontNotAllowedLocal             = 1527;             // *The font resource * is not available on the client
    public final static int fontNotAllowedRemote            = 1528;             // the server can not download resources from
    public final static int fontNotAllowed                  = 1529;             // *The font resource  is not available*

     // help for password dialog
    public final static int INVALID_DOC_ID      = 1530;	// Cannot open document because these may exists invalid values in URL	
    /**
     * PASSWORD and USER_ID are keys for label text, 1540 and 1541, like every other field here.
     */
    public final static int PASSWORD            = 1540;	// Password
    public final static int USER_ID             = 1541;	// Guser ID

     public final static int property                   = 1555;
     public final static int value                      = 1556;

    public final static int options                     = 1565;
    public final static int modifiedDate                = 1569;

    public final static int enable                      = 1576;
    public final static int okMessage                   = 1582;
    public final static int file                        = 1655;
    public final static int emailBCCLabel               = 1672;
   public final static int serverResourceUnzipFailed              =1674;
   public final static int  errorOccuredOpenDoc                  =1682;
   public final static int invMissSernNotLic                 = 1683;
   public final static int servNotLicRedact                  = 1684;
   public final static int redactFailed                  = 1685;
    
   public final static int  pageInBrackets                  = 1689;

    public final static int licClientNotMatched =1693;
// help for authoring
    public final static int helpAnnotBurnModeOn = 1696;
    public final static int helpAnnoModeOn = 1697;
   public final static int versionErrorACMFailure              =1698;
   public final static int waitingForUserInput                 =1700;
   
   public final static int INPUT_REQUIRED 				=1702;    

    public final static int   fontSubstitutions             =1715;            // 'Font substitutions:'
    public final static int   requestedFont                 =1716;            // 'Requested Font'
    public final static int   substituteFont                =1717;            // 'Substitute Font'
    public final static int   fontsUsed                     =1718;            //'Fonts used'
    public final static int  fontName                 = 1719;  // 'Name: '
    public final static int  fontFile                 = 1720;   // File: '
    public final static int onBehalfOf                 = 1722;   // 'On behalf of',
    public final static int moduleViewing              = 1723;  // 'Viewing ',
    public final static int docSheet                        =1724;            // Sheet 
    public final static int docSlide                        =1725;            // Slide    
    
    public final static int documentLoad = 1726;
    public final static int documentGenerate = 1727;
    
    public final static int updatingCount = 1728;
    
    public final static int menuShowGridlines = 1730;
    public final static int menuSheetViewMode = 1731;
    public static final int SERVER_RESPONED_WITH = 1755; //Server Response: 
    public final static int ioOpenErrorLibrary        = 1761;
    public final static int     LIBRARY_ERROR                 =1762;
    public final static int useDetectedFilterOrAbort        = 1764;
    public final static int helpOpenRedactTemplate    =1767;
    public final static int serverResponseMessage        =1768;
   /**
    * CURRENT_VERSION is a message key, 1770, not a version number.
    */
   public static final int CURRENT_VERSION =  1770;
   public final static int UNKNOWN= 1775; 
   public final static int menuShowHiddenCells = 1780;
   public final static int RETREIVING_DOCUMENT = 1784;
   public static final int NO_DATA = 1785;
   public static final int INVALID_INPUT_FOR = 1786;

   public final static int genericFilterDownloading  =1788;
   public final static int genericFilterLoading      =1789;
   public final static int genericFilterCaching      =1790;

   public final static int genericFilterDocument     =1791;
   public final static int genericFilterPage         =1792;
   public final static int genericFilterModule       =1793;

    public final static int infoDocumentTransformation = 1794;      // Document transformation
    public final static int annAlignmentleft = 1802;      // Left
    public final static int annAlignmentright = 1803;      // Right
    public final static int annAlignmentcentre = 1804;      // Centre
    public final static int msgAnnotationFontNotFound = 1805;
    public final static int streamerURLMustBeSet = 1807;
    public final static int infoViewMode = 1809;                //'ViewMode: ',
    public final static int infoViewModeForcedPage = 1810;      //'Page (Forced) ',
    public final static int infoViewModeSheet = 1811;           //'Sheet ',
    public final static int infoViewModePage = 1812;            //'Page ',
    
    //image search option messages
    public final static int searchOptionMultiple = 1816;

    // printmodule:
    public final static int dlgPagesToPrint      = 1819;   // "Pages to print"
    public final static int dlgPrintAll         = 1820;   // "All"
    public final static int dlgPrintCurrentPage      = 1821;   // "Current page"
    public final static int dlgPrintPages      = 1822;   // "Pages"
    public final static int dlgPaper      = 1823;   // "Paper"
    public final static int dlgSize      = 1824;   // "Size"
    public final static int dlgMargins      = 1825;   // "Margins"
    public final static int dlgMarginLeft      = 1826;   // "Left"
    public final static int dlgMarginRight      = 1827;   // "Right"
    public final static int dlgMarginTop      = 1828;   // "Top"
    public final static int dlgMarginBottom      = 1829;   // "Bottom"
    public final static int dlgPrintCopies = 1830;		// "Number of Copies"	
    public final static int dlgPrintNumber = 1831;    // "Number"
    public final static int thumbnailsViewOnOff = 1833; // "Thumbnails view On/Off"
    public final static int drawAnnotation                  = 1834;
// clipboard messages
    public final static int clipTextCopying                      = 1841;
    public final static int clipTextCopied                      = 1842;
    public final static int noTextSelected                      = 1843;
    public final static int annUnsavedAnnotationsOnClose         = 1844;
    public final static int annUnsavedAnnotationsSaveMsg         = 1845;
    public final static int annUnsavedAnnotationsSaveMsgOnNextDialog = 1846;
    // html viewer messages
     public final static int htmlviewerUnableToDisplay          = 1847;
     public final static int htmlviewerRenderfailed             = 1848;
     public final static int htmlviewerFailedToOpenDocument     = 1849;
    public final static int htmlviewerUnableToOpenUploadedDocument = 1850;
     // last page error messages
    public final static int lastPageErrorFontSubstitutionsNotAllowed = 1852;
    public final static int  lastPageErrorPageCountFailed          = 1853;
    public final static int lastPageErrorPageWaitTimedOut          = 1854;
    public final static int lastPageErrorPageRequestFailed         = 1855;
    public final static int documentTruncated                      = 1856;
    public final static int unsupportedFonts            = 1857;
     public final static int licHTML                      = 1858;
    public final static int licTouch          = 1859;
    public final static int fontResources         = 1860;
    /**
     * Per the comment, msg is put in front of permission error texts, so its entry is read as the
     * start of a longer message.
     */
    public final static int  msg                    = 1862; // prepend for permission error messages
   public final static int clipboardCopyTextArea        = 1867;
   public final static int clipboardCopyTextLines       = 1868;
   public final static int redactionUnsupportedFont                     =1869;
   public final static int redactionFontSubstitutionsNotAllowed         =1870;
   public final static int redactionPageCountFailed                     =1871;
   public final static int redactionPageWaitTimedOut                    =1872;
   public final static int pageRetrievalFailed                          =1873;
   /**
    * These two deflate format keys, 1874 and 1875, lie outside the 862 to 869 block of the other
    * TIFF formats. A list of all formats cannot be taken as one range.
    */
   public static final int TIFFFormatAdobeDeflate                       =1874;
   public static final int TIFFFormatProprietaryDeflate                 =1875;
   public static final int dlgPrintOriginalSize                     =1876;
   public static final int dlgError                             =1877;
   public static final int dlgCommsError                        =1878;
   public final static int printFailedStart                     =1879;
   
   public final static int trialRedactionWarning = 1881;
   public final static int annotationsMigratedMessageGeneric = 1882;
   public final static int prepareFile = 1883;
   public final static int downloadFile = 1884;
   public final static int nextStep = 1885;
   public final static int clickToDownload = 1886;
   // IMAS printer
   public final static int printWaitingQueue = 1887;
   public final static int printPreparingFile = 1888;
   public final static int printPreparationComplete = 1889;
   public static final int printToPdf = 1890;
    
   
   public static final int dlgSelectPrinter = 1891;
   public static final int dlgPrinter = 1892;
   public static final int dlgInformation = 1893;
   public static final int dlgSettings = 1894;
   public static final int dlgTrace = 1895;
   public static final int dlgLogConsole = 1896;
   public static final int attachtreemainnode                   =1897;

   public final static int unableToSaveAnnotDuringDocLoad       =1898;
   public static final int TIFFTAG_JPEGTABLES                       =1899;

   public final static int printPreparingPages = 1905;

   public final static int printInvalidPageRange    = 1908;
   public final static int printInvalidPageNumber   = 1909;
   public final static int printInvalidNumberOfCopies = 1910;
   public final static int printPageMarginsLessThanZeroError = 1911;
   public final static int PrintInvalidPageMargins          = 1912;
   public final static int annotationsXMLSpecFailed         = 1913;
   public final static int annotationsXMLSpecFailedDuringLoad = 1914;
   public final static int redactionStartFailed             = 1915;
   public final static int redactionWaitingQueue                = 1916;
   public final static int redactionProcessing                  = 1917;
   public final static int redactionAttachmentError = 1918;
   public final static int uncommittedRedactionsOnClose     = 1919;
   public final static int uncommittedRedactionsOnCloseSaveMsg         = 1920;
   public final static int uncommittedRedactionsOnCloseSaveMsgOnNextDialog = 1921;

   public final static int conversionFailedStart = 1925;
   public final static int conversionWaitingQueue    = 1926;
   public final static int conversionAborted    = 1927;

   public final static int annotationMigrationFailure = 1929;

   public static final int contextMenuUndo          = 1930;
   public static final int contextMenuCut           = 1931;
   public static final int contextMenuCopy          = 1932;
   public static final int contextMenuPaste       = 1933;
   public static final int contextMenuDelete        = 1934;
   public static final int contextMenuSelectAll     = 1935;
   
   public static final int printToFile = 1936;

   public static final int docBuilderFailedStart = 1937;
   public static final int docBuilderWaitingQueue = 1938;
   public static final int docBuilderAborted = 1939;
   public static final int invalidReqForService = 1940;

   public static final int docBuilderUnsupportedDocumentTypes = 1941;
   public static final int docBuilderProtectedDocument = 1942;
   public static final int roleBasedRedaction = 1943;
   public static final int helpDocBuilderModeOn = 1944;
   public static final int helpDocBuilderBuildDocument = 1945;
   public static final int docBuilderInvalidPageRange = 1946;

   public static final int docBuilderUnsupportedDocument = 1948;
   public static final int docBuilderProtectedDoc = 1949;
   public static final int docBuilderDoYouWantToSave = 1950;
   public static final int docBuilderMultiSourceNotSupported = 1951;
   public static final int docBuilderFailedToPastePage =1952;

   public static final int docBuildMustHaveAPage = 1953;
   public static final int annotsNotSupportedOnEmptyDoc = 1954;
   public static final int redactionNotSupportedOnEmptyDoc = 1955;
   public static final int newDocInDocBuilderOnly = 1956;

   public static final int documentBuildUnsavedOnClose = 1957;
   public static final int documentBuildUnsavedBldMsg = 1958;
   public static final int documentBuildUnsavedBldMsgOnNext = 1959;
   public static final int annTransparentFill        =  1960;
   public static final int annLineTransparent        = 1961;
   
   public static final int dlgCollectLogs = 1962; //"Generating log details. This operation may be continue for several minutes and you can not expect any screen rendering during that time. In order to complete zipping operation please wait ..."
   public static final int processedParameters = 1963; //'Processed URL parameters:'
   public static final int currentConfiguration = 1964; //'<br>Current configuration: '
   public static final int internalProcessTimeout = 1965; //'Internal Process Timeout: '
   /**
    * Per their comments, 1966 and 1967 are the two alternatives for the same line of the log
    * report. Both texts start with <br>, so they follow other text rather than stand alone.
    */
   public static final int clientLogFound = 1966; //"<br>Client Log file: 'clientlog.txt' has been found."
   public static final int clientLogNotFound = 1967; //"<br>Client Log file: 'clientlog.txt' is NOT found."
   public static final int failedZip = 1968;  //"Server response with an error while creating the log archive."
   public static final int successfulZip = 1969;  //"A new log archive has been successfully created on the server. "
   /**
    * Per the comment, this text carries colour tags and # marks where counts go. Whatever shows it
    * must handle that markup and fill the counts in.
    */
   public static final int serverLogsTotal = 1970; //"Server Log folder: Touched File Count: <color='blue'>#</color> File Count: <color='red'>#</color> Folder Size: <color='black'>###</color> Max Age: <color='#F008C9'>(in mins)</color>"
   
  
   public static final int existingZip       = 1971;  // "Existing log archive name: "
   public static final int newZip          = 1972; //"New log archive name: "
   public static final int zipLogErrorOccured  = 1973; //"An error occured creating the log archive file: \n"
   public static final int preventSimultaneousCollection  = 1974; //"collecting new log files is already in progress"
   public static final int unsupportedCollection  = 1975; //"collecting new log files is not currently supported for this module"
   
   public static final int pdfreInvalidPlatform  =1976;// 'PDF Renderer module requires a Windows Vista or Windows 7 platform.'
   
   public static final int unableToConnectToRepo    = 1979;
   public static final int htmlviewerRenderfailedWithPage        = 1980;
   public static final int unsupportedOpForDocument    = 1981;
   
   // model stuff
   public static final int modelCreationTimeout                 = 1982;
   
   //stnote module
   public static final int author         = 1989;
   public static final int stnotesummarylabel        = 1990;
   public static final int stnotesummaryPagelabel    = 1991;
   public static final int dateLabel                 = 1992;
   
   //image adjust
   public static final int invertNotSupportedMsg         = 1993; //'Invert is not supported in Greyscale Mode'
   public static final int helpVisualEffect              = 1994; //'Visual Effects Mode Activated. Use Mouse Wheel or Brightness, Contrast, Luminance menus to adjust image.'
   public static final int Brightness                    = 1995; //'Brightness',
   public static final int Contrast                      = 1996; //'Contrast',
   public static final int Luminance                     = 1997; //'Luminance'
   public static final int resetButtonText               = 1998; //"Reset"
   
   //toolbar tip text
   public static final int searchBar                     = 1999;
   public static final int annotateMode                  = 2000;
   public static final int redactMode                    = 2001;
   public static final int docBuilderMode                = 2002;
   public static final int searchHintText                = 2003;
   /**
    * The names split the result count into three keys, for "x of n", zero and one. A translation
    * needs all three.
    */
   public static final int xOfNResultsFound              = 2004;
   public static final int zeroResultsFound              = 2005;
   public static final int oneResultFound                = 2006;
   public static final int autoGenAnnotFailed            = 2007;
   public static final int toggleTextSelection           = 2008;
   public static final int uploadSizeLimitExceeded       = 2009;
   public static final int configNotSupportedInRoleBaseRedaction = 2010;
   
   public static final int docNotSupportedForRBR        = 2011;
   
   public static final int dlgDocumentOpenTitle = 2015;		//"Open URL"
   /**
    * Per the comment, 2016 carries the same prompt as dlgDocumentOpenMsg at 227 but is a separate
    * entry, so the two can be edited apart.
    */
   public static final int dlgDocumentOpenMsgCarbon = 2016;	// Enter the URL of a viewable document 
   public static final int dlgDocumentOpenURL = 2017;			// URL to open 
   public static final int printFailed        = 2018;         // 'Print Failed. Please check download permissions.'
   /**
    * build is the message key 2019, not a build number.
    */
   public static final int build = 2019;
   public static final int dlgSaveChanges = 2020;             // "Save Changes"
   public static final int dlgSave = 2021;                    // "Save"
   public static final int dlgNoSave = 2022;                  // "No Save"
   
   public static final int moreItems = 2023;
   public static final int fitPage = 2024;
   public static final int fitPageToWidth = 2025;
   public static final int fitPageToHeight = 2026;
   public static final int rotateClockwise = 2027;
   public static final int rotateCounterClockwise = 2028;
   public static final int rotate180 = 2029;
   public static final int restore = 2030;
   public static final int select = 2031;
   public static final int textBox = 2032;
   public static final int stickyNote = 2033;
   public static final int highlightPolygon = 2034;
   public static final int openPolyline = 2037;
   public static final int pencil = 2038;
   public static final int documentInformation = 2039;
   public static final int aboutViewone = 2040;
   public static final int pageView = 2041;
   public static final int thumbsView = 2042;
   public static final int pageThumbsView = 2043;
   public static final int thumbsViewLeft = 2044;
   public static final int thumbsViewRight = 2045;
   public static final int zoomIn = 2046;
   public static final int zoomOut = 2047;
   public static final int search = 2048;
   public static final int textSelection = 2049;
   public static final int downloadDocument = 2050;
   public static final int view = 2051;
   public static final int autoEnhanceMode = 2052; 
   public static final int enhanceMode1 = 2053;   
   public static final int enhanceMode2 = 2054;
   public static final int enhanceMode3 = 2055;   

   public static final int filledRectangle = 2056;   
   public static final int filledPolygon = 2057;
   public static final int helpAnnTextColor = 2058;
   public static final int helpAnnBorderColor = 2059;

   public static final int prevResult = 2060;
   public static final int nextResult = 2061; 
   
}
