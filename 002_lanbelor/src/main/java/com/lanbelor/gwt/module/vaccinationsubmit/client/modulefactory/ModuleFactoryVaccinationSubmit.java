/*
 * Marks the module factory that supplies the vaccination submit module.
 */
package com.lanbelor.gwt.module.vaccinationsubmit.client.modulefactory;

import com.lanbelor.gwt.module.modulefactory.ModuleFactory;

public interface ModuleFactoryVaccinationSubmit extends ModuleFactory
{
}
