// Stand-in for the fitbit4j client library (com.fitbit.api), written for this project.
package com.fitbit.api.model;

public enum APIFormat {
    JSON("json");

    private final String extension;

    APIFormat(String extension) {
        this.extension = extension;
    }

    public String getExtension() {
        return extension;
    }
}
