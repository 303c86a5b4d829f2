/*
 * Holds a toolbar's custom button ids and scripts, and parses custom-tool definitions into toolbar
 * rows. extractCustomTools first writes header row 0 through initCustomToolExtraction. It then
 * parses each entry and calls buildCustomTool, which fills row i+1 for entry i, so the array needs
 * at least cTNum+1 rows of three columns. The parsed values go into the caller's lists, not into
 * this object's fields.
 */
package ji.document;

import java.util.List;
import java.util.StringTokenizer;

import ji.util.jiUtil;

public class DefaultCustomButtonToolbarPanel implements CustomButtonToolbarPanel,  CustomToolsExtractor {

	List<Integer> buttonsId;
	List<String> evaluationScripts;
	final int toolbarId;
	
	public DefaultCustomButtonToolbarPanel(int toolbarId) {
		this.toolbarId = toolbarId;
	}

	public DefaultCustomButtonToolbarPanel(List<Integer> buttonsId, List<String> evaluationScripts, int toolbarId) {
		this.buttonsId = buttonsId;
		this.evaluationScripts = evaluationScripts;
		this.toolbarId = toolbarId;
	}
	
	public void setButtonsId(List<Integer> buttonsId) {
		this.buttonsId = buttonsId;
	}

	public void setEvaluationScripts(List<String> evaluationScripts) {
		this.evaluationScripts = evaluationScripts;
	}
	
	
	public int getCustomButtonsCount() {
		// Returns 0 until ids are supplied; getCustomButtonId and getCustomButtonScript have no
		// such guard and need the lists set first.
		if(buttonsId!=null)
			return buttonsId.size();
		else
			return 0;
	}

	public int getCustomButtonId(int at_pos)
	{
		return buttonsId.get(at_pos);
	}
	
	public String getCustomButtonScript(int at_pos)
	{
		return evaluationScripts.get(at_pos);
	}
	
	public int extractCustomTools(List<String> buttonsId, List<String> evaluationScripts, int cTNum, List<String> buttonLabels, String[][] tb0_data, List<String> tb0LabelsDataList, List<Integer> noSep_index, List<String> tooltips) {
    	int cTtaken = 0;
    	
    	initCustomToolExtraction(tb0_data);
    	
    	if(cTNum>0) {
    		for(int i=0; i<cTNum; i++) {
        		String currentParam = tb0LabelsDataList.get(i);
        		StringTokenizer tokens = new StringTokenizer(currentParam, ",");
        		// Only entries with five or six fields are used; other entries are skipped, are
        		// not counted, and leave their toolbar row untouched.
        		if(tokens!=null && (tokens.countTokens()==5 || tokens.countTokens()==6)) {
        			String tbAlias = tokens.nextToken();
        			String tbCode = tokens.nextToken();
        			String tbFieldLabel = tokens.nextToken();
        			String tbFieldLabelEvent = tokens.nextToken();
        			String tbFieldLabelFlagIsBurnableTool = tokens.nextToken();

        			buttonLabels.add(jiUtil.strTrim(tbAlias));
        			int currentToolIndex = buttonLabels.size()-1;

        			// an optional sixth token is the tooltip
        			if(tokens.countTokens()==1) {
        				tooltips.add(jiUtil.strTrim(tokens.nextToken()));
        				noSep_index.add(new Integer(currentToolIndex));
        			}
        			//and also create a button id and evaluation script for the custom tool
        			buildCustomTool(buttonsId, evaluationScripts, tb0_data, i, currentToolIndex, tbCode, tbFieldLabel, tbFieldLabelEvent, tbFieldLabelFlagIsBurnableTool);

        			cTtaken++;
        		}
        	}
    	}
    	
		return cTtaken;

	}

	/**
	 * For index 0, buttonsCount 0, eventType "42" and isBurnable "true", row 1 becomes "custom" /
	 * "0,0,0,1,0,1,1,42,42,0,0" / "0, 1". The event type is written twice.
	 */
	public void buildCustomTool(List<String> buttonsId, List<String> evaluationScripts, String toolbarData[][], int index, int buttonsCount, String eventType,
			String buttonLabel, String buttonScript, String isBurnable) {
		buttonsId.add(jiUtil.strTrim(buttonLabel));
		evaluationScripts.add(jiUtil.strTrim(buttonScript));
		//and then add a node to tb0_data to make the new button appear
		toolbarData[index+1][0] = "custom";
		toolbarData[index+1][1] = "" + buttonsCount;
		//add divider, aux value and flag for enabled
		toolbarData[index+1][1] += "," + index;
		toolbarData[index+1][1] += ",0";
		toolbarData[index+1][1] += ",1";
		toolbarData[index+1][1] += ",0";
		
		// The flag is 1 when isBurnable is null or equals "true" ignoring case and surrounding
		// spaces; any other value gives 0.
		int disable = 1;
		if(isBurnable!=null) {
			if(jiUtil.strTrim(isBurnable.toLowerCase()).equals("true")) {
				disable = 1;
			} else {
				disable = 0;
			}
		}
		toolbarData[index+1][1] += ("," + disable);
		
		toolbarData[index+1][1] += ",1";
		
		//button code
		toolbarData[index+1][1] += ("," + eventType);
        
		toolbarData[index+1][1] += ("," + eventType);
		
		toolbarData[index+1][1] += ",0,0";
        
        toolbarData[index+1][2] = "0, 1";
	}

	public void initCustomToolExtraction(String[][] tb0_data) {
		//prepare the tb0 data layer
		tb0_data[0][0] = "22";
        tb0_data[0][1] = "19";
	}

	public int getToolbarlId() {
		return toolbarId;
	}


	
}
