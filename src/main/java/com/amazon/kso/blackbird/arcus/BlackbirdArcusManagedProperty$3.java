package com.amazon.kso.blackbird.arcus;

import com.amazon.kso.blackbird.util.AmazonRegion;

import java.util.HashMap;

final class BlackbirdArcusManagedProperty$3 extends HashMap<String, String>
{

	BlackbirdArcusManagedProperty$3()
	{
		// Only NA has an entry; other regions get null from get.
		put(AmazonRegion.NA.getName(), "telemetry-na.example:443");
	}
}
