/*
 * Reads YARN logs from the host-side Hadoop logs directories of the cluster nodes. Listing scans
 * the master's resourcemanager log for application IDs. Fetching one application gathers the
 * matching lines from the master's resourcemanager log and from every other node's nodemanager
 * log, parses each line into a NodeLogLine, sorts them by timestamp and passes them to the
 * injected YarnLogContent for rendering. All three collaborators are set through setters and must
 * be set before either public method is called.
 */
package com.ralrivel.hadjo.components.cluster.log;

import com.ralrivel.hadjo.components.cluster.ClusterManager;
import com.ralrivel.hadjo.components.settings.WorkspaceManager;
import com.ralrivel.hadjo.model.cluster.ClusterNode;
import com.ralrivel.hadjo.model.cluster.InstallableSoftware;
import com.ralrivel.hadjo.util.IoUtils;
import com.ralrivel.hadjo.util.SoftwareUtils;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Scanner;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class ClusterApplicationLogDataLocalHadoopLogImpl implements ClusterApplicationLogData {
	
	private static final Logger log = Logger.getLogger(ClusterApplicationLogDataLocalHadoopLogImpl.class);
	
	private ClusterManager clusterManager;
	private WorkspaceManager workspaceManager;
	private YarnLogContent yarnLogContent;
	
	
	@Override
	public List<String> getApplicationIDs() {
		File rmLogFile = getExistingResourceManagerLogFile();
		// Returns null, not an empty list, when the master node, its Hadoop entry, its logs
		// directory or a matching file is absent.
		if (rmLogFile == null) return null;
		return findAppIdsInFile(rmLogFile);
	}
	
	@Override
	public String getApplicationLogData(String appId) {
		List<NodeLogLine> allLogLines = new ArrayList<>();
		// 1. Collect log lines from all cluster nodes
		clusterManager.getClusterNodes().stream().forEach(cn -> {
			// Nodes without a matching log file are skipped, so the result may cover only some of
			// the nodes.
			File rmOrNmFile = getExistingLogFile(cn, cn.isMaster() ? "resourcemanager" : "nodemanager");
			if (rmOrNmFile != null) {
				allLogLines.addAll(explodeToLines(appId, cn.isMaster(), cn.getName(), rmOrNmFile));
			}
		});
		// 2. Sort them by log datetime
		orderByDateAsc(allLogLines);
		
		// 3. Generate content
		return yarnLogContent.generateContent(appId, allLogLines);
	}
	
	public void setClusterManager(ClusterManager clusterManager) {
		this.clusterManager = clusterManager;
	}
	
	public void setWorkspaceManager(WorkspaceManager workspaceManager) {
		this.workspaceManager = workspaceManager;
	}
	
	public void setYarnLogContent(YarnLogContent yarnLogContent) {
		this.yarnLogContent = yarnLogContent;
	}
	

    private File getExistingResourceManagerLogFile() {
    	return getExistingLogFile(clusterManager.getMasterNode(), "resourcemanager");
	}
	
    private File getExistingLogFile(ClusterNode cn, String namePatternLowerCase) {
	    if (cn == null) return null;
	    
	    // Only a node whose software list has an entry named "Apache Hadoop" has a logs directory
	    // to search.
	    Optional<InstallableSoftware> opt = cn.getSoftwareList().stream().filter(is -> is.getSoftwareName().equals("Apache Hadoop")).findFirst();
	    if (!opt.isPresent()) return null;
	    
	    String path = SoftwareUtils.getSoftwareLogsDirectoryHostOS(clusterManager.getEnvironment(), workspaceManager.getActiveWorkspace(), cn, opt.get());
	    File logDir = new File(path);
	    if (!logDir.isDirectory()) return null;
	    
	    // Takes the first file whose lower-cased name contains the pattern and ends in .log.
	    // Because listFiles returns files in no defined order, the choice among several candidates
	    // is arbitrary.
	    Optional<File> logFile = Arrays.asList(logDir.listFiles((dir, name) -> name.toLowerCase().contains(namePatternLowerCase) && name.toLowerCase().endsWith(".log"))).stream().findFirst();
	    return  logFile.isPresent() ? logFile.get() : null;
	}

    private void orderByDateAsc(List<NodeLogLine> allLogLines) {
    	// Lines with unparseable datetime come first
    	Collections.sort(allLogLines, Comparator.comparing(NodeLogLine::getLogDateTime, Comparator.nullsFirst(Comparator.naturalOrder())));
	}

	private List<NodeLogLine> explodeToLines(String appId, boolean isMaster, String nodeName, File file) {
	    // Dropping the prefix lets related IDs match as well: for application_1234567_0001 the
	    // search text 1234567_0001 also hits container_1234567_0001_01_000002 and
	    // appattempt_1234567_0001_000001.
	    String searchFor = appId.replace("application_", "");
    	List<String> lines = lookupLines(file, line -> line.contains(searchFor) ? line : null);
	    return lines.stream().map(line -> parseLine(line, isMaster, nodeName)).collect(Collectors.toList());
	}
	
	private static NodeLogLine parseLine(String line, boolean isMaster, String nodeName) {
		NodeLogLine nll = new NodeLogLine(isMaster, nodeName);
		// Expects space-separated fields. The first two tokens form the timestamp and the next two
		// are skipped. The remaining tokens are rejoined with single spaces, which leaves a
		// trailing space. A line of fewer than four tokens, such as a continuation line, is kept
		// whole with no timestamp.
		StringTokenizer st = new StringTokenizer(line, " ");
		if (st.countTokens() < 4) {
			nll.setContent(line);
			return nll;
		}
		nll.setLogDateTime(parseDateTime(st.nextToken() + " " + st.nextToken()));
    	st.nextToken();
    	st.nextToken();
      	StringBuilder content = new StringBuilder();
		while (st.hasMoreTokens()) {
			content.append(st.nextToken()).append(' ');
		}
		nll.setContent(content.toString());
		
		return nll;
    }



	private static LocalDateTime parseDateTime(String dateTimeStr) {
	    LocalDateTime ldt = null;
		try {
			ldt = LocalDateTime.parse(dateTimeStr, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS"));
		} catch(Exception e) {
			log.error("Unable to parse to LocalDateTime string \"" + dateTimeStr + "\"");
			// Fail-safe escape: retry without the milliseconds part
			try {
				String failSafePattern = "yyyy-MM-dd HH:mm:ss";
				// The fallback pattern string is 19 characters long, the length of a timestamp
				// with seconds precision, so cutting to it drops a trailing ",SSS". If this parse
				// also fails, the method returns null.
				if (dateTimeStr.length() > failSafePattern.length()) {
					dateTimeStr = dateTimeStr.substring(0, failSafePattern.length());
				}
				ldt = LocalDateTime.parse(dateTimeStr, DateTimeFormatter.ofPattern(failSafePattern));
			} catch(Exception e1) {
				log.error("Unable to fail-safe parse to LocalDateTime string \"" + dateTimeStr + "\"");
			}
		}
		return ldt;
	}

	private static List<String> findAppIdsInFile(File rmLogFile) {
    	Set<String> appIds = new HashSet<>();
    	// The set removes IDs that repeat across many lines; only the first match on each line is
    	// taken.
    	appIds.addAll(lookupLines(rmLogFile, line -> getAppId(line)));
    	// Return ordered ids-only as list
    	List<String> list = new ArrayList<>(appIds);
    	// Sorts as plain strings, so the order follows the characters of the IDs.
    	Collections.sort(list);
    	return list;
    }
    
    /**
     * Requires at least seven digits, an underscore and at least one more digit, for example
     * application_1234567_1.
     */
    private static final Pattern patternAppIds = Pattern.compile("application_[0-9]{7,}_[0-9]{1,}");
    
    private static String getAppId(String line) {
    	Matcher matcher = patternAppIds.matcher(line);
    	if (matcher.find()) return matcher.group(0);
    	return  null;
    }
    
    private static List<String> lookupLines(File file, Function<String, String> finderFunc) {
    	Scanner sc = null;
    	List<String> lines = new ArrayList<>();
    	try {
    		sc = new Scanner(file);
    		while(sc.hasNextLine()) {
	      		String line = sc.nextLine();
	      		String found = finderFunc.apply(line);
	      		if (found != null) lines.add(found);
	    	}
    	} catch (Exception e) {
    		// Any read failure becomes an unchecked exception carrying the file path; only the
    		// cause's message is kept, not the cause itself.
    		throw new RuntimeException("Unable to scan file \"" + file.getAbsolutePath() + "\" : " + e.getMessage());
    	} finally {
    		// Closing in finally releases the file even when scanning or the finder throws.
    		IoUtils.close(sc);
    	}
    	return lines;
    }

}
