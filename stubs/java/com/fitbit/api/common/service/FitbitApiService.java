// Stand-in for the fitbit4j client library (com.fitbit.api), written for this project.
package com.fitbit.api.common.service;

import org.joda.time.LocalDate;

public class FitbitApiService {
    /** The date of an ISO yyyy-MM-dd string, or null when there is none or it doesn't parse. */
    public static LocalDate getValidLocalDateOrNull(String date) {
        if (date == null) {
            return null;
        }
        try {
            return LocalDate.parse(date);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
