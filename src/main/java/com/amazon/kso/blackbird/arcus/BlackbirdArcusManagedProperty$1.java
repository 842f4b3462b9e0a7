package com.amazon.kso.blackbird.arcus;

import com.amazon.kso.blackbird.util.AmazonRegion;

import java.util.HashMap;

/**
 * NA, EU, FE and CN all map to "ON"; other region names have no entry.
 */
final class BlackbirdArcusManagedProperty$1 extends HashMap<String, String>
{

	BlackbirdArcusManagedProperty$1()
	{
		put(AmazonRegion.NA.getName(), "ON");
		put(AmazonRegion.EU.getName(), "ON");
		put(AmazonRegion.FE.getName(), "ON");
		put(AmazonRegion.CN.getName(), "ON");
	}
}
