package com.amazon.kso.blackbird.arcus;

import com.amazon.kso.blackbird.util.AmazonRegion;

import java.util.HashMap;

final class BlackbirdArcusManagedProperty$8 extends HashMap<String, String>
{

	BlackbirdArcusManagedProperty$8()
	{
		// NA, EU and FE have registration URLs; CN has no entry, so get returns null.
		put(AmazonRegion.NA.getName(), "https://register-na.example/RegisterOAuth");
		put(AmazonRegion.EU.getName(), "https://register-eu.example/RegisterOAuth");
		put(AmazonRegion.FE.getName(), "https://register-fe.example/RegisterOAuth");
	}
}
