/* Stand-in for the portal framework (the host program, not available here): a factory the portal asks for its modules. */
package com.lanbelor.gwt.module.modulefactory;

import java.util.Collection;

import com.lanbelor.gwt.module.Module;
import com.lanbelor.gwt.mvp.presenter.Presenter;

public interface ModuleFactory
{
    Collection<Module<? extends Presenter<?, ?>>> getModules();
}
