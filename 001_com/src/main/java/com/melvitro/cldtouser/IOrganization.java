package com.melvitro.cldtouser;

/**
 * Marks a DTO that describes an organisation (see SpiritOrganisationClientDto).
 */
public interface IOrganization
{
}
