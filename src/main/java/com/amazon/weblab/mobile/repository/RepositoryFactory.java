package com.amazon.weblab.mobile.repository;

import com.amazon.weblab.mobile.cache.ICachePolicy;

/**
 * Makes the repository of a client.
 */
public final class RepositoryFactory {

    private RepositoryFactory() {
    }

    /**
     * @param type        the saved form
     * @param directory   the directory the repository is saved in
     * @param identifier  the client identifier, which names the saved file
     * @param cachePolicy the policy deciding which assignments are still valid
     */
    public static IRepository createRepository(RepositoryType type, String directory, String identifier,
                                               ICachePolicy cachePolicy) {
        return new FileRepository(type, directory, identifier, cachePolicy);
    }
}
