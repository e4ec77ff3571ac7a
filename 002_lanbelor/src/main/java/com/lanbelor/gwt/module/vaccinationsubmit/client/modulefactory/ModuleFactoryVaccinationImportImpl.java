/*
 * Supplies the framework with a new collection that holds one new VaccinationImportModule. Each
 * call builds a fresh list and a fresh module, though modules still share the client factory's
 * static presenter.
 */
package com.lanbelor.gwt.module.vaccinationsubmit.client.modulefactory;

import com.lanbelor.gwt.module.Module;
import com.lanbelor.gwt.module.vaccinationsubmit.client.VaccinationImportModule;
import com.lanbelor.gwt.mvp.presenter.Presenter;

import java.util.ArrayList;
import java.util.Collection;

public class ModuleFactoryVaccinationImportImpl implements ModuleFactoryVaccinationImport
{
    @Override
	@SuppressWarnings("unchecked")
    public Collection<Module<? extends Presenter<?, ?>>> getModules()
    {
        // The initial capacity is 1 because exactly one module is added.
        ArrayList<Module<? extends Presenter<?, ?>>> modules = new ArrayList<Module<? extends Presenter<?, ?>>>(1);

        modules.add(new VaccinationImportModule());

        return modules;
    }
}
