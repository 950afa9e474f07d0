/*
 * Container instance that adds a master flag, an address and a list of installable software.
 * valuesFrom copies another node's fields and software entries into this node, and newFrom uses it
 * to build a shallow copy. Two comparators order nodes either master-first or by the number after
 * the address's last dot. Equality extends the inherited equality with these three fields.
 */
package com.ralrivel.hadjo.model.cluster;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class ClusterNode
	extends
	ContainerInstance
{
	private static final long													serialVersionUID	= 1969486269050921753L;

	// attributes

	// master or slave flag
	private boolean																isMaster;

	// software
	private final List<InstallableSoftware>	softwareList;

	// Networking
	private String																ip;

	public ClusterNode(boolean isMaster)
	{
		this.isMaster = isMaster;
		// The list is created once here and never replaced; getSoftwareList hands out this live
		// list, so callers change it in place.
		this.softwareList = new ArrayList<>();
	}

	/* accessors */

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public boolean isMaster()
	{
		return isMaster;
	}

	/**
	 * The role can change after construction, here or through valuesFrom, while ClusterInfoSummary
	 * checks the flag only when a node is added.
	 */
	public void setMaster(boolean isMaster)
	{
		this.isMaster = isMaster;
	}

	public List<InstallableSoftware> getSoftwareList()
	{
		return softwareList;
	}

	public void valuesFrom(ClusterNode cn)
	{
		setMaster(cn.isMaster());
		setId(cn.getId());
		setIp(cn.getIp());
		setName(cn.getName());
		setRunningStatus(cn.getRunningStatus());

		// replace collection content
		getSoftwareList().clear();
		// The list was cleared just above rather than replaced, so it keeps its identity. The
		// entries themselves are shared with the source node, not copied.
		getSoftwareList().addAll(cn.getSoftwareList());

	}

	/* built-in */

	@Override
	public int hashCode()
	{
		final int prime = 31;
		// Starts from the inherited hash so it stays consistent with equals, which also begins
		// with super.equals.
		int result = super.hashCode();
		result = prime * result + ((ip == null) ? 0 : ip.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (isMaster ? 1231 : 1237);
		result = prime * result
			+ ((softwareList == null) ? 0 : softwareList.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		ClusterNode other = (ClusterNode) obj;
		if (ip == null)
		{
			if (other.ip != null)
				return false;
		}
		else if (!ip.equals(other.ip))
			return false;
		if (isMaster != other.isMaster)
			return false;
		if (softwareList == null)
		{
			if (other.softwareList != null)
				return false;
		}
		else if (!softwareList.equals(other.softwareList))
			return false;
		return true;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append(getClass().getSimpleName()).append(" [isMaster=");
		builder.append(isMaster);
		builder.append(", name=");
		builder.append(getName());
		builder.append(", ip=");
		builder.append(ip);
		builder.append(", status=");
		builder.append(getRunningStatus());
		builder.append(", softwareList=");
		builder.append("{ ");
		softwareList.stream()
			.forEach(soft -> builder.append(soft.asName()).append(' '));
		builder.append('}');
		builder.append("]");
		return builder.toString();
	}

	/* static factories */

	public static Comparator<ClusterNode> masterFirstComparator()
	{
		// Returns 0 for two masters, for two slaves, or when either node is null, so a stable sort
		// keeps those nodes in their existing order.
		return (ClusterNode o1, ClusterNode o2) ->
		{
			if (o1 != null && o2 != null)
			{
				// sort to have slaves AFTER the master
				if (o1.isMaster() == o2.isMaster())
				{
					return 0;
				}
				return o1.isMaster() ? -1 : 1;
			}

			return 0;
		};
	}

	public static Comparator<ClusterNode> ipAddressComparator()
	{
		return (ClusterNode o1, ClusterNode o2) ->
		{
			// An address ending in ".12" compares as 12. An address with no dot is parsed whole,
			// and a last part that is not an integer makes parseInt throw NumberFormatException.
			if (o1 != null && o2 != null)
			{
				// compare by the last octet of the address, missing address counts as 0
				Integer o1LastOctet = o1.getIp() == null ? 0 : Integer.parseInt(o1.getIp().substring(o1.getIp().lastIndexOf('.') + 1));
				Integer o2LastOctet = o2.getIp() == null ? 0 : Integer.parseInt(o2.getIp().substring(o2.getIp().lastIndexOf('.') + 1));
				
				return o1LastOctet.compareTo(o2LastOctet);
			}
			
			return 0;
		};
	}

	public static ClusterNode newFrom(ClusterNode cn)
	{
		// The master flag goes to the constructor, and valuesFrom then overwrites it together with
		// all the other fields.
		Objects.requireNonNull(cn, "Unable to clone NULL object");

		ClusterNode newNode = new ClusterNode(cn.isMaster());
		newNode.valuesFrom(cn);
		
		return newNode;
	}

}
