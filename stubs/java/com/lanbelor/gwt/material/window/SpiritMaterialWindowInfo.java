/* Stand-in for the portal framework (the host program, not available here): the portal's information window. */
package com.lanbelor.gwt.material.window;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.user.client.ui.HTML;
import com.lanbelor.gwt.handler.ActionHandlerSimple;

import gwt.material.design.addins.client.window.MaterialWindow;
import gwt.material.design.client.ui.MaterialButton;
import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.MaterialPanel;

/**
 * Shows a message with an OK button; closing it (OK or the close icon) calls the close handler.
 */
public class SpiritMaterialWindowInfo extends MaterialWindow
{
    private ActionHandlerSimple handlerOnClose;

    /**
     * @param title the title (plain text)
     * @param message the message (plain text)
     * @param html true: the message is HTML
     */
    public SpiritMaterialWindowInfo(String title, String message, boolean html)
    {
        super(title);
        setWidth("500px");
        if (html)
        {
            add(new HTML(message));
        }
        else
        {
            add(new MaterialLabel(message));
        }

        MaterialButton ok = new MaterialButton("OK");
        ok.addClickHandler(new ClickHandler()
        {
            @Override
            public void onClick(ClickEvent event)
            {
                close();
            }
        });
        MaterialPanel buttons = new MaterialPanel();
        buttons.setMarginTop(20);
        buttons.add(ok);
        add(buttons);

        addCloseHandler(new CloseHandler<Boolean>()
        {
            @Override
            public void onClose(CloseEvent<Boolean> event)
            {
                if (handlerOnClose != null)
                {
                    handlerOnClose.onAction();
                }
                Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand()
                {
                    @Override
                    public void execute()
                    {
                        removeFromParent();
                    }
                });
            }
        });
    }

    public void setHandlerOnClose(ActionHandlerSimple handlerOnClose)
    {
        this.handlerOnClose = handlerOnClose;
    }
}
