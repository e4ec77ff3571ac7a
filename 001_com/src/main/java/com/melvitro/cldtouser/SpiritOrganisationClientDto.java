/*
 * Holds one organisation record as a positional Object array, values, with a parallel byte array,
 * modified, both inherited from ClientDtoBase and indexed by the int constants 0 to 30. Each
 * indexed setter writes 1 into modified at its index before storing the value. setDtoValue routes
 * a numeric tag and an untyped value to the matching typed setter, so callers can fill the record
 * generically. Constructors either allocate fresh 31-slot arrays or adopt arrays passed in or
 * taken from another ClientDtoBase. Extra identifiers without a slot go through the inherited
 * additional-data store under string keys, and two methods render a caret-separated XON string.
 */
package com.melvitro.cldtouser;

import com.melvitro.cldto.base.ClientDtoBase;
import com.melvitro.cldto.base.shared.DtoUtil;

import java.io.Serializable;
import java.util.ArrayList;

public class SpiritOrganisationClientDto extends ClientDtoBase implements Serializable, IOrganization
{
	private static final long serialVersionUID = 1L;
	/**
	 * These constants are slot positions shared by values and modified, running from 0 to 30
	 * without gaps. A new field needs a constant of 31, a bigger array in the no-argument
	 * constructor, its accessors and a case in setDtoValue.
	 */
	public final static int OrganisationDN				= 0;
	public final static int OrganisationName			= 1;
	public final static int Oid	 						= 2;
	public final static int BusinessCategory			= 3;
	public final static int DestinationIndicator		= 4;
	public final static int FacsimileTelephoneNumber	= 5;
	public final static int InternationaliSDNNumber		= 6;
	public final static int Locality					= 7;
	public final static int PhysicalDeliveryOfficeName	= 8;
	public final static int PostalAddress				= 9;
	public final static int PostalCode					= 10;
	public final static int PostOfficeBox				= 11;
	public final static int PreferredDeliveryMethod		= 12;
	public final static int RegisteredAddress			= 13;
	public final static int SearchGuide					= 14;
	public final static int SeeAlso						= 15;
	public final static int State						= 16;
	public final static int Street						= 17;
	public final static int TelephoneNumber				= 18;
	public final static int TeletexTerminalIdentifier	= 19;
	public final static int TelexNumber					= 20;
	public final static int UserPassword				= 21;
	public final static int X121Address					= 22;
	public final static int EntryCSN					= 23;
	public final static int ModifiersName				= 24;
	public final static int ModifyTimestamp				= 25;
	public final static int IdIssuer					= 26;
	public final static int Email						= 27;
	public final static int Url							= 28;
	public final static int Displayable					= 29;
	public final static int OidExt 			= 30;
	public SpiritOrganisationClientDto()
	{
		super();
		// 31 slots cover indices 0 through 30. modified takes its size from values.length, so the
		// two arrays line up index for index.
		values = new Object [31];
		modified= new byte[values.length];
		// Every constructor sets dtoGroupIndex to 7. Only the ClientDtoBase constructor takes
		// dtoDictIndex from its source; the other two fix it at 1.
		dtoDictIndex = 1;
		dtoGroupIndex = 7;
	}
	/**
	 * The arrays are kept by reference as passed; values and modified must each hold at least 31
	 * entries, or the accessors throw ArrayIndexOutOfBoundsException.
	 */
	public SpiritOrganisationClientDto(Object [] values, byte [] modified, Object[] childsParents)
	{
		super();
		this.values = values;
		this.modified = modified;
		// childEndIndex is not assigned here, unlike in the ClientDtoBase constructor, so it keeps
		// whatever value super() leaves.
		this.childsParents = childsParents;
		dtoDictIndex = 1;
		dtoGroupIndex = 7;
	}
	/**
	 * Stores the references that dto's getters return without copying them here, and keeps the
	 * source's dictionary index. The group index is forced to 7 whatever the source held.
	 */
	public SpiritOrganisationClientDto (ClientDtoBase dto)
	{
		super();
		this.values = dto.getValues();
		this.modified = dto.getModified();
		this.childsParents = dto.getChildsParents();
		this.childEndIndex = dto.getChildEndIndex();
		this.dtoDictIndex = dto.getDtoDictIndex();
		dtoGroupIndex = 7;
	}
	/**
	 * Casts the slot to the field's declared type. An unset slot yields null, and a slot holding
	 * another type throws ClassCastException.
	 */
	public String  getOrganisationDN()
	{
		return (String)values[OrganisationDN];
	}
	/**
	 * The flag is set even when the new value is null or equal to the old one, so every setter
	 * call counts as a change.
	 */
	public void setOrganisationDN(String  organizationDN)
	{
		modified[OrganisationDN] = 1;
		values[OrganisationDN] = organizationDN;
	}
	public String  getOrganisationName()
	{
		return (String)values[OrganisationName];
	}
	public void setOrganisationName(String  organizationName)
	{
		modified[OrganisationName] = 1;
		values[OrganisationName] = organizationName;
	}
	public String  getOid()
	{
		return (String)values[Oid];
	}
	public void setOid(String  oid)
	{
		modified[Oid] = 1;
		values[Oid] = oid;
	}
	/**
	 * Multi-valued attributes are stored as String[]. The array is kept by reference, so later
	 * changes made by the caller show through the getter.
	 */
	public String []  getBusinessCategory()
	{
		return (String [])values[BusinessCategory];
	}
	public void setBusinessCategory(String []  businessCategory)
	{
		modified[BusinessCategory] = 1;
		values[BusinessCategory] = businessCategory;
	}
	public String []  getDestinationIndicator()
	{
		return (String [])values[DestinationIndicator];
	}
	public void setDestinationIndicator(String []  destinationIndicator)
	{
		modified[DestinationIndicator] = 1;
		values[DestinationIndicator] = destinationIndicator;
	}
	public String []  getFacsimileTelephoneNumber()
	{
		return (String [])values[FacsimileTelephoneNumber];
	}
	public void setFacsimileTelephoneNumber(String []  facsimileTelephoneNumber)
	{
		modified[FacsimileTelephoneNumber] = 1;
		values[FacsimileTelephoneNumber] = facsimileTelephoneNumber;
	}
	public String []  getInternationaliSDNNumber()
	{
		return (String [])values[InternationaliSDNNumber];
	}
	public void setInternationaliSDNNumber(String []  internationaliSDNNumber)
	{
		modified[InternationaliSDNNumber] = 1;
		values[InternationaliSDNNumber] = internationaliSDNNumber;
	}
	public String []  getLocality()
	{
		return (String [])values[Locality];
	}
	public void setLocality(String []  locality)
	{
		modified[Locality] = 1;
		values[Locality] = locality;
	}
	public String []  getPhysicalDeliveryOfficeName()
	{
		return (String [])values[PhysicalDeliveryOfficeName];
	}
	public void setPhysicalDeliveryOfficeName(String []  physicalDeliveryOfficeName)
	{
		modified[PhysicalDeliveryOfficeName] = 1;
		values[PhysicalDeliveryOfficeName] = physicalDeliveryOfficeName;
	}
	public String []  getPostalAddress()
	{
		return (String [])values[PostalAddress];
	}
	public void setPostalAddress(String []  postalAddress)
	{
		modified[PostalAddress] = 1;
		values[PostalAddress] = postalAddress;
	}
	public String []  getPostalCode()
	{
		return (String [])values[PostalCode];
	}
	public void setPostalCode(String []  postalCode)
	{
		modified[PostalCode] = 1;
		values[PostalCode] = postalCode;
	}
	public String []  getPostOfficeBox()
	{
		return (String [])values[PostOfficeBox];
	}
	public void setPostOfficeBox(String []  postOfficeBox)
	{
		modified[PostOfficeBox] = 1;
		values[PostOfficeBox] = postOfficeBox;
	}
	public String  getPreferredDeliveryMethod()
	{
		return (String)values[PreferredDeliveryMethod];
	}
	public void setPreferredDeliveryMethod(String  preferredDeliveryMethod)
	{
		modified[PreferredDeliveryMethod] = 1;
		values[PreferredDeliveryMethod] = preferredDeliveryMethod;
	}
	public String []  getRegisteredAddress()
	{
		return (String [])values[RegisteredAddress];
	}
	public void setRegisteredAddress(String []  registeredAddress)
	{
		modified[RegisteredAddress] = 1;
		values[RegisteredAddress] = registeredAddress;
	}
	public String []  getSearchGuide()
	{
		return (String [])values[SearchGuide];
	}
	public void setSearchGuide(String []  searchGuide)
	{
		modified[SearchGuide] = 1;
		values[SearchGuide] = searchGuide;
	}
	public String []  getSeeAlso()
	{
		return (String [])values[SeeAlso];
	}
	public void setSeeAlso(String []  seeAlso)
	{
		modified[SeeAlso] = 1;
		values[SeeAlso] = seeAlso;
	}
	public String []  getState()
	{
		return (String [])values[State];
	}
	public void setState(String []  state)
	{
		modified[State] = 1;
		values[State] = state;
	}
	public String []  getStreet()
	{
		return (String [])values[Street];
	}
	public void setStreet(String []  street)
	{
		modified[Street] = 1;
		values[Street] = street;
	}
	public String []  getTelephoneNumber()
	{
		return (String [])values[TelephoneNumber];
	}
	public void setTelephoneNumber(String []  telephoneNumber)
	{
		modified[TelephoneNumber] = 1;
		values[TelephoneNumber] = telephoneNumber;
	}
	public String []  getTeletexTerminalIdentifier()
	{
		return (String [])values[TeletexTerminalIdentifier];
	}
	public void setTeletexTerminalIdentifier(String []  teletexTerminalIdentifier)
	{
		modified[TeletexTerminalIdentifier] = 1;
		values[TeletexTerminalIdentifier] = teletexTerminalIdentifier;
	}
	public String []  getTelexNumber()
	{
		return (String [])values[TelexNumber];
	}
	public void setTelexNumber(String []  telexNumber)
	{
		modified[TelexNumber] = 1;
		values[TelexNumber] = telexNumber;
	}
	/**
	 * The cast to ArrayList<byte[]> is unchecked. A list holding other element types passes here
	 * and fails only when an element is used as byte[].
	 */
	public ArrayList<byte[]>  getUserPassword()
	{
		return (ArrayList<byte[]>)values[UserPassword];
	}
	public void setUserPassword(ArrayList<byte[]> userPassword)
	{
		modified[UserPassword] = 1;
		values[UserPassword] = userPassword;
	}
	public String []  getX121Address()
	{
		return (String [])values[X121Address];
	}
	public void setX121Address(String []  x121Address)
	{
		modified[X121Address] = 1;
		values[X121Address] = x121Address;
	}
	public String  getEntryCSN()
	{
		return (String)values[EntryCSN];
	}
	public void setEntryCSN(String  entryCSN)
	{
		modified[EntryCSN] = 1;
		values[EntryCSN] = entryCSN;
	}
	public String  getModifiersName()
	{
		return (String)values[ModifiersName];
	}
	public void setModifiersName(String  modifiersName)
	{
		modified[ModifiersName] = 1;
		values[ModifiersName] = modifiersName;
	}
	public String  getModifyTimestamp()
	{
		return (String)values[ModifyTimestamp];
	}
	public void setModifyTimestamp(String  modifyTimestamp)
	{
		modified[ModifyTimestamp] = 1;
		values[ModifyTimestamp] = modifyTimestamp;
	}
	public String  getIdIssuer()
	{
		return (String)values[IdIssuer];
	}
	public void setIdIssuer(String  idIssuer)
	{
		modified[IdIssuer] = 1;
		values[IdIssuer] = idIssuer;
	}
	public String  getEmail()
	{
		return (String)values[Email];
	}
	public void setEmail(String  email)
	{
		modified[Email] = 1;
		values[Email] = email;
	}
	public String  getUrl()
	{
		return (String)values[Url];
	}
	public void setUrl(String  url)
	{
		modified[Url] = 1;
		values[Url] = url;
	}
	/**
	 * The Displayable slot keeps whatever the setters stored. Each of the three readers converts
	 * it through DtoUtil into a primitive boolean, an int or a Boolean.
	 */
	public boolean isDisplayableBooleanValue()
	{
		return DtoUtil.toBoolean01(values[Displayable]);
	}
	public int isDisplayableIntValue()
	{
		return DtoUtil.getIntBoolean01(values[Displayable]);
	}
	public Boolean isDisplayable()
	{
		return DtoUtil.getBigBoolean01(values[Displayable]);
	}
	/**
	 * The boolean and int overloads convert through DtoUtil.getBigBoolean. setDisplayable01 and
	 * setDisplayableTrueFalse convert an arbitrary Object through their own DtoUtil helpers, while
	 * the Boolean overload stores its argument unchanged, including null.
	 */
	public void setDisplayable(boolean  displayable)
	{
		modified[Displayable] = 1;
		values[Displayable] = DtoUtil.getBigBoolean(displayable);
	}
	public void setDisplayable(int  displayable)
	{
		modified[Displayable] = 1;
		values[Displayable] = DtoUtil.getBigBoolean(displayable);
	}
	public void setDisplayable01(Object  displayable)
	{
		modified[Displayable] = 1;
		values[Displayable] = DtoUtil.getBigBoolean01(displayable);
	}
	public void setDisplayableTrueFalse(Object  displayable)
	{
		modified[Displayable] = 1;
		values[Displayable] = DtoUtil.getBigBooleanTrueFalse(displayable);
	}
	public void setDisplayable(Boolean  displayable)
	{
		modified[Displayable] = 1;
		values[Displayable] = displayable;
	}
	public String  getOidExt()
	{
		return (String)values[OidExt];
	}
	public void setOidExt(String  oidExt)
	{
		modified[OidExt] = 1;
		values[OidExt] = oidExt;
	}

	/**
	 * Returns the live array, so writes to it change this DTO without setting any modified flag.
	 */
	public Object [] getValues() { return values; }

    /**
     * Flags every field as modified through setAllModifiedFields(true), then swaps in the new
     * array. modified is not replaced, so the new array must still have 31 slots to line up with
     * it.
     */
    public void setValues(Object[] values) {
        setAllModifiedFields(true);
        this.values = values;
    }
    /**
     * Each case casts objectValue to the slot's type, so a wrongly typed value throws
     * ClassCastException. null passes every cast, clears the slot and still marks it modified.
     */
    public void setDtoValue(int tag, Object objectValue) throws Exception {
		switch(tag) {
			case OrganisationDN:
                setOrganisationDN((String) objectValue);
				break;
			case OrganisationName:
                setOrganisationName((String) objectValue);
				break;
			case Oid:
                setOid((String) objectValue);
				break;
			case BusinessCategory:
                setBusinessCategory((String []) objectValue);
				break;
			case DestinationIndicator:
                setDestinationIndicator((String []) objectValue);
				break;
			case FacsimileTelephoneNumber:
                setFacsimileTelephoneNumber((String []) objectValue);
				break;
			case InternationaliSDNNumber:
                setInternationaliSDNNumber((String []) objectValue);
				break;
			case Locality:
                setLocality((String []) objectValue);
				break;
			case PhysicalDeliveryOfficeName:
                setPhysicalDeliveryOfficeName((String []) objectValue);
				break;
			case PostalAddress:
                setPostalAddress((String []) objectValue);
				break;
			case PostalCode:
                setPostalCode((String []) objectValue);
				break;
			case PostOfficeBox:
                setPostOfficeBox((String []) objectValue);
				break;
			case PreferredDeliveryMethod:
                setPreferredDeliveryMethod((String) objectValue);
				break;
			case RegisteredAddress:
                setRegisteredAddress((String []) objectValue);
				break;
			case SearchGuide:
                setSearchGuide((String []) objectValue);
				break;
			case SeeAlso:
                setSeeAlso((String []) objectValue);
				break;
			case State:
                setState((String []) objectValue);
				break;
			case Street:
                setStreet((String []) objectValue);
				break;
			case TelephoneNumber:
                setTelephoneNumber((String []) objectValue);
				break;
			case TeletexTerminalIdentifier:
                setTeletexTerminalIdentifier((String []) objectValue);
				break;
			case TelexNumber:
                setTelexNumber((String []) objectValue);
				break;
			case UserPassword:
                setUserPassword((ArrayList<byte[]>) objectValue);
				break;
			case X121Address:
                setX121Address((String []) objectValue);
				break;
			case EntryCSN:
                setEntryCSN((String) objectValue);
				break;
			case ModifiersName:
                setModifiersName((String) objectValue);
				break;
			case ModifyTimestamp:
                setModifyTimestamp((String) objectValue);
				break;
			case IdIssuer:
                setIdIssuer((String) objectValue);
				break;
			case Email:
                setEmail((String) objectValue);
				break;
			case Url:
                setUrl((String) objectValue);
				break;
			// A Boolean is stored as it is. Any other value, for example the Integer 1 or a
			// String, is converted through setDisplayable01.
			case Displayable:
				if (objectValue instanceof Boolean)
					setDisplayable((Boolean) objectValue);
				else
	                setDisplayable01(objectValue);
				break;
			case OidExt:
                setOidExt((String) objectValue);
				break;
			// Any tag outside 0 to 30, for example 31, ends here with a checked Exception that
			// names the tag.
			default:throw new Exception("Unknown SpiritOrganisationClientDto Tag:" + tag);
		}
	}
	/**
	 * Creates the XON representation: the organisation name, nine '^' separators and
	 * the part of the OID after '='. Returns null if nothing but the separators is present.
	 * @return the XON string or null
	 */
	public  String getXONFormat()
	{
		// StringBuffer gathers the pieces. The name is optional, while the nine separators are
		// always appended.
		StringBuffer retVal = new StringBuffer();
		if (getOrganisationName() != null)
		{
			retVal.append(getOrganisationName());
		}
		retVal.append("^^^^^^^^^");
		if (getOid() != null && getOid().length() != 0)
		{
			// Takes the text after the first '=': "x=42" gives indexOf 1, then substring(2) gives
			// "42". Without '=', indexOf returns -1, so substring(0) appends the whole OID.
			retVal.append(getOid().substring(getOid().indexOf("=")+1,getOid().length()));
		}
		// A length of exactly 9 means only the separators were written. That happens with a null
		// or empty name and a null or empty OID, and also with an empty name and an OID such as
		// "x=" that ends at its '='.
		if (retVal.length() == 9)
		{
			retVal = null;
		}
		return retVal == null ? null : retVal.toString();
	}
	/**
	 * Like getXONFormat, but uses the GDA id as identifier when it is set and falls
	 * back to the part of the OID after '=' otherwise.
	 * @return the XON string or null
	 */
	public  String getGDAXONFormat()
	{
		// The layout matches getXONFormat: an optional name, then nine carets, then one
		// identifier.
		StringBuffer retVal = new StringBuffer();
		if (getOrganisationName() != null)
		{
			retVal.append(getOrganisationName());
		}
		retVal.append("^^^^^^^^^");
		// A non-empty GDA id wins over the OID. An empty or null id falls through to the OID
		// branch, which strips everything up to the first '=' just as getXONFormat does.
		if (getGdaID() != null && getGdaID().length() != 0)
		{
			retVal.append(getGdaID());
		}
		else if (getOid() != null && getOid().length() != 0)
		{
			retVal.append(getOid().substring(getOid().indexOf("=")+1,getOid().length()));
		}
		// With only separators present, the result is null, just as in getXONFormat.
		if (retVal.length() == 9)
		{
			retVal = null;
		}
		return retVal == null ? null : retVal.toString();
	}
    /**
     * These accessors go through the inherited additional-data store under literal, case-sensitive
     * keys. They do not touch values or modified, so setDtoValue cannot reach them and they are
     * not flagged as modified.
     */
    public void setSourcePatientIDDomain(String sourcePatientIDDomain) {
        addAdditionalData("sourcePatientIDDomain", sourcePatientIDDomain);
    }

    public String getSourcePatientIDDomain() {
        // The result is cast to String, so a value stored under the same key through another path
        // with another type throws ClassCastException here.
        return (String) getAdditionalData("sourcePatientIDDomain");
    }

    public void setUserAssigningAuthority(String userAssigningAuthority) {
        addAdditionalData("userAssigningAuthority", userAssigningAuthority);
    }

    public String getUserAssigningAuthority() {
        return (String) getAdditionalData("userAssigningAuthority");
    }
    public void setEncounterAssigningAuthority(String encounterAssigningAuthority){
        addAdditionalData("encounterAssigningAuthority", encounterAssigningAuthority);
    }
    public String getEncounterAssigningAuthority(){
        return (String)getAdditionalData("encounterAssigningAuthority");
    }

    public void setVisitAssigningAuthority(String visitAssigningAuthority){
        addAdditionalData("visitAssigningAuthority",visitAssigningAuthority);
    }
    public String getVisitAssigningAuthority(){
        return (String)getAdditionalData("visitAssigningAuthority");
    }

    /**
     * getGDAXONFormat reads this value and prefers it over the OID when it is non-empty.
     */
    public void setGdaID(String gdaID) {
        addAdditionalData("gdaID", gdaID);
    }

    public String getGdaID() {
        return (String) getAdditionalData("gdaID");
    }

    public void setHomeCommunityID(String homeCommunityID) {
        addAdditionalData("homeCommunityID", homeCommunityID);
    }

    public String getHomeCommunityID() {
        return (String) getAdditionalData("homeCommunityID");
    }
    /**
     * Stored under "elgaCommunityID", separate from "homeCommunityID".
     */
    public void setElgaCommunityID(String elgaCommunityID) {
        addAdditionalData("elgaCommunityID", elgaCommunityID);
    }

    public String getElgaCommunityID() {
        return (String) getAdditionalData("elgaCommunityID");
    }
    /**
     * The key is "LGPIDDomain", with capitals, so any direct lookup of the additional data must
     * match that spelling exactly.
     */
    public void setLGPIDDomain(String lgPIDDomain) {
        addAdditionalData("LGPIDDomain", lgPIDDomain);
    }

    public String getLGPIDDomain() {
        return (String) getAdditionalData("LGPIDDomain");
    }
    /**
     * The key is "shortcut" rather than a name built from the method name, so both accessors must
     * keep using that same literal.
     */
    public void setOrganizationNameShortcut(String shortcut) {
        addAdditionalData("shortcut", shortcut);
    }

    public String getOrganizationNameShortcut() {
        return (String) getAdditionalData("shortcut");
    }

    /**
     * Follows the same pattern under the key "cgmID". Setting it twice keeps whatever
     * addAdditionalData does with a repeated key.
     */
    public void setCGMID(String cgmID)
    {
        addAdditionalData("cgmID", cgmID);
    }
    public String getCGMID()
    {
        return (String)getAdditionalData("cgmID");
    }
    /**
     * Stored under "moveAET"; the getter casts the stored value back to String.
     */
    public void setMoveAET(String moveAET)
    {
        addAdditionalData("moveAET", moveAET);
    }
    public String getMoveAET()
    {
        return (String)getAdditionalData("moveAET");
    }
}
