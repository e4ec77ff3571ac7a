/* Stand-in for the portal framework (the host program, not available here): the portal's RPC callback that shows failures. */
package com.lanbelor.gwt.material.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.lanbelor.gwt.events.language.LanguageProperties;
import com.lanbelor.gwt.material.window.SpiritMaterialWindowErrorException;

import gwt.material.design.client.constants.IconType;

/**
 * Forwards the result to the wrapped callback. On failure it first shows an error window (unless
 * showErrorMessageMapping handled the failure), then forwards the failure.
 */
public class EhrPortalCallback<T> implements AsyncCallback<T>
{
    private final AsyncCallback<T> callback;

    public EhrPortalCallback(AsyncCallback<T> callback)
    {
        this.callback = callback;
    }

    @Override
    public void onSuccess(T result)
    {
        callback.onSuccess(result);
    }

    @Override
    public void onFailure(Throwable caught)
    {
        if (!showErrorMessageMapping(caught))
        {
            showErrorMessage(caught);
        }
        callback.onFailure(caught);
    }

    /** Returns true when it has shown its own message for the failure. */
    public boolean showErrorMessageMapping(Throwable caught)
    {
        return false;
    }

    public void showErrorMessage(Throwable caught)
    {
        showContextMessage("general.error", IconType.CANCEL, "|h15|Es ist ein Fehler aufgetreten.", IconType.CANCEL, true, caught);
    }

    /**
     * Opens an error window.
     *
     * @param titleKey language key of the title
     * @param titleIcon icon of the title
     * @param message the message, with the mark-up |h15|, |h12| and |br|
     * @param icon icon beside the message
     * @param showDetails true: the failure's own message is shown below the message
     * @param caught the failure, or null
     */
    protected void showContextMessage(String titleKey, IconType titleIcon, String message, IconType icon, boolean showDetails, Throwable caught)
    {
        LanguageProperties properties = LanguageProperties.getCurrent();
        String title = properties != null ? properties.getString(titleKey) : titleKey;
        String text = message;
        if (showDetails && caught != null && caught.getMessage() != null)
        {
            text = text + "|br|" + caught.getMessage();
        }
        new SpiritMaterialWindowErrorException(title, titleIcon, text, icon).open();
    }
}
