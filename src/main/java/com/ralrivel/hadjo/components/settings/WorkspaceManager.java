/*
 * Contract for named workspaces that live as directories under a common root, one of them marked
 * active and remembered across launches.
 */
package com.ralrivel.hadjo.components.settings;

import java.util.List;

/**
 * getAvailableWorkspaces is the reference for every other method. Changing, copying from and
 * removing require a listed name, while creating and copying into require a name that is not
 * listed. Refusals come back as a false return. Removing deletes the directory with its contents,
 * so it cannot be undone through this interface.
 */
public interface WorkspaceManager {
    /**
     * The value of the currently active workspace
     * @return name of the active workspace
     */
    String getActiveWorkspace();

    /**
     * Change the workspace to be used and ensure the persistence of this across multiple application launches.
     * If the requested workspace is not available the change is rejected.
     * @param workspace one of the workspaces returned by {@link WorkspaceManager#getAvailableWorkspaces()}
     * @return false when workspace change is rejected.
     */
    boolean changeActiveWorkspace(String workspace);

    /**
     * <p>
     *     A workspace directory is deleted and any contents within is also deleted.
     *     A WARNING is logged if removing the directory failed due to file system related reasons or otherwise.
     * </p>
     * @param workspace must be one of the definitions returned by {@link WorkspaceManager#getAvailableWorkspaces()}
     * @return false when a non-existing workspace is being removed.
     */
    boolean removeWorkspace(String workspace);
    /**
     * <p>
     *     Copy an existing workspace into a new one.
     *     This also creates the workspace in the RootDirectory even it may not be active at the moment.
     * </p>
     * @param workspace an existing workspace name
     * @param asWorkspace a non-existing workspace name to copy to
     * @return true when copy is successful
     */
    boolean copyWorkspace(String workspace, String asWorkspace);
    /**
     * <p>
     *     Creates a new Workspace directory with a
     *     common (or default) cluster properties file.
     *     This also creates the workspace in the RootDirectory even it may not be active at the moment.
     * </p>
     * @param workspace a non-existing workspace name
     * @return true when successfully created
     */
    boolean newWorkspace(String workspace);

    /**
     * Return a list of available workspace (directories). Could be an empty list when there aren't any.
     * @return Simple Array list of String directory names.
     */
    List<String> getAvailableWorkspaces();
}
