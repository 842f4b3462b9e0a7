// Stand-in for the PMET data point types: CT a counter, TI a timer.
package com.amazon.client.metrics;

public enum DataPointType {
    CT,
    TI
}
