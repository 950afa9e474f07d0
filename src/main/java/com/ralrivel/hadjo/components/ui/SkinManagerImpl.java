/*
 * One named skin whose images and stylesheet lie on the class path under
 * /resources/skins/<skin name>/.
 */
package com.ralrivel.hadjo.components.ui;

import java.util.Objects;

public class SkinManagerImpl implements SkinManager {

	private final String skinName;

	public SkinManagerImpl(String skinName) {
		this.skinName = Objects.requireNonNull(skinName, "skinName is mandatory");
	}

	@Override
	public String getResourcesPath() {
		return "/resources/skins/" + skinName + "/";
	}

	@Override
	public String getSkinName() {
		return skinName;
	}
}
