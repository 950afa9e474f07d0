/*
 * Snapshot of a cluster's layout: one master node plus slave nodes keyed by name. Each node is
 * accepted only if its master flag fits the role it is added as. The getters return names and
 * addresses as sorted read-only lists, and toString combines the master with the sorted slave
 * names.
 */
package com.ralrivel.hadjo.model.cluster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class ClusterInfoSummary
{
	private ClusterNode			master;
	/**
	 * Keyed by node name, so adding a second slave with the same name replaces the first one.
	 */
	private Map<String, ClusterNode>	slavesMap	= new HashMap<>();

	public String getMasterName()
	{
		return master == null ? null : master.getName();
	}

	public String getMasterIp()
	{
		return master == null ? null : master.getIp();
	}

	public void addMaster(ClusterNode master)
	{
		if (master != null && master.isMaster())
		{
			this.master = master;
		}
		else
		{
			// Also thrown for null, so a slave node can never be stored as the master.
			throw new IllegalArgumentException("Not a valid master : " + master);
		}

	}

	public List<String> getSlaveNamesSorted()
	{
		List<String> slaveNames = new ArrayList<String>(slavesMap.keySet());
		Collections.sort(slaveNames);
		return Collections.unmodifiableList(slaveNames);
	}

	public List<String> getSlaveIpsSorted()
	{
		// Sorted as plain strings, so an address ending in ".10" comes before one ending in ".9".
		// A slave without an address can make the sort throw NullPointerException.
		List<String> slaveIps = slavesMap.values().stream()
			.map(cn -> cn.getIp()).collect(Collectors.toList());
		Collections.sort(slaveIps);
		return Collections.unmodifiableList(slaveIps);
	}

	public void addSlave(ClusterNode slave)
	{
		if (slave != null && !slave.isMaster())
		{
			slavesMap.put(
				Objects.requireNonNull(slave.getName(),
					"Slave has no name assigned"), slave);
		}
		else
		{
			throw new IllegalArgumentException("Not a valid slave : " + slave);
		}
	}

	/**
	 * Unlike getSlaveIpsSorted, this orders by the numeric last octet, so ".9" comes before ".10".
	 */
	public List<ClusterNode> getSlaveNodesIpsSorted()
	{
		List<ClusterNode> slaveNodes = new ArrayList<>(slavesMap.values());
		Collections.sort(slaveNodes, ClusterNode.ipAddressComparator());
		return Collections.unmodifiableList(slaveNodes);
	}

	public ClusterNode getMasterNode()
	{
		return master;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append(getClass().getSimpleName()).append(" [masterName=");
		builder.append(getMasterName());
		builder.append(", masterIp=");
		builder.append(getMasterIp());
		builder.append(", slaves=");
		builder.append(getSlaveNamesSorted());
		builder.append("]");
		return builder.toString();
	}

}
