package com.amazon.kso.blackbird.arcus;

import java.util.ArrayList;

final class BlackbirdArcusManagedProperty$5 extends ArrayList<String>
{

	BlackbirdArcusManagedProperty$5()
	{
		// Each entry is JSON object text with eventName, adRequestContext, hasAdObject and an
		// empty type. The entries are kept as strings and not parsed here.
		add("{\"eventName\": \"ImpressionReportEvent\",\"adRequestContext\": \"LauncherAdRequestContext\",\"hasAdObject\": true,\"type\": \"\" }");
		add("{\"eventName\": \"ImpressionReportEvent\",\"adRequestContext\": \"EpgAdRequestContext\",\"hasAdObject\": true,\"type\": \"\" }");
		add("{\"eventName\": \"ClickReportEvent\",\"adRequestContext\": \"LauncherAdRequestContext\",\"hasAdObject\": true,\"type\": \"\" }");
		add("{\"eventName\": \"ClickReportEvent\",\"adRequestContext\": \"EpgAdRequestContext\",\"hasAdObject\": true,\"type\": \"\" }");
		add("{\"eventName\": \"MeasurablePixelReportEvent\",\"adRequestContext\": \"LauncherAdRequestContext\",\"hasAdObject\": true,\"type\": \"\" }");
	}
}
