// Stand-in for the fitbit4j client library (com.fitbit.api), written for this project.
package com.fitbit.api;

import com.fitbit.api.model.APIFormat;
import com.fitbit.api.model.APIVersion;

public class APIUtil {
    /** base + "/1" + path + ".json" for BETA_1 and JSON. */
    public static String contextualizeUrl(String baseUrl, APIVersion version, String path, APIFormat format) {
        return baseUrl + "/" + version.getVersion() + path + "." + format.getExtension();
    }
}
