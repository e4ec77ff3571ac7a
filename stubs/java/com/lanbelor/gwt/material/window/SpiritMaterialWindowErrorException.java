/* Stand-in for the portal framework (the host program, not available here): the portal's error window. */
package com.lanbelor.gwt.material.window;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Style.FontWeight;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;

import gwt.material.design.addins.client.window.MaterialWindow;
import gwt.material.design.client.constants.IconSize;
import gwt.material.design.client.constants.IconType;
import gwt.material.design.client.ui.MaterialButton;
import gwt.material.design.client.ui.MaterialIcon;
import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.MaterialPanel;

/**
 * Shows a title with an icon, the message and an OK button; closing it (OK or the window's close
 * icon) fires the CloseEvent. The message may use the mark-up |h15| (large heading line), |h12|
 * (small heading line) and |br| (line break).
 */
public class SpiritMaterialWindowErrorException extends MaterialWindow
{
    public SpiritMaterialWindowErrorException(String title, IconType icon, String message)
    {
        this(title, icon, message, null);
    }

    /**
     * @param messageIcon an icon shown beside the message, or null
     */
    public SpiritMaterialWindowErrorException(String title, IconType icon, String message, IconType messageIcon)
    {
        super(title);
        getLabelTitle().setIconType(icon);
        setWidth("500px");

        if (messageIcon != null)
        {
            MaterialIcon iconWidget = new MaterialIcon(messageIcon);
            iconWidget.setIconSize(IconSize.MEDIUM);
            add(iconWidget);
        }
        add(renderMessage(message));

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
                removeDeferred();
            }
        });
    }

    /** Removes the closed window from the page once its close handlers have run. */
    private void removeDeferred()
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

    /** One label a line (split on |br|); a line starting with |h15| or |h12| is a heading. */
    static MaterialPanel renderMessage(String message)
    {
        MaterialPanel panel = new MaterialPanel();
        if (message == null)
        {
            return panel;
        }
        for (String line : message.split("\\|br\\|"))
        {
            MaterialLabel label = new MaterialLabel();
            if (line.startsWith("|h15|"))
            {
                label.setText(line.substring(5));
                label.setFontSize(15, Unit.PT);
                label.setFontWeight(FontWeight.BOLD);
            }
            else if (line.startsWith("|h12|"))
            {
                label.setText(line.substring(5));
                label.setFontSize(12, Unit.PT);
            }
            else
            {
                label.setText(line);
            }
            panel.add(label);
        }
        return panel;
    }
}
