/*
 * Turns comma-separated custom-tool entries into button ids, scripts, labels and tooltips, and
 * writes matching rows into a two-dimensional toolbar data array.
 */
package ji.document;

import java.util.List;

public interface CustomToolsExtractor {

	public void initCustomToolExtraction(String[][] tb0Data);

	public void buildCustomTool(List<String> buttonsId, List<String> evaluationScripts, String toolbarData[][], int index, int buttonsCount, String eventType, String buttonLabel, String buttonScript, String isBurnable);

	public int extractCustomTools(List<String> buttonsId, List<String> evaluationScripts, int cTNum, List<String> buttonLabels, String[][] tb0Data, List<String> customToolDataList, List<Integer> noExtraDataIndicesVector, List<String> tooltips); 
	
}
