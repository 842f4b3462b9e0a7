package com.amazon.kso.blackbird.arcus;

import java.util.ArrayList;

/**
 * Starts empty; holds strings in a mutable ArrayList.
 */
final class BlackbirdArcusManagedProperty$11 extends ArrayList<String>
{
}
