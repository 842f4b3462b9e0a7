// Stand-in for the PMET metric priority.
package com.amazon.client.metrics;

public enum Priority {
    NORMAL
}
