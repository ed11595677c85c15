package cleanup;

import com.google.inject.Inject;
import com.lanraria.core.ContextProvider2;

import java.io.File;

/**
 * Removes what web views keep on disk outside their databases: the app's cache directory, where
 * the HTTP cache lives.
 */
public class WebCleaner {

    private final ContextProvider2 contextProvider;

    @Inject
    public WebCleaner(ContextProvider2 contextProvider) {
        this.contextProvider = contextProvider;
    }

    public void clean() {
        deleteChildren(contextProvider.getContext().getCacheDir());
    }

    private void deleteChildren(File directory) {
        File[] children = directory == null ? null : directory.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            deleteChildren(child);
            child.delete();
        }
    }
}
