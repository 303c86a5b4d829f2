package ji.util;

/**
 * <b>jiLabelledData</b> is a holder class that identifies a piece of data with
 * a name, as well as a translation code or translation key to allow for 
 * translation to other languages or a label to provide more information about
 * the data piece.
 */
public class jiLabelledData
{
    private String dataName;
    private String dataItem;
    private int translationCode;
    private int dataTranslationCode;
    private String translationKey;
    private String labelText;
    
    /**
     * Returns a jiLabelledData object with the given name, data, and
     * translation code. The label will be constructed from the data.
     * 
     * @param dataName the name of the data
     * @param dataInfo the data to label
     * @param dataTransCode the translation code for the data (not stored)
     * @param transCode the int translation code for the label
     * @return the constructed jiLabelledData
     */
    public static jiLabelledData makeWithTransCode(String dataName, String dataInfo, int dataTransCode, int transCode)
    {
        // dataTransCode is dropped, so the data translation code is always -1 here.
        return new jiLabelledData(dataName, dataInfo, -1, transCode, null, null);
    }
    
    /**
     * Returns a jiLabelledData object with the given name, data, and
     * translation key. The label will be constructed from the data.
     * 
     * @param dataName the name of the data
     * @param dataInfo the data to label
     * @param transKey the translation key for the label
     * @return the constructed jiLabelledData
     */
    public static jiLabelledData makeWithTransKey(String dataName, String dataInfo, String transKey)
    {
        // Both codes are -1, so isTranslatable() is false even though a key is set.
        return new jiLabelledData(dataName, dataInfo, -1, -1, transKey, null);
    }
    
    /**
     * Returns a jiLabelledData object with the given name, data, and
     * label. The label be set to the label parameter.
     * 
     * @param dataName the name of the data
     * @param dataInfo the data to label
     * @param label the label for the data
     * @return the constructed jiLabelledData
     */
    public static jiLabelledData makeWithLabel(String dataName, String dataInfo, String label)
    {
        // Codes of -1 mark the object as not translatable. No key is set.
        return new jiLabelledData(dataName, dataInfo, -1, -1, null, label);
    }
    
    /**
     * Constructor for a jiLabelledData object.
     * 
     * @param dataName the name of the data
     * @param data the data to label
     * @param dataTransCode the translation code for the data itself
     * @param transCode the translation code for the label
     * @param transKey the translation key to use to look up the label
     * @param label the label for the data
     */
    public jiLabelledData(String dataName, String data, int dataTransCode,
                int transCode, String transKey, String label)
    {
        this.dataName = dataName;
        dataItem = data;
        dataTranslationCode = dataTransCode;
        translationCode = transCode;
        labelText = label;
        translationKey = transKey;
    }
    
    /**
     * Returns the name of the data 
     * @return the name of the data
     */
    public String getDataName() { return dataName; }
    
    /**
     * Only the label code decides translatability. The translation key and the data code are
     * ignored, with -1 meaning "none".
     */
    public boolean isTranslatable()
    {
        return (translationCode != -1);
    }
    /**
     * Returns the translation code for the label
     * @return the translation code (int) for the label
     */
    public int getTranslationCode() { return translationCode; }
    
    /**
     * Returns the translation code for the data 
     * @return the translation code (int) for the data
     */
    public int getDataTranslationCode() { return dataTranslationCode; }
    
    /**
     * Returns the translation key for the label 
     * @return the string translation key for the label
     */
    public String getTranslationKey() { return translationKey; }
    
    /**
     * Returns the data 
     * @return the data piece
     */
    public String getData() { return dataItem; }
    
    /**
     * Returns the label if set, or if not set, the data. This method is the
     * better accessor for getting the label of the data, because it ensures
     * some label will be returned.
     * 
     * @return the label if available, otherwise the data
     */
    public String getLabel() {
        // A label of null falls back to the data, which may itself be null.
        return (labelText == null) ? dataItem : labelText;
    }
    
    /**
     * Returns whether or not the data has the exact string "true"
     * @return true if the data is equal to the string "true"
     */
    public boolean getBool()
    {
        // The match is exact and case-sensitive: "TRUE" or " true" give false, and null data gives
        // false.
        return "true".equals(dataItem);
    }
    
    /**
     * Treats the data contained in this jiLabelledData as an int and returns its
     * value. Returns -1 if the Integer.parseInt throws a NumberFormatException
     * 
     * @return the value if the String-&gt;int conversion is successfull; -1 otherwise
     */
    public int getInt()
    {
        // -1 is also returned for data that really holds "-1", so callers cannot tell that value
        // from a parse failure.
        int out = -1;
        
        try
        {
            out =  Integer.parseInt(dataItem);
        }
        catch (NumberFormatException e)
        {
            // Null data also throws NumberFormatException here, so it yields -1 as well.
            e.printStackTrace();
        }
        
        return out;
    }

    @Override
    public String toString()
    {
        // dataTranslationCode is not included in this text.
        return "jiLabelledData [dataName=" + dataName + ", dataItem=" + dataItem
                + ", translationCode=" + translationCode + ", translationKey="
                + translationKey + ", labelText=" + labelText + "]";
    }

    public String getSummary()
    {
        // This short form is what jiLabelledDataMap.getSummary lists, one per line.
        return "[dataName=" + dataName + ", dataItem=" + dataItem + "]";
    }
}
