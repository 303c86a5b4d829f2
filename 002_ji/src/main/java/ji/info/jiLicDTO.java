package ji.info;

import java.util.ArrayList;
import java.util.HashMap;

import ji.util.JSONCreator;

/**
 * Data transfer object for {@link ji.io.Entitlement}.
 *
 */
public class jiLicDTO {

    private String licenseNumber;
    private String startDate;
    private String endDate;
    private boolean trialLic;
    private boolean support;
    private boolean testbuild;

	/**
	 * Holds modules in the order they are added; getModInf returns them in that order.
	 */
	private ArrayList<LicenseInfoDTO> modules;

    private String contact;
    private String company;
    private String country;
    private String rebrandProduct;
    private String rebrandCompany;
    private String rebrandEmail;
    private String rebrandWebSite;
    private boolean rebrandAllowIgnorePro;
    private boolean legacyFeatures;

    /**
     * The module list starts empty, so getModInf returns an empty array rather than null when no
     * module was added.
     */
    public jiLicDTO( String licNum ){
        licenseNumber = licNum;
		modules = new ArrayList<>();
    }


    /**
     * Setters are package-private so only code in this package, such as LicDTOFactory, fills in
     * the license fields.
     */
    void setStartDate( String date)
    {
        this.startDate = date;
    }

    /**
     * Get the date the license starts.
     * @return the start date
     */
    public String getStart(){
        return this.startDate;
    }


    void setEndDate( String date){
        this.endDate = date;
    }

    /**
     * Get the expiration date of this license.
     * @return the date this license will expire
     */
    public String getEnd(){
        return this.endDate;
    }


    /**
     * Get the license Number.
     * @return the license number
     */
    public String getNum(){
        return this.licenseNumber;
    }

    /**
     * Get the license information objects for each module.
     * @return an array of license information objects
     */
    public LicenseInfoDTO[] getModInf(){

        LicenseInfoDTO[] ret;

        // Sizing the array to the list lets toArray fill and return it directly; the result is a
        // new array each call, so callers cannot alter the internal list.
        ret = new LicenseInfoDTO[ modules.size() ];
        ret = modules.toArray( ret );

        return ret;
    }



    /**
     * returns true if this license is a trial
     * @return true if this license is a trial
     */
    public boolean isTrial(){
        return trialLic;
    }


    void setCompany( String company){
      this.company = company;
    }

    public String getCompany(){
        return this.company;
    }

    void setCountry( String country){
      this.country = country;
    }

    /**
     * Get the country of the person/company who bought the license
     * @return the country of the person/company who bought the license
     */
    public String getCountry(){
        return this.country;
    }

    /**
     * Get the isSupport
     * @return true or false
     */
    public boolean isSupport() {
        // Nothing in this class sets support, so it stays false unless set elsewhere in the
        // package.
        return support;
    }

    /**
     * Add the license information of a module
     * @param pModuleLicenseInfo
     */
    public void addModule(LicenseInfoDTO pModuleLicenseInfo) {
        modules.add(pModuleLicenseInfo);
    }

    void setTrial( boolean typ){
      trialLic = typ;
    }


    /**
     * Get the contact of the person/company who bought the license
     * @return the contact of the person/company who bought the license
     */
    public String getContact(){
        return this.contact;
    }

    void setContact( String contact ){
      this.contact = contact;
    }



    /************************
	 * Rebranding methods
	 */

    /**
     * Gets the rebranded product name of the person/company who bought the license
     * @return the rebranded product name of the person/company who bought the license
     */
    public String getRProduct(){
        return this.rebrandProduct;
    }

    void setRebrandProduct( String rebrandProduct ){
      this.rebrandProduct = rebrandProduct;
    }

    /**
     * Gets the rebranded company name of the person/company who bought the license
     * @return the rebranded company name of the person/company who bought the license
     */
    public String getRCompany(){
        return this.rebrandCompany;
    }

    void setRebrandCompany( String rebrandCompany){
      this.rebrandCompany = rebrandCompany;
    }

    /**
     * Gets the rebranded Email address of the person/company who bought the license
     * @return the rebranded Email address of the person/company who bought the license
     */
    public String getREmail(){
        return this.rebrandEmail;
    }

    void setRebrandEmail(  String rebrandEmail){
      this.rebrandEmail = rebrandEmail;
    }

    public String getRSite(){
        return this.rebrandWebSite;
    }

    void setRebrandWebSite(  String rebrandWebSite ){
      this.rebrandWebSite = rebrandWebSite;
    }

    public boolean isRAllowIgnorePro(){
        return this.rebrandAllowIgnorePro;
    }

    void setRebrandAllowIgnorePro( boolean rebrandAllowIgnorePro ){
      this.rebrandAllowIgnorePro = rebrandAllowIgnorePro;
    }

   void setTestBuild(boolean testbuild)
   {
     this.testbuild = testbuild;
   }    

   public boolean isTestBuild()
   {
     return this.testbuild;
   }

    /**
     * Unlike the other setters this one is public, so code outside the package can change the
     * flag.
     */
    public void setLegacyFeatures( boolean legacyFeatures ) {
        this.legacyFeatures = legacyFeatures;
    }

    public boolean isLegacyFeatures() {
        return legacyFeatures;
    }

    @Override
    public String toString(){
        // Serialises this object to JSON, descending into the listed class types and writing the
        // listed value types as fields; the false argument is passed through to createJSON.
        JSONCreator json = new JSONCreator(this,new Class<?>[]{getClass(),LicenseInfo.class,LicenseInfo[].class, HashMap.class}, new Class<?>[]{String.class,boolean.class,int.class});

        return json.createJSON(false);
    }
}
