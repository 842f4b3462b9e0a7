package com.amazon.kso.blackbird.arcus;

import com.amazon.kso.blackbird.util.AmazonRegion;

import java.util.HashMap;

final class BlackbirdArcusManagedProperty$2 extends HashMap<String, String>
{

	BlackbirdArcusManagedProperty$2()
	{
		put(AmazonRegion.NA.getName(), "https://telemetry-na.example");
		put(AmazonRegion.EU.getName(), "https://telemetry-eu.example");
		put(AmazonRegion.FE.getName(), "https://telemetry-fe.example");
		// CN shares the NA host; all four regions have an entry.
		put(AmazonRegion.CN.getName(), "https://telemetry-na.example");
	}
}
