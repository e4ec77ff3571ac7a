/*
 * Checks the organisation DTO by round trips: values set by numeric tag are read back through
 * typed getters, and the tag's slot in the modified array is counted. It also checks the two XON
 * strings built from name, oid and gdaID, and that each additional-data setter pairs with its own
 * getter. Each test builds its own DTO, so the tests share no state and can run in any order.
 */
package com.melvitro.cldtouser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/**
 * Rules of the organisation DTO: setting values by tag, the XON formats and the additional data.
 */
public class SpiritOrganisationClientDtoTest
{
    @Test
    public void setDtoValueByTag() throws Exception
    {
        SpiritOrganisationClientDto dto = new SpiritOrganisationClientDto();

        // A write by tag also marks that tag in the modified array; after one write to
        // OrganisationName its slot reads 1.
        dto.setDtoValue(SpiritOrganisationClientDto.OrganisationName, "Clinic");
        assertEquals("Clinic", dto.getOrganisationName());
        assertEquals(1, dto.getModified()[SpiritOrganisationClientDto.OrganisationName]);

        String[] street = { "Main Street 1" };
        dto.setDtoValue(SpiritOrganisationClientDto.Street, street);
        assertArrayEquals(street, dto.getStreet());

        dto.setDtoValue(SpiritOrganisationClientDto.Displayable, Boolean.TRUE);
        assertEquals(Boolean.TRUE, dto.isDisplayable());
        // Displayable takes a Boolean or an int: 0 maps to FALSE and 1 to TRUE, and
        // isDisplayableIntValue gives the int back.
        dto.setDtoValue(SpiritOrganisationClientDto.Displayable, 0);
        assertEquals(Boolean.FALSE, dto.isDisplayable());
        assertEquals(0, dto.isDisplayableIntValue());
        dto.setDtoValue(SpiritOrganisationClientDto.Displayable, 1);
        assertEquals(Boolean.TRUE, dto.isDisplayable());
        assertEquals(1, dto.isDisplayableIntValue());

        // Tag 31 must be refused with an exception; the test accepts any Exception type.
        assertThrows(Exception.class, () -> dto.setDtoValue(31, "x"));
    }

    @Test
    public void xonFormat()
    {
        SpiritOrganisationClientDto dto = new SpiritOrganisationClientDto();
        assertNull(dto.getXONFormat());
        assertNull(dto.getGDAXONFormat());
        // The XON string is the name, nine carets, then the oid with its "o=" prefix removed; with
        // no name it starts with the carets, so "o=1.2.40.0.34.99" gives
        // "^^^^^^^^^1.2.40.0.34.99".
        dto.setOid("o=1.2.40.0.34.99");
        assertEquals("^^^^^^^^^1.2.40.0.34.99", dto.getXONFormat());
        assertEquals("^^^^^^^^^1.2.40.0.34.99", dto.getGDAXONFormat());
        dto.setOid(null);
        // An empty name with a null oid leaves nothing to format, so the result is null rather
        // than a row of carets.
        dto.setOrganisationName("");
        assertNull(dto.getXONFormat());

        dto.setOrganisationName("Clinic");
        dto.setOid("o=1.2.40.0.34.99");
        assertEquals("Clinic^^^^^^^^^1.2.40.0.34.99", dto.getXONFormat());

        // An oid without the prefix is used as given and yields the same string as the prefixed
        // form.
        dto.setOid("1.2.40.0.34.99");
        assertEquals("Clinic^^^^^^^^^1.2.40.0.34.99", dto.getXONFormat());
    }

    @Test
    public void gdaXonFormatPrefersGdaId()
    {
        SpiritOrganisationClientDto dto = new SpiritOrganisationClientDto();
        dto.setOrganisationName("Clinic");
        dto.setOid("o=1.2.40.0.34.99");
        assertEquals("Clinic^^^^^^^^^1.2.40.0.34.99", dto.getGDAXONFormat());

        // A set gdaID replaces the oid only in the GDA form; getXONFormat still uses the oid.
        dto.setGdaID("1.2.40.0.34.3.1.777");
        assertEquals("Clinic^^^^^^^^^1.2.40.0.34.3.1.777", dto.getGDAXONFormat());
        assertEquals("Clinic^^^^^^^^^1.2.40.0.34.99", dto.getXONFormat());

        // An empty gdaID counts as unset, so the GDA form falls back to the oid.
        dto.setGdaID("");
        assertEquals("Clinic^^^^^^^^^1.2.40.0.34.99", dto.getGDAXONFormat());
    }

    @Test
    public void additionalDataGetterReadsWhatSetterStored()
    {
        SpiritOrganisationClientDto dto = new SpiritOrganisationClientDto();
        // Each setter gets a different letter, so a getter that reads another key's value fails
        // its assert.
        dto.setSourcePatientIDDomain("a");
        dto.setUserAssigningAuthority("b");
        dto.setEncounterAssigningAuthority("c");
        dto.setVisitAssigningAuthority("d");
        dto.setGdaID("e");
        dto.setHomeCommunityID("f");
        dto.setElgaCommunityID("g");
        dto.setLGPIDDomain("h");
        dto.setOrganizationNameShortcut("i");
        dto.setCGMID("j");
        dto.setMoveAET("k");

        assertEquals("a", dto.getSourcePatientIDDomain());
        assertEquals("b", dto.getUserAssigningAuthority());
        assertEquals("c", dto.getEncounterAssigningAuthority());
        assertEquals("d", dto.getVisitAssigningAuthority());
        assertEquals("e", dto.getGdaID());
        assertEquals("f", dto.getHomeCommunityID());
        assertEquals("g", dto.getElgaCommunityID());
        assertEquals("h", dto.getLGPIDDomain());
        assertEquals("i", dto.getOrganizationNameShortcut());
        assertEquals("j", dto.getCGMID());
        assertEquals("k", dto.getMoveAET());
    }
}
