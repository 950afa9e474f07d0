/*
 * Builds ImageViews by joining the skin manager's resource path with the image name looked up for
 * each ImageType. It places them on controls, tooltips and menu items, and makes list cells show
 * items by name. The skin manager and the image map both come through setters and must be set
 * before any image is requested. Changes to control graphics go through runLaterIfNotFxThread.
 */
package com.ralrivel.hadjo.components.ui;

import com.ralrivel.hadjo.model.Nameable;
import com.ralrivel.hadjo.util.PlatformUtils;

import java.util.Map;
import java.util.Objects;

import javafx.scene.control.Labeled;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.util.Callback;

/**
 * UI widget manager implementation.
 */
public class WidgetManagerImpl implements WidgetManager {

	private SkinManager skinManager = null;
	private Map<String, String> imagesMap;

	@Override
	public ImageView getImageView(ImageType imageType) {
		// Returns a new ImageView on every call, because a JavaFX node can have only one parent in
		// the scene graph.
		return new ImageView(new Image(skinManager.getResourcesPath() + getFromImagesMap(imageType)));
	}

	@Override
	public void setGraphic(Labeled labeled, ImageType imageType) {
		Objects.requireNonNull(labeled, "The labeled object is missing");
		PlatformUtils.runLaterIfNotFxThread(() -> labeled.setGraphic(getImageView(imageType)));
	}

	@Override
	public void setGraphic(MenuBar menuBar) {
		menuBar.getMenus().stream().forEach(m -> setGraphicToMenu(m));
	}

	@Override
	public void setGraphicAndTooltip(Labeled labeled, ImageType imageType, String toolTipText) {
		Objects.requireNonNull(labeled, "The labeled object is missing");
		PlatformUtils.runLaterIfNotFxThread(() -> {
			labeled.setGraphic(getImageView(imageType));
			labeled.setTooltip(new Tooltip(toolTipText));
		});
	}

	public void setImagesMap(Map<String, String> imagesMap) {
		this.imagesMap = imagesMap;
	}

	public void setSkinManager(SkinManager skinManager) {
		this.skinManager = skinManager;
	}

	private String getFromImagesMap(ImageType imageType) {
		// Keys are the lower-cased constant names, so SMALL_OPEN looks up "small_open"; an
		// unmapped key throws instead of producing a null path.
		String key = imageType.name().toLowerCase();
		if ( ! imagesMap.containsKey(key)) {
			throw new IllegalArgumentException("No image configured for key \"" + key + "\"");
		}

		return imagesMap.get(key);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setTextCellFactory(ListView< ? extends Nameable> listView) {
		ListView<Nameable> listViewTemp = (ListView<Nameable>) listView;
		listViewTemp.setCellFactory(new Callback<ListView<Nameable>, ListCell<Nameable>>() {
			@Override
			public ListCell<Nameable> call(ListView<Nameable> param) {
				return new ListCell<Nameable>() {
					@Override
					protected void updateItem(Nameable item, boolean isEmpty) {
						super.updateItem(item, isEmpty);
						// Cells are reused, so an empty or null item must clear the text left by
						// the previous item.
						if (item != null && !isEmpty) {
							setText(item.asName());
						} else {
							setText(null);
						}
					}
				};
			}
		});
	}

	private void setGraphicToMenu(Menu menu) {
		if ( menu.getId() != null ) {
			setGraphicIfEligible(menu);
		}
		// Nested menus are walked recursively so icons reach every level.
		for (MenuItem menuItem : menu.getItems()) {
			setGraphicIfEligible(menuItem);

			if ( menuItem instanceof Menu ) {
				setGraphicToMenu((Menu) menuItem);
			}
		}
	}

	private void setGraphicIfEligible(MenuItem menuItem) {
		if ( menuItem.getId() == null ) {
			return;
		}
		ImageType imageType = getImageType(menuItem.getId());
		if ( imageType != null ) {
			menuItem.setGraphic(getImageView(imageType));
		}
	}

	private static ImageType getImageType(String fxId) {
		ImageType imageType = null;
		try {
			// Every "menuitem_" in the id is removed before matching, so "menuitem_small_open"
			// becomes SMALL_OPEN; an id that matches no constant yields null and the item keeps
			// its graphic.
			imageType = ImageType.valueOf(fxId.replace("menuitem_", "").toUpperCase());
		} catch (IllegalArgumentException ignore) {}

		return imageType;
	}
}
