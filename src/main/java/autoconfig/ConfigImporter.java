/*
 * Receives the autoconfig file's directory and one section's raw JSON value to apply.
 */
package autoconfig;

import java.io.File;

public interface ConfigImporter {
    void apply(File basePath, Object object);
}
