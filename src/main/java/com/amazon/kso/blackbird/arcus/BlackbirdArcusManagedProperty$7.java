package com.amazon.kso.blackbird.arcus;

import com.amazon.kso.blackbird.util.AmazonRegion;

import java.util.HashMap;

final class BlackbirdArcusManagedProperty$7 extends HashMap<String, String>
{

	BlackbirdArcusManagedProperty$7()
	{
		// Only NA and EU are covered; FE and CN get null.
		put(AmazonRegion.NA.getName(), "http://ads-na.example/api3");
		put(AmazonRegion.EU.getName(), "http://ads-eu.example/s/api3");
	}
}
