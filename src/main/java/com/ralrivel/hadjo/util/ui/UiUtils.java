/*
 * Enables or disables JavaFX nodes and menu items, and finds menu items by id with a depth-first
 * walk of the menus. Found leaf items go into a static map keyed by id. Later lookups for that id
 * return the cached item without searching while the passed menu bar still holds it.
 */
package com.ralrivel.hadjo.util.ui;

import java.util.HashMap;
import java.util.Map;

import javafx.event.EventTarget;
import javafx.scene.Node;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;

public final class UiUtils {

    private static final Map<String, MenuItem> cachedMenuItems = new HashMap<>();

    private UiUtils() {
    }

    public static void enable(final EventTarget... components) {
        enableOrDisable(false, components);
    }

    public static void disable(final EventTarget... components) {
        enableOrDisable(true, components);
    }

    /**
     * Returns null when no menu holds the id; misses are not cached, so each repeat lookup
     * searches again.
     */
    public static MenuItem getMenuItemById(final MenuBar menuBar, final String menuItemId) {
        MenuItem found = cachedMenuItems.get(menuItemId);
        // The stage is rebuilt on a language change, so an item cached from an earlier menu bar
        // is searched again in this one.
        if (found != null && menuBar.getMenus().contains(getTopMenu(found))) {
            return found;
        }

        for (final Menu menuItem : menuBar.getMenus()) {
            found = getMenuItemById(menuItem, menuItemId);
            if (found != null) {
                break;
            }
        }

        return found;
    }

    private static Menu getTopMenu(final MenuItem menuItem) {
        Menu top = menuItem.getParentMenu();
        while (top.getParentMenu() != null) {
            top = top.getParentMenu();
        }
        return top;
    }

    private static MenuItem getMenuItemById(final Menu menu, final String menuItemId) {
        MenuItem found = null;
        for (final MenuItem menuItem : menu.getItems()) {
            // Submenus are searched recursively; a miss moves on to the next sibling, and a hit
            // falls through to the break.
            if (menuItem instanceof Menu) {
                found = getMenuItemById((Menu) menuItem, menuItemId);
                if (found == null) {
                    continue;
                }
            } else {
                // Items without an id are skipped and never match.
                if (menuItem.getId() == null || !menuItem.getId().equals(menuItemId)) {
                    continue;
                }
                found = menuItem;
                cachedMenuItems.put(menuItemId, menuItem);
            }

            break;
        }

        return found;
    }

    /**
     * isDisable true disables. Nulls in the array are skipped, and a target that is neither Node
     * nor MenuItem throws, leaving earlier targets already changed.
     */
    private static void enableOrDisable(final boolean isDisable, final EventTarget... components) {
        if (components == null) {
            return;
        }

        for (final EventTarget c : components) {
            if (c == null) {
                continue;
            }

            if (c instanceof Node) {
                ((Node) c).setDisable(isDisable);
            } else if (c instanceof MenuItem) {
                ((MenuItem) c).setDisable(isDisable);
            } else {
                throw new UnsupportedOperationException("Not a valid type : " + c.getClass().getName());
            }
        }
    }
}
