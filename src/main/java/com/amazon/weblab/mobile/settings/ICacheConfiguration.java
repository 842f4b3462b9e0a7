package com.amazon.weblab.mobile.settings;

import com.amazon.weblab.mobile.repository.RepositoryType;

/**
 * A configuration that chooses the form of the saved repository.
 */
public interface ICacheConfiguration {

    RepositoryType getRepositoryType();
}
