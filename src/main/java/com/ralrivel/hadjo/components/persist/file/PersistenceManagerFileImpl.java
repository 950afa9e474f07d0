/*
 * Keeps the active workspace's cluster environment and node list in memory, loaded lazily from
 * that workspace's properties file, and writes them back through Spring application events. flush
 * compares the current hash codes of the environment and the node list with those recorded at load
 * or at the last successful save. Only when they differ does it publish a SaveRequestDataEvent
 * carrying the serialized properties. This same class handles that event: it backs up the target
 * file, writes the bytes and publishes a success or error event. The success event resets the
 * recorded hashes. A workspace change clears every cached value and points to the new file.
 */
package com.ralrivel.hadjo.components.persist.file;

import com.ralrivel.hadjo.components.cluster.ClusterSoftwareManager;
import com.ralrivel.hadjo.components.persist.PersistenceManager;
import com.ralrivel.hadjo.components.settings.SettingsManager;
import com.ralrivel.hadjo.components.settings.UserSettingsManager;
import com.ralrivel.hadjo.event.StatusUpdateUiEvent;
import com.ralrivel.hadjo.event.persist.PersistEvent;
import com.ralrivel.hadjo.event.persist.ReloadEntityPersistEvent;
import com.ralrivel.hadjo.event.persist.SaveRequestDataEvent;
import com.ralrivel.hadjo.event.persist.error.AbstractErrorSaveDataEvent;
import com.ralrivel.hadjo.event.persist.success.AbstractSuccessSaveDataEvent;
import com.ralrivel.hadjo.event.persist.success.ClusterEnvironmentSuccessSaveDataEvent;
import com.ralrivel.hadjo.event.workspace.WorkspaceChangedEvent;
import com.ralrivel.hadjo.model.cluster.ClusterNode;
import com.ralrivel.hadjo.model.cluster.ContainerInstance;
import com.ralrivel.hadjo.model.cluster.Environment;
import com.ralrivel.hadjo.model.cluster.InstallableSoftware;
import com.ralrivel.hadjo.model.cluster.Software;
import com.ralrivel.hadjo.model.factory.NetworkFactory;
import com.ralrivel.hadjo.util.IoUtils;
import com.ralrivel.hadjo.util.RuntimeConfigurator;
import com.ralrivel.hadjo.util.StringUtils;
import com.ralrivel.hadjo.util.ThreadUtils;
import com.ralrivel.hadjo.util.WorkspaceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.context.ApplicationListener;

/**
 * File peristence mechanism implementation of {@link PersistenceManager}
 *
 */
public class PersistenceManagerFileImpl
        implements PersistenceManager,
        ApplicationListener<ApplicationEvent>, ApplicationEventPublisherAware {

    private static final Logger log
            = Logger.getLogger(PersistenceManagerFileImpl.class);

    /**
     * Key template for per-node properties. For node "n1" it gives "cluster.instance.n1.", so the
     * node's IP is stored under "cluster.instance.n1.ip".
     */
    private static final String propKeyPrefixClusterInstance
            = "cluster.instance.{instanceName}.";

    /**
     * Injected by Spring after construction. The constructor publishes nothing, but flush and
     * event handling both depend on this being set.
     */
    private ApplicationEventPublisher eventPublisher;

    private final ClusterSoftwareManager clusterSoftwareManager;
    private final SettingsManager applicationSettings;

    /**
     * The active workspace's config file, replaced on every workspace change; all loads, saves and
     * rollbacks use it.
     */
    private File clusterSettingsPropertiesFile;

    /**
     * A null value for environment or clusterNodeList means not loaded yet; the getters load it on
     * first use, and clear() sets it back to null.
     */
    private Environment environment = null;
    private volatile List<ClusterNode> clusterNodeList = null;
    /**
     * Guards the lazy node-list load, flush and node serialization. It must be reentrant, because
     * flush holds it while createClusterSettingsEnvironmentMap takes it again.
     */
    private final Lock lock = new ReentrantLock();
    /**
     * Hash codes recorded at load or after a successful save, used as the baseline for change
     * detection; they are 0 after clear().
     */
    private int environmentLoadHash = 0;
    private int clusterInstancesLoadHash = 0;
    /**
     * Hash codes of the values as they were serialized for the save in progress; its success makes
     * them the baseline, so a change made while the save runs is still saved by the next flush.
     */
    private int environmentSaveHash = 0;
    private int clusterInstancesSaveHash = 0;

    public PersistenceManagerFileImpl(SettingsManager aSettings,
            UserSettingsManager userSettingsManager,
            ClusterSoftwareManager cSoftwareManager) {

        this.clusterSoftwareManager = cSoftwareManager;
        this.applicationSettings = aSettings;
        // Chooses the config file of the workspace named by the user setting, so the first getter
        // call reads that workspace.
        applyWorkspace(userSettingsManager.get("user.active.workspace"));

    }

    @Override
    public void onApplicationEvent(ApplicationEvent event) {

        // Handles only three event types and ignores all other events.
        if (event instanceof SaveRequestDataEvent) {

            SaveRequestDataEvent saveEvent = (SaveRequestDataEvent) event;
            log.debug("Event for saving data from :" + saveEvent.getSource().getClass().getSimpleName());

            File eventTargetFile = new File(saveEvent.getDataTarget());

            // The backup is taken before overwriting so that rollback can restore the file. If the
            // backup fails, the file is left untouched and only error events are published.
            if (!createBackupFile(eventTargetFile)) {
                eventPublisher.publishEvent(new StatusUpdateUiEvent(this, "Backup persistence error for " + 
                        saveEvent.getEntity()));
                eventPublisher.publishEvent(AbstractErrorSaveDataEvent.create(this, saveEvent.getEntity()));
                return;
            }

            if (!IoUtils.saveToFile(saveEvent.getData(), eventTargetFile)) {
                log.error("Unable to save supplied data.");
                eventPublisher.publishEvent(new StatusUpdateUiEvent(this, "Persistence error for " + 
                        saveEvent.getEntity()));
                eventPublisher.publishEvent(AbstractErrorSaveDataEvent.create(this, saveEvent.getEntity()));
            } else {
                eventPublisher.publishEvent(
                    AbstractSuccessSaveDataEvent.create(this, saveEvent.getEntity()));
            }

            return;
        }

        if (event instanceof WorkspaceChangedEvent) {
            applyWorkspace(((WorkspaceChangedEvent) event).getWorkspace());
            // The cached values were cleared, so listeners are told to reload the cluster
            // environment from the new workspace.
            eventPublisher.publishEvent(new ReloadEntityPersistEvent(this, PersistEvent.Entity.ClusterEnvironment));
            return;
        }

        if (event instanceof ClusterEnvironmentSuccessSaveDataEvent) {
            // Makes the saved state the new baseline, so isClusterEnvironmentSettingsModified
            // returns false until the environment or the list changes again.
            this.environmentLoadHash = environmentSaveHash;
            this.clusterInstancesLoadHash = clusterInstancesSaveHash;
            return;
        }
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    @Override
    public List<ClusterNode> getClusterNodes() {
        // Checks, locks, then checks again, so only one thread builds the list. The list is
        // published only once filled, so a thread that skips the lock or waited on it finds it
        // complete and, in the second case, just unlocks in the else branch.
        if (clusterNodeList == null) {
            lock.lock();
            if (clusterNodeList == null) {//recheck of inside the lock to keep serial access
                try {
                    List<ClusterNode> loadedNodeList = new ArrayList<>();
                    Properties clusterProps = getClusterSettingsProperties();
                    // Reads comma-separated names with each name trimmed: "master, n1" yields two
                    // nodes, and a missing or empty key yields an empty list.
                    StringTokenizer st = new StringTokenizer(clusterProps.getProperty("cluster.instance.namesList", ""), ",");

                    if (st.countTokens() > 0) {
                        while (st.hasMoreTokens()) {
                            loadedNodeList.add(getSavedNode(st.nextToken().trim(), clusterProps));
                        }
                    }

                    clusterInstancesLoadHash = loadedNodeList.hashCode();
                    clusterNodeList = loadedNodeList;
                } finally {
                    lock.unlock();
                }
            } else {
                lock.unlock();
            }

        }
        // Returns the cached list itself, so a caller's additions or removals change its hashCode
        // and are saved by the next flush.
        return clusterNodeList;
    }

    @Override
    public void flush(boolean isAsyncFlush) {
        if (!isAsyncFlush) {
            flush();
        } else {
            // Each asynchronous flush starts a new named thread and returns at once without
            // waiting for the result.
            new Thread(() -> flush(), "FlushingPersistenceManagerThread").start();
        }
    }

    @Override
    public Environment getEnvironment() {
        if (environment == null) {
            loadPersistedEnvironment();
        }
        // Returns the cached instance; a change to it is saved only if it alters the instance's
        // hashCode.
        return environment;
    }

    @Override
    public void rollback() {
        // Restores the config file from its backup and throws IllegalStateException if that fails.
        // The cached in-memory values are not cleared here.
        FileBackup fileBackup = new FileBackup(clusterSettingsPropertiesFile);
        if (!fileBackup.restore()) {
            log.error("Backup of file \"" + clusterSettingsPropertiesFile.getPath() + "\" failed");
            throw new IllegalStateException("Unable to perform rollback of file!!!");
        } else {
            log.warn("Backup of file \"" + clusterSettingsPropertiesFile.getPath() + "\" performed");
        }
    }

    private void applyWorkspace(String activeWorkspace) {
        // Clears the cache before switching files, so the next getter reads the new workspace
        // rather than the previous one.
        clear();
        clusterSettingsPropertiesFile
                = WorkspaceUtils.getWorkspaceConfigFile(this.applicationSettings, activeWorkspace);

    }

    private boolean isClusterEnvironmentSettingsModified() {
        // The environment counts as modified only when it has been loaded and its hash differs. A
        // node list that was never loaded counts as unmodified.
        if (environment != null
                && environmentLoadHash != this.environment.hashCode()) {
            return true;
        }

        if (clusterNodeList == null) {
            return false;
        }

        boolean isNodeListModif = false;

        // Another thread may change the list while its hashCode is computed. The loop retries
        // every 200 ms and ends only after one hash completes.
        while (true) {
            try {
                isNodeListModif
                        = clusterInstancesLoadHash != this.clusterNodeList.hashCode();
                break;
            } catch (ConcurrentModificationException e) {
                log.warn(e.getClass().getSimpleName() + "@clusterNodeList.hashCode() --> " + e.getMessage());
                ThreadUtils.sleepMilliseconds(200);
            }
        }

        return isNodeListModif;
    }

    private void loadPersistedEnvironment() {
        // Uses the same keys that createClusterSettingsEnvironmentMap writes, so a save followed
        // by a load restores the same values. The baseline hash is recorded at the end.
        Properties props = getClusterSettingsProperties();
        environment = new Environment();
        environment.setNetwork(NetworkFactory.create(props.getProperty("cluster.network.name"),
                props.getProperty("cluster.network.range")));
        environment.setHostOsMountDirectory(new File(props.getProperty("cluster.local.mount.dir")));
        environment.setOsMountDirectory(props.getProperty("cluster.remote.mount.dir"));
        environment.setOsClusterGroup(props.getProperty("cluster.group"));
        environment.setOsClusterUser(props.getProperty("cluster.user"));
        environment.setOsClusterUserPassword(props.getProperty("cluster.user.pass"));
        environment.setOsRootUserPassword(props.getProperty("cluster.root.pass"));
        environmentLoadHash = environment.hashCode();
    }

    private void flush() {
        // Holds the lock across both the change check and the serialization, so the list cannot be
        // loaded lazily between them. The actual file write happens when onApplicationEvent
        // handles the published event.
        lock.lock();
        try {
            if (isClusterEnvironmentSettingsModified()) {
                eventPublisher.publishEvent(
                    new SaveRequestDataEvent(this,
                        IoUtils.toByteArraySortedKeys(createClusterSettingsEnvironmentMap()),
                        clusterSettingsPropertiesFile.getPath(), PersistEvent.Entity.ClusterEnvironment));
            }
        } finally {
            lock.unlock();
        }
    }

    private ClusterNode getSavedNode(String instanceName, Properties props) {
        // Builds a node from its prefixed keys and marks it UNMANAGED. Every software ID must be
        // known to clusterSoftwareManager, otherwise IllegalStateException is thrown, and software
        // already in the list is not added twice.
        final String propKeyPrefix = getPropertyKeyPrefixClusterInstance(instanceName);

        final ClusterNode ci = new ClusterNode(
                props.getProperty(propKeyPrefix + "master").equals("true"));
        ci.setIp(props.getProperty(propKeyPrefix + "ip"));
        ci.setName(instanceName);
        ci.setRunningStatus(ContainerInstance.Status.UNMANAGED);

        StringTokenizer st = new StringTokenizer(
                props.getProperty(propKeyPrefix + "softwareList", ""), ",");
        while (st.hasMoreTokens()) {
            String slistToken = st.nextToken();
            InstallableSoftware software = clusterSoftwareManager.findById(slistToken);

            if (software == null) {
                throw new IllegalStateException("No user selectable software exists with ID \""
                        + slistToken + "\"");
            }
            if (!ci.getSoftwareList().contains(software)) {
                ci.getSoftwareList().add(software);
            }
        }

        return ci;
    }

    private Map<String, String> createClusterSettingsEnvironmentMap() {
        // Builds a fresh map from memory, so the save carries only current values. The host mount
        // path is written with forward slashes, for example C:\ws\mnt becomes C:/ws/mnt.
        Map<String, String> serializeMap = new HashMap<>();

        if (this.environment == null) {
            loadPersistedEnvironment();
        }
        // The node list is loaded as well, so saving the environment keeps the saved nodes.
        if (this.clusterNodeList == null) {
            getClusterNodes();
        }
        environmentSaveHash = this.environment.hashCode();

        serializeMap.put("cluster.local.mount.dir",
                this.environment.getHostOsMountDirectory().getAbsolutePath().replace("\\", "/"));
        serializeMap.put("cluster.remote.mount.dir", this.environment.getOsMountDirectory());
        serializeMap.put("cluster.group", this.environment.getOsClusterGroup());
        serializeMap.put("cluster.user", this.environment.getOsClusterUser());
        serializeMap.put("cluster.user.pass", this.environment.getOsClusterUserPassword());
        serializeMap.put("cluster.root.pass", this.environment.getOsRootUserPassword());

        serializeMap.put("cluster.network.name", this.environment.getNetwork().getNetworkName());
        serializeMap.put("cluster.network.range", this.environment.getNetwork().getNetworkRange());

        if (clusterNodeList != null) {
            lock.lock();
            try {
                // Iterates over a copy of the list, and writes the software IDs in
                // name-and-version order and the node names with the master first.
                List<ClusterNode> savedNodeList = new ArrayList<>(clusterNodeList);
                clusterInstancesSaveHash = savedNodeList.hashCode();
                for (ClusterNode cn : savedNodeList) {
                    String propKeyPrefix = getPropertyKeyPrefixClusterInstance(cn.getName());

                    serializeMap.put(propKeyPrefix + "master", Boolean.toString(cn.isMaster()));
                    serializeMap.put(propKeyPrefix + "ip", cn.getIp());
                    serializeMap.put(propKeyPrefix
                            + "softwareList",
                            StringUtils.toStringSorted(cn.getSoftwareList(),
                            Software.softwareNameVersionComparator(), (entity) -> entity.getId()));
                }

                serializeMap.put("cluster.instance.namesList",
                        StringUtils.toStringSorted(savedNodeList,
                                ClusterNode.masterFirstComparator(), (entity) -> entity.getName()));
            } finally {
                lock.unlock();
            }
        } else {
            // Only a missing node list, which the load above prevents, writes an empty names list
            // and no per-node keys.
            serializeMap.put("cluster.instance.namesList", "");
        }

        return serializeMap;
    }

    private Properties getClusterSettingsProperties() {
        Properties props = null;
        try {
            // Any load failure is logged and rethrown as a RuntimeException naming the file.
            props = IoUtils.load(this.clusterSettingsPropertiesFile.getAbsolutePath(), true);
        } catch (Exception e) {
            log.error("Unable to load properties file ("
                    + clusterSettingsPropertiesFile.getAbsolutePath()
                    + ") due to : " + e.getMessage(), e);
            throw new RuntimeException("Unable to load config file "
                    + clusterSettingsPropertiesFile.getAbsolutePath());
        }
        Map<String, String> runtimeProps = RuntimeConfigurator.getRuntimeMap();

        String value;
        // Every non-empty value has each runtime-map key replaced by its value. For example, with
        // the mapping "@HOME@" to "/h", "@HOME@/mnt" becomes "/h/mnt". The loaded objects hold the
        // replaced text, and a later save writes that text.
        for (String key : props.stringPropertyNames()) {
            value = props.getProperty(key, "");
            if (!value.isEmpty()) {
                for (String runtimeKey : runtimeProps.keySet()) {
                    value = value.replace(runtimeKey, runtimeProps.get(runtimeKey));
                }
            }
            props.setProperty(key, value);
        }
        return props;
    }

    private static String getPropertyKeyPrefixClusterInstance(final String instanceName) {
        return propKeyPrefixClusterInstance.replace("{instanceName}", instanceName);
    }

    /**
     * Reports through a boolean and the log only; the caller decides what to do on failure.
     */
    private static boolean createBackupFile(File eventTargetFile) {
        if (new FileBackup(eventTargetFile).create()) {
            log
                    .debug("A backup file was created");
            return true;
        } else {
            log
                    .error("A backup file was NOT created");
            return false;
        }
    }

    /**
     * Returns to the unloaded state, so the next getter call reads the current config file again.
     */
    private void clear() {
        this.environment = null;
        this.clusterNodeList = null;
        this.environmentLoadHash = 0;
        this.clusterInstancesLoadHash = 0;
    }
}
