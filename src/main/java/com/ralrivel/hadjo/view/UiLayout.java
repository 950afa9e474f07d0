/*
 * Catalogue of the FXML layouts the UI can load, each carrying a bean name, a package name and
 * whether it opens as a popup.
 */
package com.ralrivel.hadjo.view;

/**
 * List of available FXML layouts grouped by beans.
 */
public enum UiLayout {
    
    /**
     * Arguments are bean name, grouping package and popup flag; the entries whose bean name ends
     * in Dialog are exactly the ones marked as popups.
     */
    Root("rootLayout", "root", false),
    ClusterMonitor("clusterMonitorLayout", "cluster", false),
    ClusterInstanceEdit("clusterInstanceEditDialog", "cluster", true),
    ClusterBuild("clusterBuildDialog", "cluster", true),
    ClusterStats("clusterStatsDialog", "cluster", true),
    ClusterYarnLogs("clusterYarnLogsDialog", "cluster", true),
    ClusterInstanceSoftware("clusterInstanceSoftwareDialog", "cluster", true),
    EnvironmentSettings("environmentSettingsLayout", "settings", false),
    SoftwareSettings("softwareSettingsLayout", "settings", false),
    ApplicationUpdate("applicationUpdateDialog", "settings", true);

    private final boolean isPopup;
    private final String beanName;
    private final String packageName;
        
    UiLayout(String beanName, String packageName, boolean isPopup) {
        this.beanName = beanName;
        this.packageName = packageName;
        this.isPopup = isPopup;
    }
    
    /**
     * Dual usage as Bean name and resource file name suffix.
     * @return Bean name
     */
    public String getBeanName() {
        return beanName;
    }
    
    public String getPackageName() {
        return packageName;
    }
    
    public boolean isPopup() {
        return isPopup;
    }
}
