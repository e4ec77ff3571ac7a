/* Stand-in for the portal framework (the host program, not available here): the portal's file uploader with language support. */
package com.lanbelor.gwt.material.fileuploader;

import com.google.gwt.dom.client.Element;
import com.lanbelor.gwt.events.language.LanguageEvent;
import com.lanbelor.gwt.events.language.LanguageProperties;

import gwt.material.design.addins.client.fileuploader.MaterialFileUploader;

public class SpiritMaterialFileUploader extends MaterialFileUploader
{
    private LanguageProperties language = LanguageProperties.getCurrent();

    public SpiritMaterialFileUploader()
    {
    }

    /**
     * Drops gwt-material-addins' totaluploadprogress, uploadprogress and maxfilesreached callbacks
     * (their events are not used): the library declares their arguments with other types than
     * dropzone passes (numbers, a file, the list of files), so its checked cast throws, also while
     * the uploader is removed from the page.
     */
    @Override
    public void load()
    {
        applyLanguage();
        super.load();
        offUnusedCallbacks(getElement());
    }

    private static native void offUnusedCallbacks(Element element)
    /*-{
        if (element.dropzone)
        {
            element.dropzone.off("totaluploadprogress");
            element.dropzone.off("uploadprogress");
            element.dropzone.off("maxfilesreached");
        }
    }-*/;

    /**
     * Takes the uploader's messages from the language (keys fileuploader.invalid.file.type,
     * fileuploader.file.too.big, fileuploader.response.error, fileuploader.max.files.exceeded),
     * from the next (re)load of the uploader on; until then from the portal's current language.
     */
    public void onLanguageChange(LanguageEvent languageEvent)
    {
        if (languageEvent.getLanguageProperties() != null)
        {
            language = languageEvent.getLanguageProperties();
        }
    }

    private void applyLanguage()
    {
        if (language == null)
        {
            return;
        }
        String text = language.getString("fileuploader.invalid.file.type");
        if (!text.equals("fileuploader.invalid.file.type"))
        {
            setDictInvalidFileType(text);
        }
        text = language.getString("fileuploader.file.too.big");
        if (!text.equals("fileuploader.file.too.big"))
        {
            setDictFileTooBig(text);
        }
        text = language.getString("fileuploader.response.error");
        if (!text.equals("fileuploader.response.error"))
        {
            setDictResponseError(text);
        }
        text = language.getString("fileuploader.max.files.exceeded");
        if (!text.equals("fileuploader.max.files.exceeded"))
        {
            setDictMaxFilesExceeded(text);
        }
    }
}
