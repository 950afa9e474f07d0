/*
 * Starts the JavaFX application. It loads the root layout through ComponentFacade, then applies
 * its controller's icon, title and stylesheet to the stage before setting the scene and telling
 * the controller the stage is shown. The stage is kept in a static field so restartStage can
 * rebuild everything on the same window. A default uncaught exception handler is installed at the
 * end of every initialization.
 */
package com.ralrivel.hadjo;

import com.ralrivel.hadjo.components.ComponentFacade;
import com.ralrivel.hadjo.exc.DefaultUncaughtExceptionHandler;
import com.ralrivel.hadjo.view.AbstractWindowController;
import com.ralrivel.hadjo.view.FxmlContent;
import com.ralrivel.hadjo.view.UiLayout;

import java.awt.Taskbar;
import java.awt.Toolkit;
import java.net.URL;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.apache.log4j.Logger;

public class MainApp extends Application {

  private static final Logger log = Logger.getLogger(MainApp.class);

  /**
   * Null until JavaFX calls start; restartStage reuses whatever stage is stored here.
   */
  private static Stage currentStage = null;

  @Override
  public void start(Stage stage) {
    initStage(stage);
  }

  private static void initStage(Stage stage) {
    currentStage = stage;
    try {
      FxmlContent<BorderPane, AbstractWindowController> fxmlRootLayout = ComponentFacade
          .loadFxml(UiLayout.Root);

      Image image = new Image(fxmlRootLayout.getController().getIcon());
      setTaskbarIconImage(image);

      currentStage.getIcons().add(image);
      // The close request is consumed, so the window never closes by itself; closing is left
      // entirely to the controller's handleExit.
      currentStage.setOnCloseRequest((e) -> {
        fxmlRootLayout.getController().handleExit();
        e.consume();
      });
      currentStage.setTitle(fxmlRootLayout.getController().getTitle());

      ComponentFacade.getCssStyler().setSkinStylesheet(fxmlRootLayout.getLoadedObject());
      currentStage.setScene(new Scene(fxmlRootLayout.getLoadedObject()));
      fxmlRootLayout.getController().onStageShow();
    } catch (Exception e) {
      log.error("Error initializing stage from main : " + e.getMessage(), e);
      ComponentFacade.getAlertManager().showThrowable(e);
    }
    // Installed whether or not loading succeeded.
    Thread.setDefaultUncaughtExceptionHandler(new DefaultUncaughtExceptionHandler());
  }

  public static void main(String[] args) {
    launch(args);
  }
  
  public static void restartStage() {
    initStage(currentStage);
  }

  public static Stage currentStage() {
    return currentStage;
  }

  private static void setTaskbarIconImage(Image image) {
    try {
      // Taskbar support varies by platform; any failure here, including an unsupported taskbar,
      // only produces a warning.
      Taskbar.getTaskbar()
          .setIconImage(Toolkit.getDefaultToolkit().getImage(new URL(image.getUrl())));
    } catch (Exception e) {
      log.warn("Error setting taskbar image : " + e.getMessage());
    }
  }
}
