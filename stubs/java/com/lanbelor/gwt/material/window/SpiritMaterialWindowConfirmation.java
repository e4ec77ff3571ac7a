/* Stand-in for the portal framework (the host program, not available here): the portal's yes/no question window. */
package com.lanbelor.gwt.material.window;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.lanbelor.gwt.events.language.LanguageProperties;
import com.lanbelor.gwt.handler.ActionHandlerSimple;

import gwt.material.design.addins.client.window.MaterialWindow;
import gwt.material.design.client.ui.MaterialButton;
import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.MaterialPanel;

/**
 * Shows the question with "Ja" and "Nein"; "Ja" closes the window and calls the yes handler, "Nein"
 * and the close icon only close it.
 */
public class SpiritMaterialWindowConfirmation extends MaterialWindow
{
    private ActionHandlerSimple handlerOnYes;

    /**
     * @param titleKey language key of the title
     * @param questionKey language key of the question
     */
    public SpiritMaterialWindowConfirmation(String titleKey, String questionKey)
    {
        super(text(titleKey));
        setWidth("500px");
        add(new MaterialLabel(text(questionKey)));

        MaterialButton yes = new MaterialButton("Ja");
        yes.addClickHandler(new ClickHandler()
        {
            @Override
            public void onClick(ClickEvent event)
            {
                close();
                if (handlerOnYes != null)
                {
                    handlerOnYes.onAction();
                }
            }
        });
        MaterialButton no = new MaterialButton("Nein");
        no.setMarginLeft(10);
        no.addClickHandler(new ClickHandler()
        {
            @Override
            public void onClick(ClickEvent event)
            {
                close();
            }
        });
        MaterialPanel buttons = new MaterialPanel();
        buttons.setMarginTop(20);
        buttons.add(yes);
        buttons.add(no);
        add(buttons);

        addCloseHandler(new CloseHandler<Boolean>()
        {
            @Override
            public void onClose(CloseEvent<Boolean> event)
            {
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

    public void setHandlerOnYes(ActionHandlerSimple handlerOnYes)
    {
        this.handlerOnYes = handlerOnYes;
    }

    private static String text(String key)
    {
        LanguageProperties properties = LanguageProperties.getCurrent();
        return properties != null ? properties.getString(key) : key;
    }
}
