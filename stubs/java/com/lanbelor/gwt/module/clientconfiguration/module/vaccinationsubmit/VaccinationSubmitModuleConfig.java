/* Stand-in for the portal framework (the host program, not available here): the configuration of the vaccination modules. */
package com.lanbelor.gwt.module.clientconfiguration.module.vaccinationsubmit;

import com.lanbelor.gwt.module.clientconfiguration.base.SpiritGwtApplicationModuleConfig;
import com.lanbelor.valueset.model.impl.DocumentCode;

public class VaccinationSubmitModuleConfig extends SpiritGwtApplicationModuleConfig
{
    private static final long serialVersionUID = 1L;

    /** The treatment (contact) type that must be active for the patient; blank: no check. */
    private String treatmentType;
    /** How long a treatment of that type counts as active. */
    private long treatmentValidityInMillis;
    /** The CDA type requested from the CDA service. */
    private String vaccinationTemplate;
    private DocumentCode contentTypeCode;
    private DocumentCode classCode;
    private DocumentCode formatCode;
    private DocumentCode healthcareFacilityTypeCode;
    private DocumentCode practiceSettingCode;
    private boolean vaccinationPastIllnessActive;
    private boolean vaccinationExpositionRiskActive;
    private boolean vaccinationAdviceActive;
    private boolean authorEditable;
    private boolean dataEntererEditable;
    private boolean legalAuthenticatorEditable;
    private boolean personGroupActive;
    /** The default code of value set 1.2.40.0.34.6.0.10.62. */
    private String setting;
    private VaccinationRoleMappings vaccinationRoleMappings;

    public VaccinationSubmitModuleConfig()
    {
    }

    public String getTreatmentType()
    {
        return treatmentType;
    }

    public void setTreatmentType(String treatmentType)
    {
        this.treatmentType = treatmentType;
    }

    public long getTreatmentValidityInMillis()
    {
        return treatmentValidityInMillis;
    }

    public void setTreatmentValidityInMillis(long treatmentValidityInMillis)
    {
        this.treatmentValidityInMillis = treatmentValidityInMillis;
    }

    public String getVaccinationTemplate()
    {
        return vaccinationTemplate;
    }

    public void setVaccinationTemplate(String vaccinationTemplate)
    {
        this.vaccinationTemplate = vaccinationTemplate;
    }

    public DocumentCode getContentTypeCode()
    {
        return contentTypeCode;
    }

    public void setContentTypeCode(DocumentCode contentTypeCode)
    {
        this.contentTypeCode = contentTypeCode;
    }

    public DocumentCode getClassCode()
    {
        return classCode;
    }

    public void setClassCode(DocumentCode classCode)
    {
        this.classCode = classCode;
    }

    public DocumentCode getFormatCode()
    {
        return formatCode;
    }

    public void setFormatCode(DocumentCode formatCode)
    {
        this.formatCode = formatCode;
    }

    public DocumentCode getHealthcareFacilityTypeCode()
    {
        return healthcareFacilityTypeCode;
    }

    public void setHealthcareFacilityTypeCode(DocumentCode healthcareFacilityTypeCode)
    {
        this.healthcareFacilityTypeCode = healthcareFacilityTypeCode;
    }

    public DocumentCode getPracticeSettingCode()
    {
        return practiceSettingCode;
    }

    public void setPracticeSettingCode(DocumentCode practiceSettingCode)
    {
        this.practiceSettingCode = practiceSettingCode;
    }

    public boolean isVaccinationPastIllnessActive()
    {
        return vaccinationPastIllnessActive;
    }

    public void setVaccinationPastIllnessActive(boolean vaccinationPastIllnessActive)
    {
        this.vaccinationPastIllnessActive = vaccinationPastIllnessActive;
    }

    public boolean isVaccinationExpositionRiskActive()
    {
        return vaccinationExpositionRiskActive;
    }

    public void setVaccinationExpositionRiskActive(boolean vaccinationExpositionRiskActive)
    {
        this.vaccinationExpositionRiskActive = vaccinationExpositionRiskActive;
    }

    public boolean isVaccinationAdviceActive()
    {
        return vaccinationAdviceActive;
    }

    public void setVaccinationAdviceActive(boolean vaccinationAdviceActive)
    {
        this.vaccinationAdviceActive = vaccinationAdviceActive;
    }

    public boolean isAuthorEditable()
    {
        return authorEditable;
    }

    public void setAuthorEditable(boolean authorEditable)
    {
        this.authorEditable = authorEditable;
    }

    public boolean isDataEntererEditable()
    {
        return dataEntererEditable;
    }

    public void setDataEntererEditable(boolean dataEntererEditable)
    {
        this.dataEntererEditable = dataEntererEditable;
    }

    public boolean isLegalAuthenticatorEditable()
    {
        return legalAuthenticatorEditable;
    }

    public void setLegalAuthenticatorEditable(boolean legalAuthenticatorEditable)
    {
        this.legalAuthenticatorEditable = legalAuthenticatorEditable;
    }

    public boolean isPersonGroupActive()
    {
        return personGroupActive;
    }

    public void setPersonGroupActive(boolean personGroupActive)
    {
        this.personGroupActive = personGroupActive;
    }

    public String getSetting()
    {
        return setting;
    }

    public void setSetting(String setting)
    {
        this.setting = setting;
    }

    public VaccinationRoleMappings getVaccinationRoleMappings()
    {
        return vaccinationRoleMappings;
    }

    public void setVaccinationRoleMappings(VaccinationRoleMappings vaccinationRoleMappings)
    {
        this.vaccinationRoleMappings = vaccinationRoleMappings;
    }
}
