package com.lanraria.objectmodel.system;

import static org.junit.Assert.assertEquals;

import com.lanraria.objectmodel.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    @Test
    public void languageIsChangedAndTheChangeListenerHearsIt() throws Exception {
        Page page = new Page();
        page.call("system.language.registerChangeListener", 3);

        assertEquals("[\"en-US\",\"de-DE\"]", page.call("system.language.availableLanguages").toString());
        page.call("system.language.currentLanguage", "de-DE");

        assertEquals("de-DE", page.call("system.language.currentLanguage"));
        assertEquals("[\"de-DE\"]", page.awaitCallback(3).toString());
    }
}
