/* Stand-in for the portal framework (the host program, not available here): the portal's file uploader with language support. */
package com.lanbelor.gwt.material.fileuploader;

import com.google.gwt.dom.client.Element;
import com.lanbelor.gwt.events.language.LanguageEvent;
import com.lanbelor.gwt.events.language.LanguageProperties;

import gwt.material.design.addins.client.fileuploader.MaterialFileUploader;

public class SpiritMaterialFileUploader extends MaterialFileUploader
{
    public SpiritMaterialFileUploader()
    {
    }

    /**
     * Drops gwt-material-addins' totaluploadprogress callback (its event is not used): the library
     * declares it as (Double, File, String), but dropzone passes three numbers, so its checked cast
     * throws, also while the uploader is removed from the page.
     */
    @Override
    public void load()
    {
        super.load();
        offTotalUploadProgress(getElement());
    }

    private static native void offTotalUploadProgress(Element element)
    /*-{
        if (element.dropzone)
        {
            element.dropzone.off("totaluploadprogress");
        }
    }-*/;

    /**
     * Takes the uploader's messages from the language, where it has them (keys
     * fileuploader.invalid.file.type, fileuploader.file.too.big, fileuploader.response.error,
     * fileuploader.max.files.exceeded); they apply from the next (re)load of the uploader.
     */
    public void onLanguageChange(LanguageEvent languageEvent)
    {
        LanguageProperties properties = languageEvent.getLanguageProperties();
        if (properties == null)
        {
            return;
        }
        String text = properties.getString("fileuploader.invalid.file.type");
        if (!text.equals("fileuploader.invalid.file.type"))
        {
            setDictInvalidFileType(text);
        }
        text = properties.getString("fileuploader.file.too.big");
        if (!text.equals("fileuploader.file.too.big"))
        {
            setDictFileTooBig(text);
        }
        text = properties.getString("fileuploader.response.error");
        if (!text.equals("fileuploader.response.error"))
        {
            setDictResponseError(text);
        }
        text = properties.getString("fileuploader.max.files.exceeded");
        if (!text.equals("fileuploader.max.files.exceeded"))
        {
            setDictMaxFilesExceeded(text);
        }
    }
}
