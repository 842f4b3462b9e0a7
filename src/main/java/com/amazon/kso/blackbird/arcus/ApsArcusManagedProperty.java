/*
 * Declares the managed settings for bid requests and sync. Each constant has a property name, a
 * default value and a validator. Through IArcusManagedProperty, generic code can read the name,
 * default, validator and groups of any constant.
 */
package com.amazon.kso.blackbird.arcus;

import com.amazon.kso.blackbird.arcus.validators.ArcusRangeValidator;
import com.amazon.kso.blackbird.arcus.validators.ArcusURLValidator;
import com.amazon.kso.blackbird.arcus.validators.ArcusValidator;

public enum ApsArcusManagedProperty implements IArcusManagedProperty {
	// GetBid Configuration
	GET_BID_HTTP_CONNECTION_TIMEOUT(
			"getBidHttpConnectionTimeoutMs",
			200,
			new ArcusRangeValidator<>(Integer.class, 0, 10000)
	),

	GET_BID_HTTP_READ_TIMEOUT(
			"getBidHttpReadTimeoutMs",
			8000,
			new ArcusRangeValidator<>(Integer.class, 0, 10000)
	),

	GET_BID_HTTP_TOTAL_TIMEOUT_DEFAULT(
			"getBidHttpTotalTimeoutDefaultMs",
			1000,
			new ArcusRangeValidator<>(Integer.class, 0, 10000)
	),

	GET_BID_HTTP_TOTAL_TIMEOUT_DELTA(
			"getBidHttpTotalTimeoutDeltaMs",
			0,
			new ArcusRangeValidator<>(Integer.class, 0, 500)
	),

	GET_BID_HTTP_TOTAL_TIMEOUT_MIN(
			"getBidHttpTotalTimeoutMinMs",
			700,
			new ArcusRangeValidator<>(Integer.class, 0, 5000)
	),

	GET_BID_HTTP_TOTAL_TIMEOUT_MAX(
			"getBidHttpTotalTimeoutMaxMs",
			5000,
			new ArcusRangeValidator<>(Integer.class, 5000, 10000)
	),

	GET_BID_MAX_REQUEST_COUNT_PER_APP(
			"getBidMaxRequestCountPerApp",
			3,
			new ArcusRangeValidator<>(Integer.class, 0, 10)
	),

	/**
	 * The default comes from ArcusConstants, and it is checked by a URL validator rather than a
	 * range validator.
	 */
	GET_BID_ENDPOINT(
			"getBidEndpoint",
			ArcusConstants.DEFAULT_GET_BID_URL,
			new ArcusURLValidator()
	),

	// APS Sync
	APS_ARCUS_SYNC_INTERVAL_SECONDS(
			"apsSyncRepeatIntervalSeconds",
			86400,
			new ArcusRangeValidator<>(Integer.class, 60, 86400)
	);

	private String propertyName;
	private Object defaultValue;
	private ArcusValidator validator;
	/**
	 * No constant passes groups, so the varargs parameter gives each constant an empty array.
	 */
	private String[] groups;

	ApsArcusManagedProperty(
			final String propertyName,
			final Object defaultValue,
			final ArcusValidator validator,
			final String... groups) {
		this.propertyName = propertyName;
		this.defaultValue = defaultValue;
		this.validator = validator;
		this.groups = groups;
	}

	/**
	 * Returns Object: an Integer for the numeric constants and a String for GET_BID_ENDPOINT, so
	 * callers must cast according to the property.
	 */
	@Override
	public final Object getDefaultValue() {
		return this.defaultValue;
	}

	@Override
	public final String[] getGroups() {
		// Returns a copy, so callers cannot change the array the enum holds.
		return this.groups.clone();
	}

	@Override
	public final String getPropertyName() {
		return this.propertyName;
	}

	@Override
	public final ArcusValidator getValidator() {
		return this.validator;
	}
}
