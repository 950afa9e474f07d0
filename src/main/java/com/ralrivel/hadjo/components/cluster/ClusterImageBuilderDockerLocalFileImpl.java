/*
 * Supplies the image name, the clean-on-success flag and the Dockerfile text to the Docker builder
 * superclass. generateDockerfileContent lays out a base image, an OS user and group, and copied
 * user and SSH files. It then emits a single RUN chain that installs packages, downloads and
 * unpacks each selected software archive with curl and tar, extracts each configuration archive,
 * and removes the install files. The software list comes from the nodes in clusterManager,
 * deduplicated by SoftwareUtils. Both helper builders append " && " fragments so they can sit
 * inside that one RUN line. imageCreateFrom must be set before generation.
 */
package com.ralrivel.hadjo.components.cluster;

import com.ralrivel.hadjo.components.container.ContainerManager;
import com.ralrivel.hadjo.components.settings.SettingsManager;
import com.ralrivel.hadjo.components.settings.UserSettingsManager;
import com.ralrivel.hadjo.components.settings.WorkspaceManager;
import com.ralrivel.hadjo.model.cluster.ClusterNode;
import com.ralrivel.hadjo.model.cluster.InstallableSoftware;
import com.ralrivel.hadjo.model.cluster.Software;
import com.ralrivel.hadjo.util.FileCopyRemote;
import com.ralrivel.hadjo.util.SoftwareConfigurator;
import com.ralrivel.hadjo.util.SoftwareUtils;
import com.ralrivel.hadjo.util.WorkspaceUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class ClusterImageBuilderDockerLocalFileImpl extends ClusterImageBuilderDockerImpl {

  /**
   * Base image written on the FROM line; must be set before generateDockerfileContent runs.
   */
  private String imageCreateFrom;

  private boolean imageCleanOnSuccess = false;

  public ClusterImageBuilderDockerLocalFileImpl(UserSettingsManager userSettingsManager,
      SettingsManager settingsManager, WorkspaceManager workspaceManager,
      ContainerManager containerManager, ClusterManager clusterManager) {
    super(containerManager, userSettingsManager, settingsManager,clusterManager);
  }

  @Override
  protected String getImageName() {
    return WorkspaceUtils.getActiveWorkspaceImageName();
  }

  public void setImageCreateFrom(String imageCreateFrom) {
    this.imageCreateFrom = imageCreateFrom;
  }

  public void setImageCleanOnSuccess(String imgCleanOnSuccess) {
    // Only the exact string "true" enables cleanup; null, "TRUE" or "yes" all leave it false.
    this.imageCleanOnSuccess = imgCleanOnSuccess != null && imgCleanOnSuccess.equals("true");
  }

  @Override
  protected boolean isCleanOnSuccessImageSetupFiles() {
    return imageCleanOnSuccess;
  }

  @Override
  protected String generateDockerfileContent() {
    // Checked first so a missing base image fails before any environment lookup or text is built.
    Objects.requireNonNull(imageCreateFrom, "imageCreateFrom is not yet configured");
    String osUser = clusterManager.getEnvironment().getOsClusterUser();
    String osGroup = clusterManager.getEnvironment().getOsClusterGroup();
    StringBuilder content = new StringBuilder();
    // @formatter:off
    content.append("FROM ").append(imageCreateFrom).append("\n");
    content.append("MAINTAINER ").append(getImageMaintainer()).append("\n");
    content.append("RUN mkdir -p " + SoftwareConfigurator.getSoftwareBaseDirectory(osUser) + " && "
        + "mkdir /home/" + osUser + "/.ssh && "
        + "mkdir /var/run/sshd").append("\n");
    // OS User
    content.append("RUN useradd -d /home/" + osUser + " -s /bin/bash " + osUser).append("\n");
    
    content.append("RUN groupadd ").append(osGroup).append("\n");
    
    // The passwords are the environment's, each line quoted as one shell argument.
    content.append("RUN echo " + FileCopyRemote.shellQuote("root:" + clusterManager.getEnvironment().getOsRootUserPassword()) + " | chpasswd").append("\n");
    content.append("RUN echo " + FileCopyRemote.shellQuote(osUser + ":" + clusterManager.getEnvironment().getOsClusterUserPassword()) + " | chpasswd").append("\n");
    
    // Copies the files under os/user in the build context into the home directory; the next RUN
    // expects .profile, start-all.sh and stop-all.sh among them, and any missing one fails the
    // chained chmod.
    content.append("ADD os/user/* /home/" + osUser + "/").append("\n");
    content.append("RUN chmod +x /home/" + osUser + "/.profile && "
        + "chmod +x /home/" + osUser + "/start-all.sh && "
        + "chmod +x /home/" + osUser + "/stop-all.sh").append("\n");
    
    content.append("ADD os/ssh_user/* /home/" + osUser + "/.ssh/").append("\n");
   
    // SOFTWARE
    content.append("# OS Software").append("\n");
    
    content.append("# Install Software with cURL download").append("\n");
    // The COPY is emitted only when the local install directory has entries, because a COPY whose
    // glob matches nothing fails the build. The configuration archives extracted later from the
    // install directory arrive through this copy.
    if (!isLocalDockerInstallDirEmpty()) {
      content.append("COPY install/* "
          + SoftwareConfigurator.getSoftwareBaseDirectory(osUser) + "/install/").append("\n");
    }
    
    // Everything from package install to cleanup shares one RUN. As a result, the install
    // directory, /tmp contents and apt lists it deletes at the end never persist in an earlier
    // image layer. Configuration archives are extracted only after all software archives are
    // unpacked.
    content.append("RUN echo \"Downloading and installing software...\"")
        .append(" && apt-get update && apt-get install -y --no-install-recommends "
            + "net-tools sudo openssh-client openssh-server curl")
        .append(makeSoftwareDownloadsWithCurlAndExtract(osUser))
        .append( " && echo \"Apply software configuration...\"")
        .append(makeSoftwareApplyConfigs(osUser))
        .append(" && rm -rf " + SoftwareConfigurator.getSoftwareBaseDirectory(osUser) + "/install"
            + " && rm -rf /tmp/* && apt-get remove -y curl && apt-get clean && rm -rf /var/lib/apt/lists/*")
        .append(" && chown -R " + osUser + ":" + osGroup + " /home/" + osUser)
        .append("\n");

    
    // Sudoers
    content.append("# OS Security").append("\n");
    content.append("RUN usermod -a -G sudo " + osUser + " && usermod -a -G " + osGroup + " " + osUser).append("\n");
    // The single > replaces the whole sudoers file with this one rule.
    content.append("RUN echo \""+ osUser +" ALL=(ALL) NOPASSWD:ALL\" > /etc/sudoers").append("\n");
    content.append("# SSH Server config").append("\n");
    content.append("ADD os/ssh_system/* /etc/ssh/").append("\n");
    // Host keys come from os/ssh_system; because the chmods are chained with &&, a missing key
    // file fails the build.
    content.append("RUN chmod 600 /etc/ssh/ssh_host_dsa_key && "
        + "chmod 600 /etc/ssh/ssh_host_ecdsa_key && "
        + "chmod 600 /etc/ssh/ssh_host_ed25519_key && "
        + "chmod 600 /etc/ssh/ssh_host_rsa_key").append("\n");
    
    // SSH client config
    content.append("# SSH Client config").append("\n");
    content.append("RUN chmod 700 /home/" + osUser + "/.ssh && "
        + "chmod 600 /home/" + osUser + "/.ssh/id_rsa && "
        + "chmod 600 /home/" + osUser + "/.ssh/authorized_keys && "
        + "chmod 600 /home/" + osUser + "/.ssh/known_hosts && "
        + "chmod 644 /home/" + osUser + "/.ssh/id_rsa.pub").append("\n");
    
    content.append("# Mounted Volume Config").append("\n");
    // The mount directory from the cluster environment is created first and then declared as a
    // volume.
    content.append("RUN mkdir ").append(clusterManager.getEnvironment().getOsMountDirectory()).append("\n");
    content.append("VOLUME [\""+clusterManager.getEnvironment().getOsMountDirectory()+"\"]").append("\n");
    
    // Cleanup
    content.append("# Cleanup").append("\n");

    // Set after all root-level steps; ENTRYPOINT then runs start-all.sh as this user from its home
    // directory.
    content.append("USER ").append(osUser).append("\n");
    // Exported to every process in the container, so software inside that reads this variable
    // picks it up.
    content.append("ENV LOG4J_FORMAT_MSG_NO_LOOKUPS=true").append("\n");
    
    content.append("WORKDIR /home/").append(osUser).append("\n");
    content.append("ENTRYPOINT [\"bash\", \"/home/").append(osUser).append("/start-all.sh\"]").append("\n");

    return content.toString();
    // @formatter:on
  }
  
  /**
   * Starts with a space and adds one tar fragment per configurable selected software; with none it
   * returns just " ", which leaves the RUN chain valid.
   */
  private String makeSoftwareApplyConfigs(String osUser) {
    StringBuilder content = new StringBuilder(" ");
    Collection<ClusterNode> clusterNodes = clusterManager.getClusterNodes();
    Collection<InstallableSoftware> uniqueSoftware = SoftwareUtils.getUniqueUserSelectedInstallableSoftware(clusterNodes);
    uniqueSoftware.stream()
    .filter(is -> is.isConfigurable())
    .forEach(is -> appendExtractSoftwareConfigs(is, osUser, content));
    return content.toString();
  }
  
  /**
   * Emits every mkdir before any download, then one curl-and-untar per software; with no selected
   * software it returns an empty string and the RUN chain goes straight to configuration.
   */
  private String makeSoftwareDownloadsWithCurlAndExtract(String osUser) {
    StringBuilder content = new StringBuilder();
    
    Collection<ClusterNode> clusterNodes = clusterManager.getClusterNodes();
    Collection<InstallableSoftware> uniqueSoftware = SoftwareUtils.getUniqueUserSelectedInstallableSoftware(clusterNodes);
    
    // Two software entries that map to the same directory name produce a single mkdir, since plain
    // mkdir fails on an existing directory and would break the chain.
    Set<String> alreadyMadeDirSet = new HashSet<>();
    uniqueSoftware.stream()
      .forEach(is -> appendMakeSoftwareDir(is, alreadyMadeDirSet, osUser, content));

    uniqueSoftware.stream()
        .forEach(is -> appendDownloadSoftwareWithCurlAndExtract(is, osUser, content));
    
    return content.toString();
  }
  
  /**
   * The archive is streamed from the download URL straight into tar (gzip, extract) under that
   * software's directory, so no archive file is kept; -s silences curl's progress output.
   */
  private static void appendDownloadSoftwareWithCurlAndExtract(InstallableSoftware is, String osUser, StringBuilder builder) {
    builder.append(" && curl -s ").append(is.getDownloadUrl());
    builder.append(" | tar zx ");
    builder.append(" -C ").append(SoftwareConfigurator.getSoftwareBaseDirectory(osUser, is));
    builder.append(" && echo '").append(is.asName()). append(" is downloaded and extracted...'");
  }
  
  private static void appendMakeSoftwareDir(Software is, Set<String> alreadyMadeDirSet, String osUser, StringBuilder builder) {
    String dirName = SoftwareUtils.toSoftwareDirectoryName(is);
    if (alreadyMadeDirSet.contains(dirName)) {
      return;
    }
    builder.append(" && mkdir ").append(SoftwareConfigurator.getSoftwareBaseDirectory(osUser)).append('/').append(dirName);
    alreadyMadeDirSet.add(dirName);
  }
  
  /**
   * Resolves the configuration archive on the host while the text is generated. A missing file or
   * an IOException stops generation with an unchecked exception instead of emitting a step that
   * fails later. For an archive named conf.tar the fragment reads " && tar -xf
   * <base>/install/conf.tar -C <deploy dir>/<softwareConf>/".
   */
  private void appendExtractSoftwareConfigs(InstallableSoftware is, String osUser, StringBuilder builder) {
    String softwareConfigArchName = null;
    try {
      File archConfigFile = getArchiveForSoftwareConfig(is);
      if (!archConfigFile.isFile()) {
        throw new IllegalStateException(
            "The arch config file should be present : " + archConfigFile.getAbsolutePath());
      }
      softwareConfigArchName = archConfigFile.getName();
    } catch (IOException e) {
      log.error("Unable to get archive name due to : " + e.getMessage(), e);
      throw new RuntimeException("Unable to get archive name due to : " + e.getMessage(), e);
    }
    
    builder.append(" && tar -xf ").append(SoftwareConfigurator.getSoftwareBaseDirectory(osUser)).append("/install/").append(softwareConfigArchName);
    builder.append(" -C ").append(SoftwareConfigurator.getSoftwareDeployDirectory(osUser, is)).append("/").append(is.getSoftwareConf()).append("/");
  }
  
  /**
   * Checks the inherited local install directory; zero entries means the install COPY line is left
   * out.
   */
  private boolean isLocalDockerInstallDirEmpty() {
    return dockerInstallSoftwareDir.list().length == 0;
  }

}
