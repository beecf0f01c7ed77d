/*
 * Receives the whole name-to-address map after each add or remove.
 */
package ch.feller.common.communication.zeptrion;

import java.util.Map;

public interface MdnsDiscoveryDelegate
{
	public void didUpdateResolvedServices(Map<String, String> resolvedServices);
}
