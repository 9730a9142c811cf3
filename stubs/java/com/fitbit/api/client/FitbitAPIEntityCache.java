// Stand-in for the fitbit4j client library (com.fitbit.api), written for this project.
package com.fitbit.api.client;

/** The callers only create and hand over an entity cache; nothing is cached in it. */
public interface FitbitAPIEntityCache {
}
