// Stand-in for the fitbit4j client library (com.fitbit.api), written for this project.
package com.fitbit.api.common.model.user;

import com.fitbit.api.common.service.FitbitApiService;

import org.joda.time.LocalDate;
import org.json.JSONObject;

/**
 * The "user" object of the profile response. Gender is MALE, FEMALE or NA; memberSince is null when
 * the profile has none.
 */
public class UserInfo {
    private final String aboutMe;
    private final String avatar;
    private final String city;
    private final String country;
    private final String dateOfBirth;
    private final String displayName;
    private final String distanceUnit;
    private final String encodedId;
    private final String fullName;
    private final String glucoseUnit;
    private final String heightUnit;
    private final String locale;
    private final String nickname;
    private final String state;
    private final String timezone;
    private final String waterUnit;
    private final String weightUnit;
    private final double height;
    private final double strideLengthRunning;
    private final double strideLengthWalking;
    private final double weight;
    private final String gender;
    private final int offsetFromUTCMillis;
    private final LocalDate memberSince;

    public UserInfo(JSONObject json) {
        aboutMe = json.optString("aboutMe");
        avatar = json.optString("avatar");
        city = json.optString("city");
        country = json.optString("country");
        dateOfBirth = json.optString("dateOfBirth");
        displayName = json.optString("displayName");
        distanceUnit = json.optString("distanceUnit");
        encodedId = json.optString("encodedId");
        fullName = json.optString("fullName");
        glucoseUnit = json.optString("glucoseUnit");
        heightUnit = json.optString("heightUnit");
        locale = json.optString("locale");
        nickname = json.optString("nickname");
        state = json.optString("state");
        timezone = json.optString("timezone");
        waterUnit = json.optString("waterUnit");
        weightUnit = json.optString("weightUnit");
        height = json.optDouble("height", 0);
        strideLengthRunning = json.optDouble("strideLengthRunning", 0);
        strideLengthWalking = json.optDouble("strideLengthWalking", 0);
        weight = json.optDouble("weight", 0);
        gender = json.optString("gender", "NA");
        offsetFromUTCMillis = json.optInt("offsetFromUTCMillis");
        memberSince = FitbitApiService.getValidLocalDateOrNull(json.optString("memberSince", null));
    }

    public String getAboutMe() {
        return aboutMe;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDistanceUnit() {
        return distanceUnit;
    }

    public String getEncodedId() {
        return encodedId;
    }

    public String getFullName() {
        return fullName;
    }

    public String getGender() {
        return gender;
    }

    public String getGlucoseUnit() {
        return glucoseUnit;
    }

    public double getHeight() {
        return height;
    }

    public String getHeightUnit() {
        return heightUnit;
    }

    public String getLocale() {
        return locale;
    }

    public LocalDate getMemberSince() {
        return memberSince;
    }

    public String getNickname() {
        return nickname;
    }

    public int getOffsetFromUTCMillis() {
        return offsetFromUTCMillis;
    }

    public String getState() {
        return state;
    }

    public double getStrideLengthRunning() {
        return strideLengthRunning;
    }

    public double getStrideLengthWalking() {
        return strideLengthWalking;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getWaterUnit() {
        return waterUnit;
    }

    public double getWeight() {
        return weight;
    }

    public String getWeightUnit() {
        return weightUnit;
    }
}
