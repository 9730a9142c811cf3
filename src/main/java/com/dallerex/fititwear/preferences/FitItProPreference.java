/*
 * Stores and reads the app's settings and cached user-profile fields as key/value pairs in the
 * default SharedPreferences, with one getter and setter overload pair per key; the getter supplies
 * a fallback when the key is absent. Nearly all accesses go through getPreferenceContext, which
 * keeps the first Context it receives in a static field, so every instance reads and writes the
 * same store whatever context is passed later. The constructor also fills static tables that all
 * instances share: a device-name-to-image map and two index-aligned lists of category images and
 * localized labels. userInfo copies a whole profile by calling the single-field setters in turn.
 * The wear* setters record whether a real value was already stored before they overwrite it, and a
 * stored color-scheme index picks widget resources through three parallel switch tables.
 */
package com.dallerex.fititwear.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fitbit.api.common.model.user.UserInfo;
import com.dallerex.fititwear.R;
import com.dallerex.fititwear.utils.FitItErrorLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.joda.time.LocalDate;

/**
 * Holds no per-instance preference state apart from TAG. The context, lookup maps and category
 * lists are static, so a new instance reuses whatever an earlier instance set up.
 */
public class FitItProPreference {
	/**
	 * Log tag passed to FitItErrorLog.Log_d by the getters and setters that log. It is an instance
	 * field, but it holds the same value in every instance.
	 */
	private String TAG = "FitItPreference";

	/**
	 * Set once, from the first non-null context handed to the constructor or to
	 * getPreferenceContext, and never replaced afterwards. Later contexts passed to the accessors
	 * are ignored once this is set.
	 */
	private static Context mContext = null;

	// Device Versions Images
	private static HashMap<String, Integer> hashMapDeviceVersions = null;

	// Black and white Device Versions Images
	private static HashMap<String, Integer> hashMapDeviceVersionsBW = null;

	/**
	 * Fallback host returned by apiBaseUrl when no "apiBaseUrl" key is stored. Unlike the web URL,
	 * it carries no scheme.
	 */
	private static final String FITBIT_APIBASEURL = "api.fitbit.com";
	/**
	 * Fallback for webBaseUrl when the "webBaseUrl" key is absent from the store.
	 */
	private static final String FITBIT_WEBBASEURL = "https://www.fitbit.com";
	/**
	 * Returned as-is by callbackUrl. It is never read from or written to the preference store.
	 */
	private static final String FITBIT_CALLBACK_URL = "https://api.fitbit.com/oauth";
	/**
	 * Returned unchanged by consumerKey. No method in this class persists or overrides it.
	 */
	private static final String FITBIT_COMSUMERKEY = "YOUR_FITBIT_CONSUMER_KEY"; // Register your FitBit key
	/**
	 * Returned unchanged by consumerSecret. Like the consumer key, it is a compile-time constant
	 * and not a stored preference.
	 */
	private static final String FITBIT_COMSUMERSECRET = "YOUR_FITBIT_CONSUMER_SECRET"; // Register your FitBit secret

	/**
	 * Drawable ids for the category list. Index i belongs with the label at index i of
	 * list_categories, so both lists must be edited together to keep them aligned.
	 */
	private static ArrayList<Integer> list_imageid = null;
	/**
	 * Localized category labels, resolved once from string resources when the list is first built.
	 * A later locale change does not refresh them while the static list lives.
	 */
	private static ArrayList<String> list_categories = null;

	/**
	 * Fills the static tables only when they are still null, so only the first construction does
	 * this work. Later constructions just reuse the shared data.
	 */
	public FitItProPreference(Context context) {
		// Records the context only if none is stored yet. This keeps the first caller's context as
		// the shared store for all instances.
		if ( mContext == null )
			mContext = context;

		// Builds the color device-image map. The black-and-white map is not built here;
		// deviceVersionImageBW creates it on its first call.
		if ( hashMapDeviceVersions == null ) {
			hashMapDeviceVersions = new HashMap<String, Integer>();
			hashMapDeviceVersions.put( "Flex", R.drawable.image_flex );
			hashMapDeviceVersions.put( "Charge", R.drawable.image_charge );
			hashMapDeviceVersions.put( "ChargeHR", R.drawable.image_chargehr );
			hashMapDeviceVersions.put( "Surge", R.drawable.image_surge );
			hashMapDeviceVersions.put( "One", R.drawable.image_one );
			hashMapDeviceVersions.put( "Zip", R.drawable.image_zip );
			hashMapDeviceVersions.put( "Ultra", R.drawable.image_ultra );
			// "Classic" has no image of its own and reuses the Ultra drawable, so both names
			// resolve to the same id.
			hashMapDeviceVersions.put( "Classic", R.drawable.image_ultra );
			hashMapDeviceVersions.put( "Aria", R.drawable.image_aria );
			hashMapDeviceVersions.put( "Force", R.drawable.image_force );
		}

		// Ten entries, in the same order as the ten labels below. Position 0 pairs the Force
		// device image with the "device" label; after that come steps, distance, calories, sleep,
		// food, water, active, weight and stairs.
		if ( list_imageid == null ) {
			list_imageid = new ArrayList<Integer>();
			list_imageid.add( R.drawable.image_force );
			list_imageid.add( R.drawable.steps );
			list_imageid.add( R.drawable.distance );
			list_imageid.add( R.drawable.calories );
			list_imageid.add( R.drawable.sleep );
			list_imageid.add( R.drawable.food );
			list_imageid.add( R.drawable.water );
			list_imageid.add( R.drawable.active );
			list_imageid.add( R.drawable.weight );
			list_imageid.add( R.drawable.stairs );
		}

		// Resolves each label through getPreferenceContext, so the strings come from the stored
		// context and its locale at the moment the list is first created, not from any later
		// context.
		if ( list_categories == null ) {
			list_categories = new ArrayList<String>();
			list_categories.add( getPreferenceContext( context )
					.getString( R.string.device ) );
			list_categories.add( getPreferenceContext( context )
					.getString( R.string.steps ) );
			list_categories.add( getPreferenceContext( context )
					.getString( R.string.distance ) );
			list_categories.add( getPreferenceContext( context )
					.getString( R.string.calories ) );
			list_categories.add( getPreferenceContext( context )
					.getString( R.string.sleep ) );
			list_categories.add( getPreferenceContext( context )
					.getString( R.string.food ) );
			list_categories.add( getPreferenceContext( context )
					.getString( R.string.water ) );
			list_categories.add( getPreferenceContext( context )
					.getString( R.string.active ) );
			list_categories.add( getPreferenceContext( context )
					.getString( R.string.weight ) );
			list_categories.add( getPreferenceContext( context )
					.getString( R.string.stairs ) );
		}

	}

	/**
	 * Returns the stored static context, adopting the argument only if nothing is stored yet. For
	 * example, if activity A built the first instance and a service later passes context B, this
	 * returns A's context. If both the stored context and the argument are null, the result is
	 * null.
	 */
	private Context getPreferenceContext(Context context) {
		if ( mContext == null )
			mContext = context;

		return mContext;

	}

	/**
	 * Copies the profile field by field through the single-key setters. Each setter commits on its
	 * own, so a throw partway through leaves the earlier fields already saved and the later ones
	 * unchanged. It does not touch userId, token, tokenSecret or deviceTrackerID.
	 */
	public void userInfo(Context context, UserInfo userInfo) {
		// Calls getAvatar while building the log message, so a null userInfo throws here, before
		// anything is written.
		FitItErrorLog.Log_d( TAG, "userInfo: getPreferenceContext(context) = "
				+ getPreferenceContext( context ).toString()
				+ " avatar = " + userInfo.getAvatar() );
		// The Double-typed fields (weight, both stride lengths, height), memberSince and
		// offsetFromUTCMillis are converted or unboxed by their setters. A null value for any of
		// them throws instead of being stored.
		weightUnit( getPreferenceContext( context ), userInfo.getWeightUnit() );
		weight( getPreferenceContext( context ), userInfo.getWeight() );
		waterUnit( getPreferenceContext( context ), userInfo.getWaterUnit() );
		timezone( getPreferenceContext( context ), userInfo.getTimezone() );
		strideLengthWalking( getPreferenceContext( context ),
				userInfo.getStrideLengthWalking() );
		strideLengthRunning( getPreferenceContext( context ),
				userInfo.getStrideLengthRunning() );
		state( getPreferenceContext( context ), userInfo.getState() );
		offsetFromUTCMillis( getPreferenceContext( context ),
				userInfo.getOffsetFromUTCMillis() );
		memberSince( getPreferenceContext( context ), userInfo.getMemberSince() );
		locale( getPreferenceContext( context ), userInfo.getLocale() );
		nickname( getPreferenceContext( context ), userInfo.getNickname() );
		heightUnit( getPreferenceContext( context ), userInfo.getHeightUnit() );
		height( getPreferenceContext( context ), userInfo.getHeight() );
		glucoseUnit( getPreferenceContext( context ), userInfo.getGlucoseUnit() );
		// Gender is stored through its toString form, so readers get a string rather than the
		// original gender type.
		gender( getPreferenceContext( context ), userInfo.getGender()
				.toString() );
		fullName( getPreferenceContext( context ), userInfo.getFullName() );
		encodedId( getPreferenceContext( context ), userInfo.getEncodedId() );
		distanceUnit( getPreferenceContext( context ),
				userInfo.getDistanceUnit() );
		displayName( getPreferenceContext( context ),
				userInfo.getDisplayName() );
		dateOfBirth( getPreferenceContext( context ), userInfo.getDateOfBirth() );
		country( getPreferenceContext( context ), userInfo.getCountry() );
		city( getPreferenceContext( context ), userInfo.getCity() );
		avatar( getPreferenceContext( context ), userInfo.getAvatar() );
		aboutMe( getPreferenceContext( context ), userInfo.getAboutMe() );
	}

	/**
	 * Returns the literal "no weightUnit" when the key was never written. Callers can check for
	 * that text rather than for null.
	 */
	public String weightUnit(Context context) {
		FitItErrorLog.Log_d( TAG, "weightUnit: getPreferenceContext(context) = "
				+ getPreferenceContext( context ).toString() );

		return PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.getString( "weightUnit", "no weightUnit" );
	}

	/**
	 * The "weightUnit2" prefix in the log message tells this setter's output apart from the
	 * getter's.
	 */
	public void weightUnit(Context context, String weightUnit) {
		FitItErrorLog.Log_d( TAG,
				"weightUnit2: getPreferenceContext(context) = "
						+ getPreferenceContext( context ).toString() );

		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putString( "weightUnit", weightUnit );
		// commit writes synchronously and returns whether the write succeeded. That result is not
		// checked here or in the other setters.
		editor.commit();
	}

	/**
	 * Writing this key replaces the locale-based default that the getter would otherwise use.
	 */
	public void weightInKg(Context context, boolean inKg) {

		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putBoolean( "weightInKg", inKg );
		editor.commit();

	}

	/**
	 * Until a value is stored, the default comes from the device locale at call time. With locale
	 * en_GB the country "GB" is not "US", so the result is true (kg); with en_US it is false.
	 */
	public boolean weightInKg(Context context) {
		boolean isNotUs = !Locale.getDefault().getCountry()
				.equalsIgnoreCase( "US" );
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getBoolean( "weightInKg",
				isNotUs );
	}

	public void volumeInOz(Context context, boolean inOz) {

		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putBoolean( "volumeInOz", inOz );
		editor.commit();

	}

	/**
	 * Locale default that is the reverse of weightInKg: true only when the default locale's
	 * country matches "US" ignoring case. For example, a device with country "us" reads true, and
	 * one with "FR" reads false.
	 */
	public boolean volumeInOz(Context context) {
		boolean isUs = Locale.getDefault().getCountry()
				.equalsIgnoreCase( "US" );
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getBoolean( "volumeInOz",
				isUs );
	}

	/**
	 * Stores under the key "disntanceInKm", spelled exactly as the getter reads it. Any other code
	 * that touches this preference directly must use that same spelling.
	 */
	public void distanceInKm(Context context, boolean inKm) {

		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putBoolean( "disntanceInKm", inKm );
		editor.commit();

	}

	/**
	 * Same locale rule as weightInKg: true by default outside the US. The stored key uses the same
	 * spelling as the setter.
	 */
	public boolean distanceInKm(Context context) {
		boolean isNotUs = !Locale.getDefault().getCountry()
				.equalsIgnoreCase( "US" );
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getBoolean( "disntanceInKm",
				isNotUs );
	}

	public void checkTodayRecord(Context context, boolean check) {

		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putBoolean( "checkTodayRecord", check );
		editor.commit();

	}

	/**
	 * Defaults to true, so the check is on until something writes false.
	 */
	public boolean checkTodayRecord(Context context) {

		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getBoolean(
				"checkTodayRecord", true );
	}

	/**
	 * Weight is kept as the text produced by Double.toString, for example "72.5", so callers must
	 * parse it to get a number back.
	 */
	public String weight(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString( "weight",
				"no weight" );
	}

	/**
	 * Unlike the other setters, this one writes through the passed context directly instead of
	 * the stored one. A null weight throws NullPointerException at toString().
	 */
	public void weight(Context context, Double weight) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( context ).edit();
		editor.putString( "weight", weight.toString() );
		editor.commit();
	}

	public String waterUnit(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString( "waterUnit",
				"no waterUnit" );
	}

	public void waterUnit(Context context, String waterUnit) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putString( "waterUnit", waterUnit );
		editor.commit();
	}

	public String timezone(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString( "timezone",
				"no timezone" );
	}

	public void timezone(Context context, String timezone) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putString( "timezone", timezone );
		editor.commit();
	}

	public String strideLengthWalking(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString(
				"strideLengthWalking", "no strideLengthWalking" );
	}

	/**
	 * Stored as Double.toString text under "strideLengthWalking". A null argument throws at
	 * toString before the editor writes anything.
	 */
	public void strideLengthWalking(Context context, Double strideLength) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putString( "strideLengthWalking", strideLength.toString() );
		editor.commit();
	}

	public String strideLengthRunning(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString(
				"strideLengthRunning", "no strideLengthRunning" );
	}

	public void strideLengthRunning(Context context, Double strideLength) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putString( "strideLengthRunning", strideLength.toString() );
		editor.commit();
	}

	public String state(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString( "state",
				"no state" );
	}

	public void state(Context context, String state) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putString( "state", state );
		editor.commit();
	}

	/**
	 * Read with getInt and autoboxed to Integer. It returns 0 when the offset was never stored,
	 * which cannot be told apart from a real UTC offset of 0.
	 */
	public Integer offsetFromUTCMillis(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getInt( "offsetFromUTCMillis",
				0 );
	}

	/**
	 * Unboxes the Integer for putInt, so a null offset throws before commit.
	 */
	public void offsetFromUTCMillis(Context context,
			Integer offsetFromUTCMillis) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putInt( "offsetFromUTCMillis", offsetFromUTCMillis );
		editor.commit();
	}

	public String memberSince(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString( "memberSince",
				"no memberSince" );
	}

	/**
	 * Stores the date's toString form (ISO yyyy-MM-dd for a Joda LocalDate), and the getter
	 * returns that string unparsed.
	 */
	public void memberSince(Context context, LocalDate localDate) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putString( "memberSince", localDate.toString() );
		editor.commit();
	}

	public String locale(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString( "locale",
				"no locale" );
	}

	public void locale(Context context, String locale) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putString( "locale", locale );
		editor.commit();
	}

	public String nickname(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString( "nickname",
				"no nickname" );
	}

	public void nickname(Context context, String nickname) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putString( "nickname", nickname );
		editor.commit();
	}

	public String heightUnit(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString( "heightUnit",
				"no heightUnit" );
	}

	public void heightUnit(Context context, String heightUnit) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putString( "heightUnit", heightUnit );
		editor.commit();
	}

	public String height(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString( "height",
				"no height" );
	}

	public void height(Context context, Double height) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putString( "height", height.toString() );
		editor.commit();
	}

	public String glucoseUnit(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString( "glucoseUnit",
				"no glucoseUnit" );
	}

	public void glucoseUnit(Context context, String glucoseUnit) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putString( "glucoseUnit", glucoseUnit );
		editor.commit();
	}

	public String gender(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString( "gender",
				"no gender" );
	}

	public void gender(Context context, String gender) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putString( "gender", gender );
		editor.commit();
	}

	public String fullName(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString( "fullName",
				"no fullName" );
	}

	public void fullName(Context context, String fullName) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putString( "fullName", fullName );
		editor.commit();
	}

	public String encodedId(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString( "encodedId",
				"no encodedId" );
	}

	public void encodedId(Context context, String encodedId) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putString( "encodedId", encodedId );
		editor.commit();
	}

	public String distanceUnit(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString( "distanceUnit",
				"no distanceUnit" );
	}

	public void distanceUnit(Context context, String distanceUnit) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putString( "distanceUnit", distanceUnit );
		editor.commit();
	}

	/**
	 * Falls back to "0" rather than a "no ..." marker, so an unset tracker id looks like the id
	 * "0".
	 */
	public String deviceTrackerID(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString( "deviceTrackerID",
				"0" );
	}

	public void deviceTrackerID(Context context, String deviceID) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putString( "deviceTrackerID", deviceID );
		editor.commit();
	}

	public String displayName(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString( "displayName",
				"no displayName" );
	}

	public void displayName(Context context, String displayName) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putString( "displayName", displayName );
		editor.commit();
	}

	public String dateOfBirth(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString( "dateOfBirth",
				"no dateOfBirth" );
	}

	/**
	 * Unlike memberSince, the birth date arrives already as a string and is stored unchanged.
	 */
	public void dateOfBirth(Context context, String dateOfBirth) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putString( "dateOfBirth", dateOfBirth );
		editor.commit();
	}

	public String country(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString( "country",
				"no country" );
	}

	public void country(Context context, String country) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putString( "country", country );
		editor.commit();
	}

	public String city(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString( "city", "no city" );
	}

	public void city(Context context, String city) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putString( "city", city );
		editor.commit();
	}

	/**
	 * Defaults to the empty string when no debug value has been written.
	 */
	public String showDebug(Context context) {
		return PreferenceManager.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.getString( "debug", "" );
	}
	
	public void showDebug(Context context, String debug) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences( getPreferenceContext( context ) ).edit();
		editor.putString( "debug", debug );
		editor.commit();
	}
	
	public String avatar(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString( "avatar",
				"no avatar" );
	}

	public void avatar(Context context, String avatar) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putString( "avatar", avatar );
		editor.commit();
	}

	public String aboutMe(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString( "aboutMe",
				"no aboutMe" );
	}

	public void aboutMe(Context context, String aboutMe) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putString( "aboutMe", aboutMe );
		editor.commit();
	}

	/**
	 * Reads through the stored static context rather than a passed one, so it relies on an
	 * instance having been built with a non-null context. The shared store may override the
	 * fallback host.
	 */
	public String apiBaseUrl() {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( mContext ) ).getString( "apiBaseUrl",
				FITBIT_APIBASEURL );
	}

	/**
	 * Same pattern as apiBaseUrl: the stored "webBaseUrl" value wins when present, otherwise the
	 * constant is returned.
	 */
	public String webBaseUrl() {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( mContext ) ).getString( "webBaseUrl",
				FITBIT_WEBBASEURL );
	}

	/**
	 * Constant getters like this one never consult SharedPreferences.
	 */
	public String callbackUrl() {
		return FITBIT_CALLBACK_URL;
	}

	public String consumerKey() {
		return FITBIT_COMSUMERKEY;
	}

	public String consumerSecret() {
		return FITBIT_COMSUMERSECRET;
	}

	/**
	 * An empty string, not null, means no user id has been saved.
	 */
	public String userId(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString( "userId", "" );
	}

	public void userId(Context context, String userId) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putString( "userId", userId );
		editor.commit();
	}

	/**
	 * Returns the empty string when no token has been saved.
	 */
	public String token(Context context) {
		SharedPreferences app_preferences = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) );

		// Calls toString on the static context directly, so that context must already be set when
		// this runs, or the log call throws before the read.
		FitItErrorLog.Log_d( TAG, "token: mContext = " + mContext.toString() );

		return app_preferences.getString( "token", "" );
	}

	/**
	 * Like the getter, this logs through the static context before resolving it, so construction
	 * with a real context has to come first.
	 */
	public void token(Context context, String token) {
		FitItErrorLog.Log_d( TAG, "token2: mContext = " + mContext.toString() );

		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putString( "token", token );
		editor.commit();
	}

	/**
	 * Same precondition as token: the static context is dereferenced for logging before the
	 * lookup. The result is the empty string when nothing was saved.
	 */
	public String tokenSecret(Context context) {
		FitItErrorLog.Log_d( TAG, "tokenSecret: mContext = "
				+ mContext.toString() );

		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString( "tokenSecret", "" );
	}

	public void tokenSecret(Context context, String tokenSecret) {
		FitItErrorLog.Log_d( TAG, "tokenSecret2: mContext = "
				+ mContext.toString() );

		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putString( "tokenSecret", tokenSecret );
		editor.commit();
	}

	/**
	 * Defaults to false, so auto advance is off until enabled.
	 */
	public boolean autoAdvance(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getBoolean( "autoAdvance",
				false );
	}

	public void autoAdvance(Context context, boolean autoAdvance) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putBoolean( "autoAdvance", autoAdvance );
		editor.commit();
	}

	/**
	 * Holds the index that the three widget-resource switches below translate. 0 is returned when
	 * no scheme was chosen, which picks the base resources.
	 */
	public Integer colorScheme(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) )
				.getInt( "colorScheme", 0 );
	}

	public void colorScheme(Context context,
			Integer color) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putInt( "colorScheme", color );
		editor.commit();
	}

	/**
	 * Maps the stored scheme index to a background drawable. Indices 0 to 19 each have their own
	 * entry, and any other value falls back to the base drawable.
	 */
	public int getWidgetItemGroupId() {
		int widgetItem_group = R.drawable.widget_background;
		// Reads through the static context, since this method takes no context argument.
		switch ( colorScheme( mContext ) ) {
		case 0:
			widgetItem_group = R.drawable.widget_background;
			break;
		case 1:
			widgetItem_group = R.drawable.widget_background_antique;
			break;
		case 2:
			widgetItem_group = R.drawable.widget_background_cadetblue;
			break;
		case 3:
			widgetItem_group = R.drawable.widget_background_coral;
			break;
		case 4:
			widgetItem_group = R.drawable.widget_background_silk;
			break;
		case 5:
			widgetItem_group = R.drawable.widget_background_olive;
			break;
		case 6:
			widgetItem_group = R.drawable.widget_background_firebrick;
			break;
		case 7:
			widgetItem_group = R.drawable.widget_background_goldenrod;
			break;
		case 8:
			widgetItem_group = R.drawable.widget_background_hotpink;
			break;
		case 9:
			widgetItem_group = R.drawable.widget_background_indianred;
			break;
		case 10:
			widgetItem_group = R.drawable.widget_background_ivory;
			break;
		case 11:
			widgetItem_group = R.drawable.widget_background_maroon;
			break;
		case 12:
			widgetItem_group = R.drawable.widget_background_orange;
			break;
		case 13:
			widgetItem_group = R.drawable.widget_background_orchid;
			break;
		case 14:
			widgetItem_group = R.drawable.widget_background_plum;
			break;
		case 15:
			widgetItem_group = R.drawable.widget_background_purple;
			break;
		case 16:
			widgetItem_group = R.drawable.widget_background_springgreen;
			break;
		case 17:
			widgetItem_group = R.drawable.widget_background_steelblue;
			break;
		case 18:
			widgetItem_group = R.drawable.widget_background_tarquois;
			break;
		case 19:
			widgetItem_group = R.drawable.widget_background_tan;
			break;
		// Out-of-range indices land here. For example, a stored scheme of 25 or -1 yields
		// widget_background, the same as index 0.
		default:
			widgetItem_group = R.drawable.widget_background;
			break;
		}
		return widgetItem_group;
	}

	/**
	 * Uses the same 0 to 19 index order as getWidgetItemGroupId, so index n gives the matching
	 * item background for the background chosen there. Adding a scheme means adding a case to all
	 * three switches.
	 */
	public int getWidgetItemGroupDescriptionId() {
		int widgetItem_groupDescription = R.drawable.widget_item_background;
		// Reads the scheme through the static context, like the other widget lookups.
		switch ( colorScheme( mContext ) ) {
		case 0:
			widgetItem_groupDescription = R.drawable.widget_item_background;
			break;
		case 1:
			widgetItem_groupDescription = R.drawable.widget_item_background_antique;
			break;
		case 2:
			widgetItem_groupDescription = R.drawable.widget_item_background_cadetblue;
			break;
		case 3:
			widgetItem_groupDescription = R.drawable.widget_item_background_coral;
			break;
		case 4:
			widgetItem_groupDescription = R.drawable.widget_item_background_silk;
			break;
		case 5:
			widgetItem_groupDescription = R.drawable.widget_item_background_olive;
			break;
		case 6:
			widgetItem_groupDescription = R.drawable.widget_item_background_firebrick;
			break;
		case 7:
			widgetItem_groupDescription = R.drawable.widget_item_background_goldenrod;
			break;
		case 8:
			widgetItem_groupDescription = R.drawable.widget_item_background_hotpink;
			break;
		case 9:
			widgetItem_groupDescription = R.drawable.widget_item_background_indianred;
			break;
		case 10:
			widgetItem_groupDescription = R.drawable.widget_item_background_ivory;
			break;
		case 11:
			widgetItem_groupDescription = R.drawable.widget_item_background_maroon;
			break;
		case 12:
			widgetItem_groupDescription = R.drawable.widget_item_background_orange;
			break;
		case 13:
			widgetItem_groupDescription = R.drawable.widget_item_background_orchid;
			break;
		case 14:
			widgetItem_groupDescription = R.drawable.widget_item_background_plum;
			break;
		case 15:
			widgetItem_groupDescription = R.drawable.widget_item_background_purple;
			break;
		case 16:
			widgetItem_groupDescription = R.drawable.widget_item_background_springgreen;
			break;
		case 17:
			widgetItem_groupDescription = R.drawable.widget_item_background_steelblue;
			break;
		case 18:
			widgetItem_groupDescription = R.drawable.widget_item_background_tarquois;
			break;
		case 19:
			widgetItem_groupDescription = R.drawable.widget_item_background_tan;
			break;
		default:
			widgetItem_groupDescription = R.drawable.widget_item_background;
			break;
		}
		return widgetItem_groupDescription;
	}

	/**
	 * Returns a color resource id rather than a drawable, indexed the same way. For example,
	 * scheme 2 gives widget_text_cadetblue, which goes with the cadetblue backgrounds from the two
	 * methods above.
	 */
	public int getWidgetTextColorId() {
		int widgetTextColor = R.color.widget_text;

		switch ( colorScheme( mContext ) ) {
		case 0:
			widgetTextColor = R.color.widget_text;
			break;
		case 1:
			widgetTextColor = R.color.widget_text_antique;
			break;
		case 2:
			widgetTextColor = R.color.widget_text_cadetblue;
			break;
		case 3:
			widgetTextColor = R.color.widget_text_coral;
			break;
		case 4:
			widgetTextColor = R.color.widget_text_silk;
			break;
		case 5:
			widgetTextColor = R.color.widget_text_olive;
			break;
		case 6:
			widgetTextColor = R.color.widget_text_firebrick;
			break;
		case 7:
			widgetTextColor = R.color.widget_text_goldenrod;
			break;
		case 8:
			widgetTextColor = R.color.widget_text_hotpink;
			break;
		case 9:
			widgetTextColor = R.color.widget_text_indianred;
			break;
		case 10:
			widgetTextColor = R.color.widget_text_ivory;
			break;
		case 11:
			widgetTextColor = R.color.widget_text_maroon;
			break;
		case 12:
			widgetTextColor = R.color.widget_text_orange;
			break;
		case 13:
			widgetTextColor = R.color.widget_text_orchid;
			break;
		case 14:
			widgetTextColor = R.color.widget_text_plum;
			break;
		case 15:
			widgetTextColor = R.color.widget_text_purple;
			break;
		case 16:
			widgetTextColor = R.color.widget_text_springgreen;
			break;
		case 17:
			widgetTextColor = R.color.widget_text_steelblue;
			break;
		case 18:
			widgetTextColor = R.color.widget_text_tarquois;
			break;
		case 19:
			widgetTextColor = R.color.widget_text_tan;
			break;
		default:
			widgetTextColor = R.color.widget_text;
			break;
		}
		return widgetTextColor;
	}

	/**
	 * Defaults to true, so syncing is on until it is turned off.
	 */
	public boolean sync(Context context) {
		return PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.getBoolean( "sync", true );
	}

	public void sync(Context context, boolean sync) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putBoolean( "sync", sync );
		editor.commit();
	}

	/**
	 * Returns 10 until a frequency is stored. The unit of the value is left to the callers.
	 */
	public int synFreqency(Context context) {
		return PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.getInt( "synFreqency", 10 );
	}

	public void synFreqency(Context context, int freq) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putInt( "synFreqency", freq );
		editor.commit();
	}

	/**
	 * Always 10, because any instance has gone through the constructor, which fills the list when
	 * it is null.
	 */
	public int categoriesListSize() {
		return list_categories.size();
	}

	/**
	 * Rebuilds the image list only if it is null, with the same ten entries in the same order as
	 * the constructor. It returns the shared list itself, so changes a caller makes are seen by
	 * all instances.
	 */
	public ArrayList<Integer> categoriesImages() {
		if ( list_imageid == null ) {
			list_imageid = new ArrayList<Integer>();
			list_imageid.add( R.drawable.image_force );
			list_imageid.add( R.drawable.steps );
			list_imageid.add( R.drawable.distance );
			list_imageid.add( R.drawable.calories );
			list_imageid.add( R.drawable.sleep );
			list_imageid.add( R.drawable.food );
			list_imageid.add( R.drawable.water );
			list_imageid.add( R.drawable.active );
			list_imageid.add( R.drawable.weight );
			list_imageid.add( R.drawable.stairs );
		}
		return list_imageid;
	}

	/**
	 * Returns the shared static list directly, not a copy.
	 */
	public ArrayList<String> categories() {
		return list_categories;
	}

	/**
	 * Return the image id for the given device version.
	 * 
	 * @param device_version
	 *            The device version name, matched ignoring case.
	 * @return The id of the image.
	 */
	public int deviceVersionImage(String device_version) {
		// Fallback for names that match no key, including null, because equalsIgnoreCase returns
		// false for a null argument.
		int img_id = R.drawable.image_force;

		// Rebuilds the map with the same entries as the constructor when it is null.
		if ( hashMapDeviceVersions == null ) {
			hashMapDeviceVersions = new HashMap<String, Integer>();
			hashMapDeviceVersions.put( "Flex", R.drawable.image_flex );
			hashMapDeviceVersions.put( "Charge", R.drawable.image_charge );
			hashMapDeviceVersions.put( "ChargeHR", R.drawable.image_chargehr );
			hashMapDeviceVersions.put( "Surge", R.drawable.image_surge );
			hashMapDeviceVersions.put( "One", R.drawable.image_one );
			hashMapDeviceVersions.put( "Zip", R.drawable.image_zip );
			hashMapDeviceVersions.put( "Ultra", R.drawable.image_ultra );
			hashMapDeviceVersions.put( "Classic", R.drawable.image_ultra );
			hashMapDeviceVersions.put( "Aria", R.drawable.image_aria );
			hashMapDeviceVersions.put( "Force", R.drawable.image_force );
		}

		// A linear scan is used instead of get so the match ignores case. For example, "chargehr"
		// matches the key "ChargeHR" and returns image_chargehr. No two keys differ only by case,
		// so at most one key can match.
		for ( String key : hashMapDeviceVersions.keySet() ) {

			if ( key.equalsIgnoreCase( device_version ) ) {
				img_id = hashMapDeviceVersions.get( key ).intValue();
				break;
			}
		}

		return img_id;
	}

	/**
	 * Black-and-white counterpart of deviceVersionImage. Its default is still the color Force
	 * image, not image_force_bw.
	 */
	public int deviceVersionImageBW(String device_version) {
		int img_id = R.drawable.image_force;

		// This map is created lazily on the first call here and then shared statically. It has the
		// same keys as the color map, with Classic again mapped to the Ultra image.
		if ( hashMapDeviceVersionsBW == null ) {
			hashMapDeviceVersionsBW = new HashMap<String, Integer>();
			hashMapDeviceVersionsBW.put( "Flex", R.drawable.image_flex_bw );
			hashMapDeviceVersionsBW.put( "Charge", R.drawable.image_charge_bw );
			hashMapDeviceVersionsBW
					.put( "ChargeHR", R.drawable.image_chargehr_bw );
			hashMapDeviceVersionsBW.put( "Surge", R.drawable.image_surge_bw );
			hashMapDeviceVersionsBW.put( "One", R.drawable.image_one_bw );
			hashMapDeviceVersionsBW.put( "Zip", R.drawable.image_zip_bw );
			hashMapDeviceVersionsBW.put( "Ultra", R.drawable.image_ultra_bw );
			hashMapDeviceVersionsBW.put( "Classic", R.drawable.image_ultra_bw );
			hashMapDeviceVersionsBW.put( "Aria", R.drawable.image_aria_bw );
			hashMapDeviceVersionsBW.put( "Force", R.drawable.image_force_bw );
		}

		// Case-insensitive scan, as in the color version. For example, "SURGE" yields
		// image_surge_bw, and an unknown name keeps the default.
		for ( String key : hashMapDeviceVersionsBW.keySet() ) {

			if ( key.equalsIgnoreCase( device_version ) ) {
				img_id = hashMapDeviceVersionsBW.get( key ).intValue();
				break;
			}
		}

		return img_id;
	}
	
	/**
	 * Defaults to true, so syncing to the wearable is on until turned off.
	 */
	public boolean syncWear ( Context context ) {
		return PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.getBoolean( "syncWear", true );
	}
	
	public void syncWear (Context context, boolean syncWear ) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putBoolean( "syncWear", syncWear );
		editor.commit();
	}
	
	public String wearDevice(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString( "wearDevice",
				"\u221e" );
	}

	public void wearDevice(Context context, String value) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putString( "wearDevice", value );
		editor.commit();
	}
	
	public String wearSteps(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString( "wearSteps",
				"\u221e" );
	}

	/**
	 * The order matters: the changed flag is computed from the value stored before this write. The
	 * first call after install sees the marker and stores false; every later call stores true,
	 * whether or not the new value differs from the old one.
	 */
	public void wearSteps(Context context, String value) {
		// Uses contains, not equals, so any stored text that includes the marker also counts as no
		// prior value.
		wearStepsChanged( context, !wearSteps( context ).contains( "\u221e" ) );
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences( getPreferenceContext( context ) ).edit();
		editor.putString( "wearSteps", value );
		editor.commit();
	}

	/**
	 * Returns the flag written by wearSteps, or false if it was never written.
	 */
	public Boolean wearStepsChanged(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(getPreferenceContext( context ) )
				.getBoolean( "wearStepsChanged", false);
	}

	/**
	 * Can also be called directly to reset the flag, for example to false once the change has been
	 * handled.
	 */
	public void wearStepsChanged(Context context, Boolean changed) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) ).edit();
		editor.putBoolean( "wearStepsChanged", changed );
		editor.commit();
	}
	
	/**
	 * Goal values have no changed flag, so overwriting a goal is not recorded anywhere.
	 */
	public String wearStepsGoal(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString( "wearStepsGoal",
				"\u221e" );
	}

	public void wearStepsGoal(Context context, String value) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putString( "wearStepsGoal", value );
		editor.commit();
	}
	
	public String wearFloors(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString( "wearFloors",
				"\u221e" );
	}

	/**
	 * Same read-then-write pattern as wearSteps: the flag reflects whether a real floors value had
	 * been stored before this call.
	 */
	public void wearFloors(Context context, String value) {
		wearFloorsChanged( context, !wearFloors( context ).contains( "\u221e" ) );
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences( getPreferenceContext( context ) ).edit();
		editor.putString( "wearFloors", value );
		editor.commit();
	}

	public Boolean wearFloorsChanged(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(getPreferenceContext( context ) )
				.getBoolean( "wearFloorsChanged", false);
	}

	public void wearFloorsChanged(Context context, Boolean changed) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) ).edit();
		editor.putBoolean( "wearFloorsChanged", changed );
		editor.commit();
	}
	
	public String wearFloorsGoal(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString( "wearFloorsGoal",
				"\u221e" );
	}

	public void wearFloorsGoal(Context context, String value) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putString( "wearFloorsGoal", value );
		editor.commit();
	}

	public String wearCalories(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString( "wearCalories",
				"\u221e" );
	}

	/**
	 * The flag is computed from the old calories value before the new one is committed, as with
	 * steps and floors.
	 */
	public void wearCalories(Context context, String value) {
		wearCaloriesChanged( context, !wearCalories( context ).contains( "\u221e" ) );
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences( getPreferenceContext( context ) ).edit();
		editor.putString( "wearCalories", value );
		editor.commit();
	}
	
	public Boolean wearCaloriesChanged(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(getPreferenceContext( context ) )
				.getBoolean( "wearCaloriesChanged", false);
	}

	public void wearCaloriesChanged(Context context, Boolean changed) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) ).edit();
		editor.putBoolean( "wearCaloriesChanged", changed );
		editor.commit();
	}

	public String wearCaloriesGoal(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString( "wearCaloriesGoal",
				"\u221e" );
	}

	public void wearCaloriesGoal(Context context, String value) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putString( "wearCaloriesGoal", value );
		editor.commit();
	}
	
	public String wearDistance(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString( "wearDistance",
				"\u221e" );
	}

	/**
	 * Sets wearDistanceChanged from the previous distance value, then stores the new one.
	 */
	public void wearDistance(Context context, String value) {
		wearDistanceChanged( context, !wearDistance( context ).contains( "\u221e" ) );
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences( getPreferenceContext( context ) ).edit();
		editor.putString( "wearDistance", value );
		editor.commit();
	}

	public Boolean wearDistanceChanged(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(getPreferenceContext( context ) )
				.getBoolean( "wearDistanceChanged", false);
	}

	public void wearDistanceChanged(Context context, Boolean changed) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) ).edit();
		editor.putBoolean( "wearDistanceChanged", changed );
		editor.commit();
	}
	
	public String wearDistanceGoal(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString( "wearDistanceGoal",
				"\u221e" );
	}

	public void wearDistanceGoal(Context context, String value) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putString( "wearDistanceGoal", value );
		editor.commit();
	}
	
	public String wearSleep(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString( "wearSleep",
				"\u221e" );
	}

	/**
	 * Sets wearSleepChanged from the prior sleep value before overwriting it. The separate
	 * wake-times key does not affect this flag.
	 */
	public void wearSleep(Context context, String value) {
		wearSleepChanged( context, !wearSleep( context ).contains( "\u221e" ) );
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences( getPreferenceContext( context ) ).edit();
		editor.putString( "wearSleep", value );
		editor.commit();
	}
	
	public Boolean wearSleepChanged(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(getPreferenceContext( context ) )
				.getBoolean( "wearSleepChanged", false);
	}

	public void wearSleepChanged(Context context, Boolean changed) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) ).edit();
		editor.putBoolean( "wearSleepChanged", changed );
		editor.commit();
	}

	/**
	 * Plain string slot with the marker default. Writing it changes no flag.
	 */
	public String wearSleepWakeTimes(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString( "wearSleepWakeTimes",
				"\u221e" );
	}

	public void wearSleepWakeTimes(Context context, String value) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putString( "wearSleepWakeTimes", value );
		editor.commit();
	}
	
	public String wearCaloriesIn(Context context) {
		return PreferenceManager.getDefaultSharedPreferences( 
				getPreferenceContext( context ) ).getString( "wearCaloriesIn",
				"\u221e" );
	}

	public void wearCaloriesIn(Context context, String value) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putString( "wearCaloriesIn", value );
		editor.commit();
	}

	public String wearCaloriesInGoal(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString( "wearCaloriesInGoal",
				"\u221e" );
	}

	public void wearCaloriesInGoal(Context context, String value) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putString( "wearCaloriesInGoal", value );
		editor.commit();
	}

	/**
	 * Plain marker-default string. No changed flag is kept for battery values.
	 */
	public String wearScaleBattery(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString( "wearScaleBattery",
				"\u221e" );
	}

	public void wearScaleBattery(Context context, String value) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putString( "wearScaleBattery", value );
		editor.commit();
	}
	
	/**
	 * Stored and returned unchanged as a string, with the marker as the fallback.
	 */
	public String wearBattery(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString( "wearBattery",
				"\u221e" );
	}

	public void wearBattery(Context context, String value) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putString( "wearBattery", value );
		editor.commit();
	}

	
	public String wearWater(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString( "wearWater",
				"\u221e" );
	}

	/**
	 * Sets wearWaterChanged from the earlier water value, then writes the new value.
	 */
	public void wearWater(Context context, String value) {
		wearWaterChanged( context, !wearWater( context ).contains( "\u221e" ) );
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences( getPreferenceContext( context ) ).edit();
		editor.putString( "wearWater", value );
		editor.commit();
	}

	public Boolean wearWaterChanged(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(getPreferenceContext( context ) )
				.getBoolean( "wearWaterChanged", false);
	}

	public void wearWaterChanged(Context context, Boolean changed) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) ).edit();
		editor.putBoolean( "wearWaterChanged", changed );
		editor.commit();
	}
	
	public String wearWaterGoal(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString( "wearWaterGoal",
				"\u221e" );
	}

	public void wearWaterGoal(Context context, String value) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putString( "wearWaterGoal", value );
		editor.commit();
	}
	
	public String wearActivity(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString( "wearActivity",
				"\u221e" );
	}

	/**
	 * Sets wearActivityChanged from the stored activity value before it is replaced.
	 */
	public void wearActivity(Context context, String value) {
		wearActivityChanged( context, !wearActivity( context ).contains( "\u221e" ) );
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences( getPreferenceContext( context ) ).edit();
		editor.putString( "wearActivity", value );
		editor.commit();
	}

	public Boolean wearActivityChanged(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(getPreferenceContext( context ) )
				.getBoolean( "wearActivityChanged", false);
	}

	public void wearActivityChanged(Context context, Boolean changed) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) ).edit();
		editor.putBoolean( "wearActivityChanged", changed );
		editor.commit();
	}
	
	public String wearActivityGoal(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString( "wearActivityGoal",
				"\u221e" );
	}

	public void wearActivityGoal(Context context, String value) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putString( "wearActivityGoal", value );
		editor.commit();
	}
	
	/**
	 * Weight has no changed flag, unlike steps or water; only the value and its goal are stored.
	 */
	public String wearWeight(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString( "wearWeight",
				"\u221e" );
	}

	public void wearWeight(Context context, String value) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putString( "wearWeight", value );
		editor.commit();
	}
	
	public String wearWeightGoal(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getString( "wearWeightGoal",
				"\u221e" );
	}

	public void wearWeightGoal(Context context, String value) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putString( "wearWeightGoal", value );
		editor.commit();
	}
	
	

	/**
	 * These *Shown flags all default to false when read, so a flag reads as not shown until a
	 * setter writes true.
	 */
	public void StackViewShown(Context context, boolean shown) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putBoolean( "StackViewShown", shown );
		editor.commit();
	}
	
	/**
	 * Returns false until StackViewShown(context, true) has been stored.
	 */
	public boolean StackViewShown(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getBoolean( "StackViewShown", false );
	}
	
	public void DeviceShown(Context context, boolean shown) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putBoolean( "DeviceShown", shown );
		editor.commit();
	}
	
	public boolean DeviceShown(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getBoolean( "DeviceShown", false );
	}
	
	

	public void ScaleShown(Context context, boolean shown) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putBoolean( "ScaleShown", shown );
		editor.commit();
	}
	
	public boolean ScaleShown(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getBoolean( "ScaleShown", false );
	}
	
	public void WaterShown(Context context, boolean shown) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putBoolean( "WaterShown", shown );
		editor.commit();
	}
	
	public boolean WaterShown(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getBoolean( "WaterShown", false );
	}
	
	public void ActivityShown(Context context, boolean shown) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putBoolean( "ActivityShown", shown );
		editor.commit();
	}
	
	public boolean ActivityShown(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getBoolean( "ActivityShown", false );
	}
	
	public void CaloriesShown(Context context, boolean shown) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putBoolean( "CaloriesShown", shown );
		editor.commit();
	}
	
	public boolean CaloriesShown(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getBoolean( "CaloriesShown", false );
	}
	
	public void DistanceShown(Context context, boolean shown) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putBoolean( "DistanceShown", shown );
		editor.commit();
	}
	
	public boolean DistanceShown(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getBoolean( "DistanceShown", false );
	}

	public void FoodShown(Context context, boolean shown) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putBoolean( "FoodShown", shown );
		editor.commit();
	}
	
	public boolean FoodShown(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getBoolean( "FoodShown", false );
	}
	
	public void SleepShown(Context context, boolean shown) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putBoolean( "SleepShown", shown );
		editor.commit();
	}
	
	public boolean SleepShown(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getBoolean( "SleepShown", false );
	}
	
	public void StairsShown(Context context, boolean shown) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putBoolean( "StairsShown", shown );
		editor.commit();
	}
	
	public boolean StairsShown(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getBoolean( "StairsShown", false );
	}
	
	
	public void StepsShown(Context context, boolean shown) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putBoolean( "StepsShown", shown );
		editor.commit();
	}
	
	public boolean StepsShown(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getBoolean( "StepsShown", false );
	}
	
	public void WeightShown(Context context, boolean shown) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putBoolean( "WeightShown", shown );
		editor.commit();
	}
	
	public boolean WeightShown(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getBoolean( "WeightShown", false );
	}
	
	/**
	 * Two separate commits: first the flag, then the hour. A failure between them could leave the
	 * hour from an earlier call.
	 */
	public void FitBitRateLimitReached(Context context, boolean reached) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putBoolean( "FitBitRateLimitReached", reached );
		editor.commit();
		
		// Records the local hour of day, 0 to 23, when the limit is hit. For example, hitting it
		// at 14:30 stores 14.
		if ( reached ) {
			FitBitRateLimitReachedHour( context, Integer.valueOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)));
		} else {
			// Clearing the flag stores -1, so a cleared state can be told apart from a real hour
			// such as 0.
			FitBitRateLimitReachedHour( context, Integer.valueOf(-1));
		}
		
	}
	
	/**
	 * Defaults to false, so the limit counts as not reached until a true value is stored.
	 */
	public boolean FitBitRateLimitReached(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getBoolean( "FitBitRateLimitReached", false );
	}
	
	/**
	 * Returns 0 when no hour was ever stored, which looks the same as a limit reached during hour
	 * 0. Read the flag as well to tell them apart.
	 */
	public Integer FitBitRateLimitReachedHour(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				getPreferenceContext( context ) ).getInt( "FitBitRateLimitReachedHour", 0 );
	}
	
	/**
	 * Unboxes the Integer for putInt, so a null hour throws before the write.
	 */
	public void FitBitRateLimitReachedHour (Context context, Integer hour ) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences( getPreferenceContext( context ) )
				.edit();
		editor.putInt( "FitBitRateLimitReachedHour", hour );
		editor.commit();
	}
	
}
