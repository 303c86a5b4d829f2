/*
 * Builds the license text for an about display in two sections. The first holds product name,
 * version, a caller-given line, the license end date, branding details and a support note. The
 * second lists licensed modules. The constructor fixes the line and section wrappers and a
 * read-only map from module to message. Every line passes through createLine, and escaped line
 * breaks in module lines become the configured replacement.
 */
package ji.info;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ji.io.Entitlement;
import ji.res.jiMsg;
import ji.util.jiMessage;
import ji.util.jiMessageImpl;
import ji.util.jiUtilSimple;

import valritor.util.ProductBranding;

public class AboutViewone {
    public static final String MODULE_EXCEL = "Microsoft Excel";
    private static final String OUTSIDEIN_COPYRIGHT = "Oracle Outside In Viewer \u00a9 1991, 2013 Oracle.";
    public static final String MODULE_POWERPOINT = "Microsoft PowerPoint";
    public static final String MODULE_WORD = "Microsoft Word";
    private final String parentId;
    private final String linePrefix;
    private final String lineSuffix;
    private final String sectionPrefix;
    private final String sectionSuffix;
    private final String newLineReplacement;

    /**
     * Read-only after construction; a module with no entry here never gets a line in the module
     * list.
     */
    private final Map<Entitlement.EntitlementModule, jiMessage> moduleTransMap;

    public AboutViewone( final String parentId, final String linePrefix, final String lineSuffix,
                         final String sectionPrefix, final String sectionSuffix,
                         final String newLineReplacement ) {
        this.parentId = parentId;
        this.linePrefix = linePrefix;
        this.lineSuffix = lineSuffix;
        this.sectionPrefix = sectionPrefix;
        this.sectionSuffix = sectionSuffix;
        this.newLineReplacement = newLineReplacement;

        // Messages are bound to the constructor's parentId; the three document-format modules
        // share one message that takes the format name as argument.
        Map<Entitlement.EntitlementModule, jiMessage> map = new HashMap<>(  );
        map.put(Entitlement.Module.ANNOTATIONS, new jiMessageImpl(959,parentId));
        map.put(Entitlement.Module.HTMLVIEWER, new jiMessageImpl(1858,parentId));
        map.put(Entitlement.Module.HTML_TOUCHDEVICE, new jiMessageImpl(1859,parentId));
        map.put(Entitlement.Module.PRINTACC, new jiMessageImpl(958,parentId));
        map.put(Entitlement.Module.PDF, new jiMessageImpl(746,parentId));
        map.put(Entitlement.Module.COLD, new jiMessageImpl(933,parentId));
        map.put(Entitlement.Module.JPEG2000, new jiMessageImpl(955,parentId));
        map.put(Entitlement.Module.PNG, new jiMessageImpl(748,parentId));
        map.put(Entitlement.Module.EMAIL, new jiMessageImpl(1358,parentId));
        map.put(Entitlement.Module.XSLX, new jiMessageImpl(parentId, 1723, new String[]{AboutViewone.MODULE_EXCEL}));
        map.put(Entitlement.Module.PPTX, new jiMessageImpl(parentId, 1723, new String[]{AboutViewone.MODULE_POWERPOINT}));
        map.put(Entitlement.Module.DOCX, new jiMessageImpl(parentId, 1723, new String[]{AboutViewone.MODULE_WORD}));
        map.put(Entitlement.Module.UV, new jiMessageImpl(parentId, 1160, new String[]{OUTSIDEIN_COPYRIGHT}));
        map.put(Entitlement.Module.BURN, new jiMessageImpl(1161,parentId));
        map.put(Entitlement.Module.STREAM, new jiMessageImpl(1368,parentId));
        map.put(Entitlement.Module.PRO, new jiMessageImpl(749,parentId));
        map.put(Entitlement.Module.RBR, new jiMessageImpl(1943,parentId));

        this.moduleTransMap = Collections.unmodifiableMap( map );
    }

    /**
     * Output is sectionPrefix, first-section lines, sectionSuffix, then sectionPrefix, module
     * text, sectionSuffix; the second pair is written even when the module text is empty.
     */
    public String getLicenseText( final String shortProductName, final String shortProductVersion, final String linePrefix, final Entitlement entitlement ) {
        StringBuffer licInfoSB = new StringBuffer(  );

        licInfoSB.append(sectionPrefix);

        licInfoSB.append(this.createLine(shortProductName));
        licInfoSB.append(this.createLine(shortProductVersion));
        // The parameter linePrefix, not the field, is written here as a line of its own;
        // createLine still frames it with the field's prefix and suffix.
        licInfoSB.append(this.createLine(linePrefix));

        final String licenseEndDate = entitlement.getLicenseEndDate();
        if(licenseEndDate != null) {
            licInfoSB.append(this.createLine(jiMsg.strRes(45, this.parentId)+licenseEndDate));
        }

        // Each branding value adds a line only when not empty; the company line starts with a
        // message and " - ".
        if(!ji.util.jiUtilSimple.isEmpty( ProductBranding.getBrandedCompanyName() )) {
            licInfoSB.append(this.createLine(jiMsg.strRes(680, this.parentId)+" - "+ ProductBranding.getBrandedCompanyName()));
        }

        if(!ji.util.jiUtilSimple.isEmpty( ProductBranding.getBrandedWebSite() )) {
            licInfoSB.append(this.createLine( ProductBranding.getBrandedWebSite()));
        }

        if(!ji.util.jiUtilSimple.isEmpty( ProductBranding.getBrandedEmailAddress() )) {
            licInfoSB.append(this.createLine( ProductBranding.getBrandedEmailAddress()));
        }

        if(entitlement.isSupport()) {
            licInfoSB.append(this.createLine("(Support License)"));
        }

        licInfoSB.append(sectionSuffix);

        licInfoSB.append(sectionPrefix);

        licInfoSB.append(this.getLicensedModuleText( parentId, entitlement ));

        licInfoSB.append(sectionSuffix);

        return licInfoSB.toString();
    }

    /**
     * Lookups of extra messages use this parentId argument, while mapped module messages are
     * resolved through getMessageWithParentId with it too.
     */
    public String getLicensedModuleText( final String parentId, final Entitlement entitlement ) {
        StringBuffer modulesSB = new StringBuffer(  );

        Entitlement.Module[] modules = Entitlement.Module.values();
        for ( int i = 0; i < modules.length; i++ ) {
            if(modules[i] != null) {
                final LicenseInfo licensedModuleInfo = entitlement.getLicensedModuleInfo( modules[i] );
                final Entitlement.EntitlementModule module = licensedModuleInfo.getType();
                licensedModuleInfo.getEndDate();

                String moduleText = null;
                if(licensedModuleInfo.isLicensed()) {
                    jiMessage messageKey = null;

                    // Only licensed and installed modules get a message. A licensed module that is
                    // not installed gets none, trial or not, so it adds no line.
                    if(licensedModuleInfo.isInstalled())
                        messageKey = this.getMessage( module );
                    else if(entitlement.isTrialLicense())
                        messageKey = null;

                    if(messageKey != null) {
                        moduleText = messageKey.getMessageWithParentId(parentId);

                        // A trial module's line gets a space and a trial message appended.
                        if(licensedModuleInfo.isTrial())
                            moduleText += " "+ jiMsg.strRes(12, parentId);
                    }

                    if(moduleText != null)
                        modulesSB.append(this.createLine(moduleText));
                }
            }
        }

        // replace escaped line breaks with the configured replacement
        int indexOfBR;
        // Each two-character backslash-n sequence is replaced, e.g. "A\nB" with replacement "<br>"
        // becomes "A<br>B"; the search restarts after each replacement.
        while((indexOfBR = modulesSB.indexOf( "\\n" )) != -1)
            modulesSB.replace( indexOfBR, indexOfBR+2, newLineReplacement );

        String licenseModulesText = "";
        // The heading line is added only when at least one module line exists, otherwise an empty
        // string is returned.
        if(modulesSB.length() != 0)
            licenseModulesText = this.createLine(jiMsg.strRes(54, parentId))+modulesSB.toString();

        return licenseModulesText;
    }

    /**
     * Frames one line with the field prefix and suffix; e.g. "<li>" and "</li>" turn "X" into
     * "<li>X</li>".
     */
    private String createLine(final String line)
    {
        return linePrefix+line+lineSuffix;
    }

    private jiMessage getMessage(Entitlement.EntitlementModule module) {
        return  moduleTransMap.get( module );
    }

}
