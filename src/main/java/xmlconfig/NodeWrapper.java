/*
 * Exposes an underlying NodeHandle through getHandle.
 */
package xmlconfig;

import handles.NodeHandle;

public interface NodeWrapper {
    NodeHandle getHandle();
}
