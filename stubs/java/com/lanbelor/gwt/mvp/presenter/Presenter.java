/* Stand-in for the portal framework (the host program, not available here): the presenter of a module. */
package com.lanbelor.gwt.mvp.presenter;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.lanbelor.gwt.events.language.LanguageEvent;
import com.lanbelor.gwt.module.Module;
import com.lanbelor.gwt.mvp.view.View;

/**
 * Life cycle, as the portal drives it: initialize once after creation; then, each time the module
 * is opened, allowActivation, show getView(), onFirstActivate (first time only) and onActivate;
 * onPassivate when the user leaves it.
 */
public interface Presenter<P extends Presenter<P, V>, V extends View<P>>
{
    Module<P> getModule();

    V getView();

    /**
     * Runs the initialization: the presenter's part, the view's part (it builds the UI), then
     * afterInitialized. Later calls answer true at once.
     */
    void initialize(AsyncCallback<Boolean> callback);

    void bind();

    void onFirstActivate();

    void onActivate();

    /** Answers whether the module may be shown now. */
    void allowActivation(AsyncCallback<Boolean> callback);

    void onPassivate();

    void afterInitialized(AsyncCallback<Boolean> callback);

    void onLanguageChange(LanguageEvent languageEvent);
}
