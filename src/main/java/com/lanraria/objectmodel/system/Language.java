/*
 * Exposes the app's language settings over RPC and relays language changes to registered callback
 * ids. The constructor adds one listener to LanguageService, and on each change that listener
 * sends the new language string to every id in changeListeners. dispose removes the listener
 * again. The two currentLanguage methods share one RPC name: the one taking a value sets the
 * language, the one without returns it.
 */
package com.lanraria.objectmodel.system;

import com.lanraria.core.LanguageEvents.LanguageListener;

import lifecycle.Disposable;

import com.google.inject.Inject;
import com.lanraria.core.LanguageService;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;

import java.util.ArrayList;
import java.util.List;

@RPCInterface("system.language")
public class Language implements Disposable {
    private final LanguageService languageManger;
    private final LanguageListener changeListener;
    private final List<Integer> changeListeners;



    @Inject
    public Language(LanguageService languageManger, ObjectModel model)
    {
        this.changeListeners = new ArrayList<Integer>();
        this.languageManger = languageManger;
        changeListener = new LanguageListener() {
            @Override
            public void onLanguageChanged(String language) {
                for (int callbackId : changeListeners)
                {
                    model.sendCallback(callbackId, null, language);
                }
            }
        };

        languageManger.addListener(changeListener);
    }

    @RPCMethod("availableLanguages")
    public List<String> availableLanguages()
    {
        return languageManger.getAvailableLanguages();
    }

    @RPCMethod("currentLanguage")
    public void currentLanguage(String value)
    {
        languageManger.setLanguage(value);
    }

    @Override
    public void dispose() {
        languageManger.removeListener(changeListener);
    }

    public void registerChangeListener(int callbackId)
    {
        changeListeners.add(callbackId);
    }

    public void unregisterChangeListener(int callbackId)
    {
        // Integer.valueOf selects remove(Object), which drops the first matching id rather than
        // the element at that index.
        changeListeners.remove(Integer.valueOf(callbackId));
    }


    @RPCMethod("currentLanguage")
    public String currentLanguage()
    {
        return languageManger.getCurrentLanguage();
    }
}
