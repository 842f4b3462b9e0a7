package com.amazon.kso.dna;

public final class R {
	private R() { }
}
