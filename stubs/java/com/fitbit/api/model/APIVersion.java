// Stand-in for the fitbit4j client library (com.fitbit.api), written for this project.
package com.fitbit.api.model;

public enum APIVersion {
    BETA_1("1");

    private final String version;

    APIVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
