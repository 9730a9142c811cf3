// Stand-in for the fitbit4j client library (com.fitbit.api), written for this project.
package com.fitbit.api.client.http;

public class PostParameter {
    final String name;
    final String value;

    public PostParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
