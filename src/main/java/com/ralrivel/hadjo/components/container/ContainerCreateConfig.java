/*
 * Three read-only values for creating a container: its name, its image and one parameter string.
 */
package com.ralrivel.hadjo.components.container;

/**
 * Configuration object for creating container
 *
 */
public interface ContainerCreateConfig {
    String getContainerName();
    String getContainerCreateParams();
    String getImageName();
}
