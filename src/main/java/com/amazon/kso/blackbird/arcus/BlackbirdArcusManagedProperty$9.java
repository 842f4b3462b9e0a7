package com.amazon.kso.blackbird.arcus;

import java.util.HashMap;

final class BlackbirdArcusManagedProperty$9 extends HashMap<String, String>
{

	BlackbirdArcusManagedProperty$9()
	{
		// Fixed string keys map to site domains; unknown keys return null from get.
		put("ATVPDKIKX0DER", "amazon.com");
		put("A1F83G8C2ARO7P", "amazon.co.uk");
		put("A1PA6795UKMFR9", "amazon.de");
		put("A13V1IB3VIYZZH", "amazon.fr");
		put("A1RKKUPIHCS9HS", "amazon.es");
		put("APJ6JRA9NG5V4", "amazon.it");
		put("A1VC38T7YXB528", "amazon.co.jp");
		put("AAHKV2X7AFYLW", "amazon.cn");
	}
}
