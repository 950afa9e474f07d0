/*
 * Static access point to a Spring application context and to FXML loading. The context is built
 * once from spring-context.xml when the class is first used, and every getter only looks up a bean
 * by a fixed name. loadFxml ties the two together: it resolves the FXML resource from the layout,
 * gives the loader the locale bundle, and makes the loader take its controller from the context
 * instead of instantiating a class.
 */
package com.ralrivel.hadjo.components;

import com.ralrivel.hadjo.components.cluster.ClusterManager;
import com.ralrivel.hadjo.components.cluster.ClusterRuntimeManager;
import com.ralrivel.hadjo.components.container.ContainerManager;
import com.ralrivel.hadjo.components.locale.ResourceBundleFacade;
import com.ralrivel.hadjo.components.settings.SettingsManager;
import com.ralrivel.hadjo.components.settings.UserSettingsManager;
import com.ralrivel.hadjo.components.settings.WorkspaceManager;
import com.ralrivel.hadjo.components.support.ErrorCollector;
import com.ralrivel.hadjo.components.ui.AlertManager;
import com.ralrivel.hadjo.components.ui.CssStyler;
import com.ralrivel.hadjo.components.ui.UiManager;
import com.ralrivel.hadjo.util.IoUtils;
import com.ralrivel.hadjo.util.StringUtils;
import com.ralrivel.hadjo.view.AbstractController;
import com.ralrivel.hadjo.view.FxmlContent;
import com.ralrivel.hadjo.view.UiLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.util.Callback;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public final class ComponentFacade {

  /**
   * Built during class initialization, so a failing context definition makes the first use of any
   * member of this class fail.
   */
  private static ApplicationContext applicationContext = new ClassPathXmlApplicationContext(
      "spring-context.xml");

  private ComponentFacade() {}

  public static CssStyler getCssStyler() {
    return getBean("cssStyler");
  }

  public static AlertManager getAlertManager() {
    return getBean("alertManager");
  }
  
  public static UserSettingsManager getUserSettingsManager() {
    return getBean("userSettingsManager");
  }

  public static SettingsManager getSettingsManager() {
    return getBean("applicationSettingsManager");
  }
  
  public static ClusterManager getClusterManager() {
    return getBean("clusterManager");
  }
  
  public static ContainerManager getContainerManager() {
    return getBean("containerManager");
  }
  
  public static WorkspaceManager getWorkspaceManager() {
    return getBean("workspaceManager");
  }
  
  public static ClusterRuntimeManager getClusterRuntimeManager() {
    return getBean("clusterRuntimeManager");
  }
  
  public static ResourceBundleFacade getResourceBundleFacade() {
    return getBean("resourceBundleFacade");
  }
  
  public static UiManager getUiManager() {
    return getBean("uiManager");
  }
  
  public static ErrorCollector getErrorCollector() {
    return getBean("errorCollector");
  }

  /**
   * Returns the loaded root node with the controller the loader used. T and Y are chosen by the
   * caller and not checked, so a mismatch surfaces as a ClassCastException where the values are
   * used.
   */
  public static <T, Y extends AbstractController> FxmlContent<T, Y> loadFxml(UiLayout uiLayout)
      throws IOException {

    FXMLLoader fxmlLoader = new FXMLLoader();
    fxmlLoader.setResources(getResourceBundle());
    // Whatever controller class the FXML names, the bean named after the layout is returned, so
    // the context decides whether that is a shared instance or a new one.
    fxmlLoader.setControllerFactory(new Callback<Class<?>, Object>() {

      @Override
      public Object call(Class<?> clazz) {
        return getBean(uiLayout.getBeanName());
      }

    });
    InputStream fxml = getFxmlInputStream(uiLayout);
    T loaded = fxmlLoader.load(fxml);
    // load has read the whole stream by now, so it can be closed before building the result.
    IoUtils.close(fxml);
    return new FxmlContent<>(loaded, fxmlLoader.getController());
  }

  private static InputStream getFxmlInputStream(UiLayout uiLayout) throws IOException {
    // An empty package name drops the segment and its slash; for example, package "cluster" yields
    // /resources/fxml/cluster/ followed by the bean name passed through capitalizeFirstLetter and
    // ".fxml".
    String packageName = uiLayout.getPackageName().isEmpty() ? ""
        : uiLayout.getPackageName() + "/";
    String fxmlPath = "/resources/fxml/" + packageName + StringUtils.capitalizeFirstLetter(uiLayout.getBeanName()) + ".fxml";
    // The leading slash makes the path absolute from the classpath root, independent of
    // FxmlContent's package.
    InputStream fxml = FxmlContent.class.getResourceAsStream(fxmlPath);
    // A missing resource becomes an IOException here rather than a null stream reaching the
    // loader.
    if (fxml == null) {
      throw new IOException("FXML resource not found under path " + fxmlPath);
    }
    return fxml;
  }
  
  /**
   * The cast is erased at runtime, so a wrong target type fails at the caller's assignment, not in
   * this method.
   */
  @SuppressWarnings("unchecked")
  private static <T> T getBean(String beanName) {
    return (T) applicationContext.getBean(beanName);
  }

  /**
   * Looked up on every loadFxml call, so each load gets whatever bundle the facade returns at that
   * moment.
   */
  private static ResourceBundle getResourceBundle() {
    ResourceBundleFacade rbf = getBean("resourceBundleFacade");
    return rbf.get();
  }

}
