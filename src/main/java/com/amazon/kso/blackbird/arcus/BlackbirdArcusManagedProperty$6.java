package com.amazon.kso.blackbird.arcus;

import java.util.ArrayList;

final class BlackbirdArcusManagedProperty$6 extends ArrayList<String>
{

	BlackbirdArcusManagedProperty$6()
	{
		// Holds a single action string in a mutable list.
		add("com.amazon.mshop.ACTION_PRELOAD");
	}
}
