/*
 * Declares how icons from the current skin are placed on widgets: a single image, a control
 * graphic with or without a tooltip, every eligible item of a menu bar, and list cells that show
 * items by name.
 */
package com.ralrivel.hadjo.components.ui;

import com.ralrivel.hadjo.model.Nameable;

import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuBar;
import javafx.scene.image.ImageView;

/**
 * UI widget manager.
 */
public interface WidgetManager {

	ImageView getImageView(ImageType imageType);

	void setGraphic(MenuBar menuBar);

	void setGraphic(Labeled labeled, ImageType imageType);

	void setGraphicAndTooltip(Labeled labeled, ImageType imageType, String toolTipText);

	void setTextCellFactory(ListView< ? extends Nameable> listView);

	/**
	 * Icons that can be requested; WidgetManagerImpl looks each one up under its lower-case
	 * constant name.
	 */
	enum ImageType {
		OK, CANCEL, RESET, DELETE, YES, NO,
		NEW, START, STOP, CRASH, MANAGE, TRANSITIONING, RUNNING, LOADING,
		BUILD, NODES, LOGS, BROWSE, SSH, STOPPED,
		STATS, SOFTWARE_APACHE_HADOOP, SOFTWARE_APACHE_ZOOKEEPER, SOFTWARE_APACHE_KAFKA, SOFTWARE_JDK,
		SMALL_OPEN, SMALL_NEW, SMALL_SAVEAS, SMALL_EXIT, SMALL_REMOVE, SMALL_START, SMALL_STOP,
		SMALL_CLUSTER, SMALL_BUILD, SMALL_STATS,
		SMALL_CLEAN, LANGUAGE, ENVIRONMENT, SOFTWARE, HELP, HOWTO, INTRODUCTION, SUPPORT, REMOTE_UPDATE, ABOUT,
		YARN_HOWTO, MAPREDUCE_HOWTO,
		MASTER_UPLOAD, MASTER_EXEC,
		HDFS, LOGS_YARN
	}
}
