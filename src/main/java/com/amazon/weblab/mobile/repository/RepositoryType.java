package com.amazon.weblab.mobile.repository;

/**
 * Forms of the saved repository: FILE and LAZY keep JSON (LAZY reads each value when first asked
 * for), FLATBUFFERS keeps the model/flatbuffer tables.
 */
public enum RepositoryType {
    FILE,
    LAZY,
    FLATBUFFERS
}
