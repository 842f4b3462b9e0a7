/*
 * Builds a Minerva MetricEvent from a MinervaMetricDef. The event is created with the fixed group
 * id and the def's schema id, and it gets the def's sampling rate only when that rate is zero or
 * more. Typed dimensions are copied first, then string dimensions converted to a matching type,
 * then the def's predefined keys, and finally DEVICE_TYPE. Every dimension key is lower-cased
 * before it is added.
 */
package com.amazon.kso.blackbird.minerva;

import com.amazon.minerva.client.api.MetricEvent;
import com.amazon.minerva.client.api.Predefined;

import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Provides methods to transform {@link MinervaMetricDef} to {@link MetricEvent}.
 */
class MinervaMetricsUtil {

	/**
	 * Minerva metric event requires a valid metric group id associated with
	 * Blackbird.
	 */
	private static final String METRIC_GROUP_ID = "67nx0jga";
	private static final String FALSE = "false";
	private static final String TRUE = "true";
	private static final String DECIMAL = ".";

	/**
	 * Region that Minerva will use to send metrics.
	 */
	static final String REGION = "us-east-1";

	private static void addDimensions(final MinervaMetricDef metricDef, final MetricEvent metricEvent) {
		for (final Map.Entry<MinervaMetricDimensions, Object> entry : metricDef.dimensions.entrySet()) {
			final Object value = entry.getValue();

			// The value's runtime type picks the add method; values of any type other than Double,
			// Long, String or Boolean are skipped silently.
			if (value instanceof Double) {
				metricEvent.addDouble(entry.getKey().getDimension().toLowerCase(), (Double) value);
			} else if (value instanceof Long) {
				metricEvent.addLong(entry.getKey().getDimension().toLowerCase(), (Long) value);
			} else if (value instanceof String) {
				metricEvent.addString(entry.getKey().getDimension().toLowerCase(), (String) value);
			} else if (value instanceof Boolean) {
				metricEvent.addBoolean(entry.getKey().getDimension().toLowerCase(), (Boolean) value);
			}
		}
	}

	private static void addStringDimensions(final MinervaMetricDef metricDef, final MetricEvent metricEvent) {
		for (final Map.Entry<String, String> entry : metricDef.stringDimensions.entrySet()) {
			final String value = entry.getValue();
			// The type is inferred from the text: "42" goes to addLong, "4.2" or "4." go to
			// addDouble, and "True" or "FALSE" go to addBoolean. Anything else, such as "-5" or
			// "1e3", goes to addString, because the numeric pattern allows no sign or exponent.
			if (isNumeric(value)) {
				if (StringUtils.contains(value, DECIMAL)) {
					metricEvent.addDouble(entry.getKey().toLowerCase(), Double.parseDouble(value));
				} else {
					// A digit run past the range of long makes Long.parseLong throw
					// NumberFormatException, which propagates out of createMinervaMetricEvent.
					metricEvent.addLong(entry.getKey().toLowerCase(), Long.parseLong(value));
				}
			} else if (StringUtils.equalsIgnoreCase(value, TRUE) || StringUtils.equalsIgnoreCase(value, FALSE)) {
				metricEvent.addBoolean(entry.getKey().toLowerCase(), Boolean.parseBoolean(value));
			} else {
				metricEvent.addString(entry.getKey().toLowerCase(), value);
			}
		}
	}

	/**
	 * Creates a {@link MetricEvent}
	 *
	 * @param metricDef
	 *            definition of metric to emit.
	 *
	 * @return minerva metric event
	 */
	static MetricEvent createMinervaMetricEvent(final MinervaMetricDef metricDef) {
		final MetricEvent metricEvent;
		// A negative sampling rate selects the two-argument constructor, so the event keeps
		// MetricEvent's own default sampling.
		if (metricDef.getSamplingRate() >= 0) {
			metricEvent = new MetricEvent(METRIC_GROUP_ID, metricDef.getSchemaId(), metricDef.getSamplingRate());
		} else {
			metricEvent = new MetricEvent(METRIC_GROUP_ID, metricDef.getSchemaId());

		}

		addDimensions(metricDef, metricEvent);
		addStringDimensions(metricDef, metricEvent);
		for (final Predefined pk : metricDef.predefinedKeys) {
			metricEvent.addPredefined(pk);
		}
		// DEVICE_TYPE is added on every event, whether or not predefinedKeys already lists it.
		metricEvent.addPredefined(Predefined.DEVICE_TYPE);

		return metricEvent;
	}

	private static boolean isNumeric(final String value) {
		// Pattern.matches must match the whole string: one or more digits, at most one dot, then
		// any number of digits.
		return Pattern.matches("[0-9]+[\\.]?[0-9]*", value);
	}
}
