/*
 * Supplies a ResourceBundle through one method and hides how it is obtained.
 */
package com.ralrivel.hadjo.components.locale;

import java.util.ResourceBundle;

public interface ResourceBundleFacade {
    ResourceBundle get();
}
