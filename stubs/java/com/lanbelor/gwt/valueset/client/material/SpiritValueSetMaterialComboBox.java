/* Stand-in for the portal framework (the host program, not available here): a combo box over one value set. */
package com.lanbelor.gwt.valueset.client.material;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.SelectElement;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.lanbelor.codesystem.model.CSDefinition;
import com.lanbelor.gwt.valueset.client.remoting.ValueSetService;
import com.lanbelor.valueset.model.impl.CodeImpl;
import com.lanbelor.valueset.model.interfaces.Code;

import gwt.material.design.addins.client.combobox.MaterialComboBox;
import gwt.material.design.client.ui.html.Option;

/**
 * changeLanguage loads the value set from the ValueSetService, keeps the codes that match the
 * filter, fills the items (a blank item without code first, then display -> code) and then calls
 * the listener with those codes. A code (or display) asked for before the first load is selected
 * once the load and the listener are done; a reload keeps the selected code. displayOnlyItems and
 * displayAllItems narrow and restore the items added since the last clear().
 */
public class SpiritValueSetMaterialComboBox extends MaterialComboBox<Code>
{
    /** Only ELGACodes exists; the service reads that catalogue. */
    private final CSDefinition codeSystem;
    private final String oid;
    private SpiritValueSetListener listener;
    private HashMap<String, String> filter;
    private boolean loaded;
    /** Asked for before the first load: selected once it is done. */
    private String pendingCode;
    private String pendingDisplay;

    /** Every item added since the last clear(), shown or hidden, in order. */
    private final List<String> allTexts = new ArrayList<String>();
    private final List<Code> allCodes = new ArrayList<Code>();

    public SpiritValueSetMaterialComboBox(CSDefinition codeSystem, String oid)
    {
        this.codeSystem = codeSystem;
        this.oid = oid;
    }

    /** Replaces the listener; it is called after every load. */
    public void setSpiritValueSetListener(SpiritValueSetListener listener)
    {
        this.listener = listener;
    }

    /**
     * Keeps, from the next load on, only the codes whose attribute equals the value, for every
     * entry (attribute name -> value).
     */
    public void setFilter(HashMap<String, String> filter)
    {
        this.filter = filter;
    }

    /** (Re)loads the value set in the language, fills the items, then calls the listener. */
    public void changeLanguage(String lang)
    {
        ValueSetService.Util.getInstance().getCodes(oid, lang, new AsyncCallback<ArrayList<CodeImpl>>()
        {
            @Override
            public void onSuccess(ArrayList<CodeImpl> result)
            {
                String keep = selectedCode();
                List<Code> codes = new ArrayList<Code>();
                for (CodeImpl code : result)
                {
                    if (matchesFilter(code))
                    {
                        codes.add(code);
                    }
                }
                clear();
                addItem("", new CodeImpl()
                {
                    @Override
                    public String toString()
                    {
                        return "";
                    }
                });
                for (Code code : codes)
                {
                    addItem(code.getDisplay(), code);
                }
                if (listener != null)
                {
                    listener.onInitializationFinished(codes);
                }
                loaded = true;
                if (pendingCode != null || pendingDisplay != null)
                {
                    setSelectedCode(pendingCode);
                    setSelectedDisplay(pendingDisplay);
                    pendingCode = null;
                    pendingDisplay = null;
                }
                else if (selectedCode() == null)
                {
                    // the listener may have refilled the items
                    setSelectedCode(keep);
                }
            }

            @Override
            public void onFailure(Throwable caught)
            {
                GWT.log("Value set " + oid + " could not be loaded", caught);
            }
        });
    }

    private boolean matchesFilter(Code code)
    {
        if (filter == null)
        {
            return true;
        }
        for (Map.Entry<String, String> entry : filter.entrySet())
        {
            String value = code.getAttrVal(entry.getKey());
            if (entry.getValue() == null ? value != null : !entry.getValue().equals(value))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public Option addItem(String text, Code value)
    {
        Option option = super.addItem(text, value);
        if (option != null)
        {
            allTexts.add(text);
            allCodes.add(value);
        }
        return option;
    }

    @Override
    public void clear()
    {
        super.clear();
        allTexts.clear();
        allCodes.clear();
    }

    /**
     * Reads the select element itself, so that the selection also works while the box is not
     * attached (the base class finds the element only once it is attached).
     */
    @Override
    public int getSelectedIndex()
    {
        return SelectElement.as(listbox.getElement()).getSelectedIndex();
    }

    /** The code of the selected item; null when none or the blank item is selected. */
    private String selectedCode()
    {
        int index = getSelectedIndex();
        List<Code> values = getValues();
        return index >= 0 && index < values.size() ? values.get(index).getCode() : null;
    }

    /** Selects the shown item with this code; false when there is none (yet). */
    public boolean setSelectedCode(String code)
    {
        if (code == null)
        {
            return false;
        }
        if (!loaded)
        {
            pendingCode = code;
            pendingDisplay = null;
            return false;
        }
        List<Code> values = getValues();
        for (int i = 0; i < values.size(); i++)
        {
            if (code.equals(values.get(i).getCode()))
            {
                setSelectedIndex(i);
                return true;
            }
        }
        return false;
    }

    /** Selects the shown item whose code has this display; false when there is none. */
    public boolean setSelectedDisplay(String display)
    {
        if (display == null)
        {
            return false;
        }
        if (!loaded)
        {
            pendingDisplay = display;
            pendingCode = null;
            return false;
        }
        List<Code> values = getValues();
        for (int i = 0; i < values.size(); i++)
        {
            if (display.equals(values.get(i).getDisplay()))
            {
                setSelectedIndex(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Shows only the items (and the blank item) whose code is the attribute attrName of one of the
     * given codes.
     */
    public void displayOnlyItems(List<Code> codes, String attrName)
    {
        Set<String> shown = new HashSet<String>();
        for (Code code : codes)
        {
            String value = code.getAttrVal(attrName);
            if (value != null)
            {
                shown.add(value);
            }
        }
        showItems(shown);
    }

    /** Shows all items again. */
    public void displayAllItems()
    {
        showItems(null);
    }

    /** Rebuilds the items from all added ones (null: all); keeps the selection if still shown. */
    private void showItems(Set<String> shown)
    {
        Code selected = getSingleValue();
        super.clear();
        for (int i = 0; i < allCodes.size(); i++)
        {
            Code code = allCodes.get(i);
            if (shown == null || code.getCode() == null || shown.contains(code.getCode()))
            {
                super.addItem(allTexts.get(i), code);
            }
        }
        int index = selected != null ? getValues().indexOf(selected) : -1;
        if (index >= 0)
        {
            setSelectedIndex(index);
        }
        else if (!getValues().isEmpty())
        {
            setSelectedIndex(0);
        }
    }
}
