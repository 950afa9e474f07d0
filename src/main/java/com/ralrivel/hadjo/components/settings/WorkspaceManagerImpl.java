/*
 * Maps workspaces to subdirectories of a root directory resolved from the application settings,
 * rereading that directory on every call instead of caching a list. The active workspace name
 * lives in the user settings under one key, so changing it goes through the user settings manager,
 * which also requests a save. New and copied workspaces share createWorkspace for name checks
 * before a supplier does the file work. The event publisher must be injected before
 * changeActiveWorkspace is called.
 */
package com.ralrivel.hadjo.components.settings;

import com.ralrivel.hadjo.event.workspace.WorkspaceChangedEvent;
import com.ralrivel.hadjo.util.IoUtils;
import com.ralrivel.hadjo.util.StringUtils;
import com.ralrivel.hadjo.util.WorkspaceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;

/**
 * <p> Manages the workspaces by creating, editing, destroying
 *     via manipulating the directory structure under the workspace root directory
 * </p>
 */
public class WorkspaceManagerImpl implements WorkspaceManager, ApplicationEventPublisherAware {

    private final static Logger log = Logger.getLogger(WorkspaceManagerImpl.class);

    /**
     * Stored in the user settings. getActiveWorkspace depends on this key being present, and
     * removeWorkspace calls it to protect the active workspace.
     */
    private static final String ACTIVE_WORKSPACE_KEY = "user.active.workspace";

    private ApplicationEventPublisher eventPublisher;
    private final UserSettingsManager userSettingsManager;
    private final SettingsManager settingsManager;

    public WorkspaceManagerImpl(SettingsManager theAppSettings, UserSettingsManager theUserManager) {
        this.userSettingsManager = Objects.requireNonNull(theUserManager, "userSettingsManager is mandatory");
        this.settingsManager = Objects.requireNonNull(theAppSettings, "settingsManager is mandatory");
    }

    @Override
    public String getActiveWorkspace() {
        return userSettingsManager.get(ACTIVE_WORKSPACE_KEY);
    }

    @Override
    public boolean changeActiveWorkspace(String workspace) {
        // Empty names and the current workspace are rejected first, so no event is published for a
        // change that would change nothing.
        if( StringUtils.isEmpty(workspace) || workspace.equals(this.getActiveWorkspace()) ) {
            return false;
        }
        if (!this.getAvailableWorkspaces().contains(workspace)) {
            return false;
        }
        // The setting is updated before the event is published, so listeners that call
        // getActiveWorkspace already see the new name.
        userSettingsManager.set(ACTIVE_WORKSPACE_KEY, workspace);
        eventPublisher.publishEvent(new WorkspaceChangedEvent(this, workspace));
        return true;
    }

    @Override
    public boolean copyWorkspace(String fromWorkspace, String toWorkspace) {
        // Only the source name is checked for compliance here; the target name's compliance and
        // absence are checked by createWorkspace.
        if( !StringUtils.isWorkspaceNameCompliant(fromWorkspace) || fromWorkspace.equals(toWorkspace) ) {
            return false;
        }

        List<String> workspaces = this.getAvailableWorkspaces();
        if (!workspaces.contains(fromWorkspace)) {
            log.error("Unable to copy from non-existing workspace \"" + fromWorkspace + "\"");
            return false;
        }
        return this.createWorkspace(toWorkspace, () -> {
            File workspaceRootDir = getWorkspaceRootDir();
            return IoUtils.copyFile(new File(workspaceRootDir, fromWorkspace), new File(workspaceRootDir, toWorkspace));
        });
    }

    @Override
    public boolean newWorkspace(String newWorkspaceName) {
        return this.createWorkspace(newWorkspaceName, () -> {
            File newWorkSpaceDir = new File(getWorkspaceRootDir(), newWorkspaceName);
            // mkdir is only attempted when no directory is there. The config file named by the
            // app.user.cluster.config setting is deleted if present and then written with the
            // default workspace content, so a created workspace starts from defaults.
            if (!newWorkSpaceDir.isDirectory() && !newWorkSpaceDir.mkdir()) {
                log.error("Unable to create directory : " + newWorkSpaceDir.getAbsolutePath());
                return false;
            }
            File newPropsFile = new File(newWorkSpaceDir, this.settingsManager.get("app.user.cluster.config"));
            if( newPropsFile.isFile() && !newPropsFile.delete() ) {
                log.error("Unable to delete existing Properties file : " + newPropsFile.getAbsolutePath());
                return false;
            }
            return IoUtils.saveToFile(WorkspaceUtils.getDefaultWorkspaceConfigFileContent().getBytes(), newPropsFile);
        });
    }

    @Override
    public List<String> getAvailableWorkspaces() {
        // Only directories count as workspaces; plain files under the root are ignored, and names
        // come back in whatever order listFiles returns.
        File[] dirs = getWorkspaceRootDir().listFiles((f) -> f.isDirectory());
        List<String> names = new ArrayList<>();
        // listFiles returns null when the root directory is missing or unreadable
        if (dirs == null) {
            return names;
        }
        Arrays.asList(dirs).forEach(f -> names.add(f.getName()));
        return names;
    }


    @Override
    public boolean removeWorkspace(String workspace) {
        if( StringUtils.isEmpty(workspace) ||
                !this.getAvailableWorkspaces().contains(workspace) ) {
            log.error("Unable to remove a non-existing workspace \""+workspace+"\"");
            return false;
        }
        // The active workspace cannot be removed, which keeps the stored active name pointing at
        // an existing directory.
        if( this.getActiveWorkspace().equals(workspace) ) {
            log.warn("Unable to remove the active workspace \""+workspace+"\"");
            return false;
        }
        File workspaceRootDir = getWorkspaceRootDir();
        File dir = new File(workspaceRootDir, workspace);
        if (!IoUtils.deleteDirectory(dir)) {
            log.warn("Unable to remove the directory or its contents under \"" + dir.getAbsolutePath() + "\"");
            return false;
        }
        log.debug("The directory and its contents removed \"" + dir.getAbsolutePath() + "\"");
        return true;
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.eventPublisher = applicationEventPublisher;
    }


    /************************************ PRIVATE UTILITY METHODS *********************************************/
    private File getWorkspaceRootDir() {
        return WorkspaceUtils.getWorkspaceRootDir(this.settingsManager);
    }

    /**
     * Shared guard for creation: the supplier runs only when the name is compliant and no
     * directory of that name is listed, and its boolean becomes the result.
     */
    private boolean createWorkspace(String newWorkspaceName, Supplier<Boolean> onCreateSupplier) {
        if (!StringUtils.isWorkspaceNameCompliant(newWorkspaceName)) {
            return false;
        }
        List<String> workspaces = this.getAvailableWorkspaces();
        if (workspaces.contains(newWorkspaceName)) {
            log.warn("There already exists a workspace \"" + newWorkspaceName + "\"");
            return false;
        }
        return onCreateSupplier.get();
    }


}
