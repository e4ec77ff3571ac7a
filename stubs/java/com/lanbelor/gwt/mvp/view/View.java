/* Stand-in for the portal framework (the host program, not available here): the view of a module. */
package com.lanbelor.gwt.mvp.view;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.IsWidget;
import com.lanbelor.gwt.events.language.LanguageEvent;

public interface View<P> extends IsWidget
{
    /** Builds the UI; called once by the presenter's initialize. */
    void initialize(AsyncCallback<Boolean> callback);

    void setPresenter(P presenter);

    void onLanguageChange(LanguageEvent languageEvent);
}
