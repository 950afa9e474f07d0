/*
 * Declares what the application needs from a container engine: checking installation, run state
 * and version, building, finding and removing images, and finding, creating, starting, stopping,
 * renaming and removing containers by name. It also covers managing networks, running a command
 * inside a named container, and checking whether a host directory can be mounted into containers.
 */
package com.ralrivel.hadjo.components.container;

import com.ralrivel.hadjo.components.generic.ProgressLogger;
import com.ralrivel.hadjo.model.cluster.ContainerInstance;
import com.ralrivel.hadjo.model.cluster.Network;
import com.ralrivel.hadjo.util.ActionResult;

import java.io.File;
import java.util.Set;

/**
 * An interface for containers management.
 */
public interface ContainerManager {

    boolean isInstalled();

    boolean isRunning();

    String getVersion();

    void stats(ProgressLogger logger);

    String findImageId(String imageName);

    ActionResult removeImageByName(String imageName);

    ActionResult createImage(String imageName, File dockerFile, ProgressLogger logger);

    ContainerInstance findContainerForName(String containerName);

    Set<ContainerInstance> findContainersByImageName(String imageName);

    ActionResult removeContainer(String containerName);

    ActionResult renameContainer(String oldName, String newName);

    ActionResult startContainer(String containerName);

    /**
     * Takes a ContainerCreateConfig, whose parameter string ContainerCreateConfigFactory builds
     * complete with options, image and trailing arguments.
     */
    ActionResult createContainer(ContainerCreateConfig containerCreateConfig);

    ActionResult stopContainer(String containerName);

    ActionResult removeNetwork(Network network);

    ActionResult createNetwork(Network network);

    boolean isExistingName(Network network);

    boolean isExisting(Network network);

    ActionResult executeOnContainer(String containerName, String... commandAndParams);

    boolean isMountAccessibleFromContainer(File mountDir);
}
