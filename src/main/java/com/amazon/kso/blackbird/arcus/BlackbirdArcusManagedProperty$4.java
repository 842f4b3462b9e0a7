package com.amazon.kso.blackbird.arcus;

import java.util.ArrayList;

final class BlackbirdArcusManagedProperty$4 extends ArrayList<String>
{

	BlackbirdArcusManagedProperty$4()
	{
		// Two event names, kept in insertion order in a mutable list.
		add("ImpressionReportEvent");
		add("ClickReportEvent");
	}
}
