/*
 * Derives IPv4 addresses by working only on the last octet. Addresses are split into their first
 * three octets and the last one, anything StringUtils.isIpAddressCompliant refuses is rejected,
 * and one of the two parts is then reused or replaced. Ranges are reduced to their first address,
 * so membership and mapping compare just the first three octets; the mask after '/' is dropped and
 * never evaluated. Invalid input yields an empty string, false or 0 rather than an exception.
 */
package com.ralrivel.hadjo.util;

/**
 * Network utility for basic and simple logical control.
 * 
 * 
 */
public final class NetworkUtils {

	private NetworkUtils() {
	}

	/**
	 * Get next logical ip address. Only last octet will be incremented and
	 * returned if the given ip is correct.
	 * 
	 * 
	 * @param ipAddress
	 *            the IP from which the next one is calculated
	 * @return next IP, or empty string if the given IP ends in 255 or is not compliant
	 *         {@link StringUtils#isIpAddressCompliant(String)}
	 */
	public static String getNextIp(String ipAddress) {
		String splitted[] = splitByLastOctetFromIp(ipAddress);
		if (splitted == null) {
			return "";
		}
		int lastOctet = getIpLastOctet(ipAddress);
		return lastOctet < 255 ? splitted[0] + "." + (lastOctet + 1) : "";
	}

	/**
	 * Get the first logical ip address from the given range, e.g: 192.168.2.1
	 * from this range: 192.168.2.32/04 (that range has mask). Currently returns
	 * same first three octets and 1 in the last octet.
	 * 
	 * Range may be given without mask, e.g: 192.168.2.32
	 * 
	 * @param ipRange
	 *            range to check
	 * @return only first IP address if the given range is correct, else empty
	 *         string
	 */
	public static String getFirstIpFromRange(String ipRange) {
		// first mask, if any
		int idxMask = ipRange == null ? 0 : ipRange.lastIndexOf('/');
		if (idxMask > 0) {
			ipRange = ipRange.substring(0, idxMask);
		}
		String splitted[] = splitByLastOctetFromIp(ipRange);
		if (splitted == null) {
			return "";
		}
		return splitted[0] + ".1";
	}

	/**
	 * Get logical ip of the given <code>ipAddress</code> with the range
	 * <code>ipRange</code>. The range should compliant to
	 * {@link NetworkUtils#isIpInRange(String, String)}
	 * 
	 * @param ipAddress
	 *            in the output same last octet of the given ip address
	 * @param ipRange
	 *            in the format, e.g: 192.168.2.32/04
	 * @return the expected IP according logic, if no errors
	 */
	public static String getIpFromRange(String ipAddress, String ipRange) {
		String[] ip1 = splitByLastOctetFromIp(ipAddress);
		String[] ip2 = splitByLastOctetFromIp(getFirstIpFromRange(ipRange));
		if (ip1 == null || ip2 == null) {
			return "";
		}
		return ip2[0] + "." + ip1[1];
	}

	/**
	 * Check if the given IP is in the same network as the given range, where
	 * only first three octets are taken into account.
	 * 
	 * @param ipAddress
	 *            IP to check if belonging to this range
	 * @param ipRange
	 *            network address in the format, e.g: 192.168.2.32/04
	 * @return true if the given {@code ipAddress} belongs to the
	 *         {@code ipRange} by the first three octets, by checking the
	 *         {@link NetworkUtils#getFirstIpFromRange(String)}
	 */
	public static boolean isIpInRange(String ipAddress, String ipRange) {
		if (!StringUtils.isIpAddressCompliant(ipAddress)) {
			return false;
		}
		ipRange = getFirstIpFromRange(ipRange);
		if (!StringUtils.isIpAddressCompliant(ipRange)) {
			return false;
		}
		int idx = ipRange.lastIndexOf('.');
		int ipIdx = ipAddress.lastIndexOf('.');
		return ipAddress.substring(0, ipIdx).equals(ipRange.substring(0, idx));
	}

	/**
	 * Get the last octet from the IP address.
	 * 
	 * @param ipAddress
	 *            IP address in the IPv4 format.
	 * @return actual last octet or 0 if not compliant
	 */
	public static int getIpLastOctet(String ipAddress) {
		String[] splitted = splitByLastOctetFromIp(ipAddress);
		if (splitted == null) {
			return 0;
		}
		int lastOctet = Integer.parseInt(splitted[1]);
		// Values above 255 are reported as 0, the same as input that fails the compliance check.
		if (lastOctet > 255) {
			return 0;
		}
		return lastOctet;
	}

	/**
	 * Split IP represented as String into number segments of last octet as
	 * integer & to String.
	 * 
	 * @param ipAddress
	 *            IP address in the IPv4 format.
	 * @return array containing as [0]- all octets except last ones & as [1]:
	 *         last octet. [0]='192.168.2', [1]='25'. No bigger range check of
	 *         the last octet need, negative digit also allowed.
	 */
	private static String[] splitByLastOctetFromIp(String ipAddress) {
		if (!StringUtils.isIpAddressCompliant(ipAddress)) {
			// e.g: not compliant, do not modify
			return null;
		}
		String[] toReturn = new String[2];
		int lastOctet = 0;
		int idx = ipAddress.lastIndexOf('.');
		try {
			// The parse catches a last segment that passed the compliance check but is not an int.
			// The octet is rewritten from its parsed value, so leading zeros, if accepted, are
			// dropped.
			lastOctet = Integer.parseInt(ipAddress.substring(idx + 1));
		} catch (Exception e) {
			return null;
		}
		toReturn[0] = ipAddress.substring(0, idx);
		toReturn[1] = Integer.toString(lastOctet);
		return toReturn;
	}

}
