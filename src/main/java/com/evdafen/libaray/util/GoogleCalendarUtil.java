/*
 * Fetches public holidays for a country from the Google Calendar v3 holiday calendars and turns
 * them into a map of Holiday objects keyed by event id. The entry points pick a language from the
 * default locale and build an events URL covering the start date (or today) up to one year from
 * now. They then send a GET with a referer derived from the app package name and parse the
 * returned JSON items. Any failure along the way yields null instead of an exception.
 */
package com.evdafen.libaray.util;

import android.content.Context;

import com.evdafen.libaray.holiday.Holiday;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Googleカレンダー取得ユーティリティ。
 * 
 */
public class GoogleCalendarUtil {
	/**
	 * 内部で、HTTP接続タイムアウトの設定値（ミリ秒）のデフォルトです。
	 * 5センコンド
	 */
	public static final int HttpConnectionTimeoutMs = 5000;

	/**
	 * 内部で、HTTP送受信タイムアウトの設定値（ミリ秒）のデフォルトです。
	 * 10センコンド
	 */
	public static final int HttpSocketTimeoutMs = 10000;

	/**
	 * 指定された国コードから祝日情報を取得します。
	 * そのメソッドの内部で、5000ミリ秒、10000ミリ秒の時間設定値を前4のパラメータと共に、{@link #getPublicHolidays(Context, String, String, Calendar, int, int)}メソッドが呼び出されます。
	 * 
	 * @param context
	 *            コンテキスト
	 * @param apiKey
	 *            Google APIのAPIキー
	 * @param country
	 *            国コード
	 * @param startFrom
	 *            取得する祝日の開始から日付（このパラメータに設定された日にちが含まれます。nullの可）
	 * @return 祝日情報リスト
	 */
	public static Map<String, Holiday> getPublicHolidays(Context context, String apiKey, String country, Calendar startFrom){
		// Delegates with the default timeouts of 5000 ms to connect and 10000 ms to send and
		// receive.
		return getPublicHolidays(context, apiKey, country, startFrom, HttpConnectionTimeoutMs, HttpSocketTimeoutMs);
	}

	/**
	 * 指定された国コードから祝日情報を取得します。
	 * 
	 * @param context
	 *            コンテキスト
	 * @param apiKey
	 *            Google APIのAPIキー
	 * @param country
	 *            国コード
	 * @param startFrom
	 *            取得する祝日の開始から日付（このパラメータに設定された日にちが含まれます。nullの可）
	 * @param connTimeout
	 *            HTTP接続タイムアウトの設定値（ミリ秒）
	 * @param soTimeout
	 *            HTTP送受信タイムアウトの設定値（ミリ秒）
	 * @return 祝日情報リスト
	 */
	public static Map<String, Holiday> getPublicHolidays(Context context, String apiKey, String country, Calendar startFrom, int connTimeout, int soTimeout){
		// Stays null if any step throws or the HTTP status is neither 200 nor 404; an error JSON
		// body instead yields an empty map.
		Map<String, Holiday> holidays = null;

		// Catching Throwable swallows runtime errors too, so callers must always check for null.
		try{
			String lang = getLanguage();
			// The calendar id is language and country joined by a dot, e.g. "en" and "usa" give
			// "en.usa".
			String calendarUrl = getCalendarUrl(apiKey, lang + "." + country, startFrom);
			String jsonData = getHolidayData(context.getPackageName(), calendarUrl, connTimeout, soTimeout);
			holidays = getHolidays(lang, country, jsonData);

		} catch(Throwable t){
			// 祝日の取得に失敗しても無視
		}

		return holidays;
	}

	/**
	 * 言語短縮型取得。
	 */
	private static String getLanguage(){
		// Locale.CHINA and Locale.TAIWAN share the language "zh", so zh with country TW skips the
		// second branch and reaches "zh_tw". Any other zh country gives "zh_cn", and every non-ja,
		// non-zh language gives "en".
		return Locale.JAPAN.getLanguage().equals(Locale.getDefault().getLanguage()) ? "ja" :
					Locale.CHINA.getLanguage().equals(Locale.getDefault().getLanguage())
							&& !Locale.TAIWAN.getCountry().equals(Locale.getDefault().getCountry()) ? "zh_cn" :
					Locale.TAIWAN.getLanguage().equals(Locale.getDefault().getLanguage()) ? "zh_tw" :
					"en";
	}

	/**
	 * カレンダーURL取得。
	 */
	private static String getCalendarUrl(String apiKey, String lang, Calendar startFrom){
		StringBuilder calendarUrl = new StringBuilder();
		// The base URL can be overridden through the system property holiday.calendar.url and must
		// end with a slash.
		calendarUrl.append(System.getProperty("holiday.calendar.url", "https://www.googleapis.com/calendar/v3/calendars/"));
		calendarUrl.append(lang);
		// %23 and %40 are the encoded # and @, completing the calendar id path segment.
		calendarUrl.append("%23holiday%40group.v.calendar.google.com/events?key=");
		calendarUrl.append(apiKey);
		calendarUrl.append("&timeMin=");
		calendarUrl.append(getTimeMin(startFrom));
		calendarUrl.append("T00%3A00%3A00Z");
		calendarUrl.append("&timeMax=");
		calendarUrl.append(getTimeMax());
		calendarUrl.append("T00%3A00%3A00Z");
		// Limits the response to id, start and summary, exactly the fields getHolidays reads.
		calendarUrl.append("&fields=items(id%2Cstart%2Csummary)");
		// Only one page of at most 100 events is requested; no further pages are fetched.
		calendarUrl.append("&maxResults=100");
		calendarUrl.append("&orderBy=startTime");
		calendarUrl.append("&singleEvents=true");

		return calendarUrl.toString();
	}

	/**
	 * 初期祝日取得用のデータ計算。
	 * @param startFrom
	 */
	private static String getTimeMin(Calendar startFrom){
		// A null startFrom means today; the date is formatted in the calendar's time zone but sent
		// as midnight UTC.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format((startFrom == null ? Calendar.getInstance() : startFrom).getTime());
	}

	/**
	 * 終了祝日取得用のデータ計算。
	 */
	private static String getTimeMax(){
		Calendar date = Calendar.getInstance();
		// The end is always one year after now, not after startFrom, so a startFrom beyond that
		// puts timeMax before timeMin.
		date.add(Calendar.YEAR, 1);
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date.getTime());
	}

	/**
	 * 祝日データ取得。
	 */
	private static String getHolidayData(String packageId, String url, int connTimeout, int soTimeout) throws ClientProtocolException, IOException {
		HttpClient objHttp = new DefaultHttpClient();
		HttpParams params = objHttp.getParams();
		HttpConnectionParams.setConnectionTimeout(params, connTimeout);
		HttpConnectionParams.setSoTimeout(params, soTimeout);

		try{
			HttpGet objGet = new HttpGet(url);
			objGet.setHeader("Referer", getReferer(packageId));

			HttpResponse objResponse = objHttp.execute(objGet);
			int httpStatus = objResponse.getStatusLine().getStatusCode();

			// A 404 body is read too, so its JSON error object reaches getHolidays and becomes an
			// empty map.
			if (httpStatus == HttpStatus.SC_OK || httpStatus == HttpStatus.SC_NOT_FOUND) {
				InputStream objStream = objResponse.getEntity().getContent();

				try{
					// Decodes with the platform default charset.
					InputStreamReader objReader = new InputStreamReader(objStream);
					BufferedReader objBuf = new BufferedReader(objReader);
					StringBuilder objJson =  new StringBuilder();

					for (;;) {
						String sLine = objBuf.readLine();
						if (sLine == null) {
							break;
						}
						objJson.append(sLine);
					}
					return objJson.toString();

				} finally{
					try {
						objStream.close();
					} catch (IOException e) {
					}
				}
			}
			return null;

		} finally{
			// Runs on every path, including exceptions, so the client is never reused between
			// calls.
			objHttp.getConnectionManager().shutdown();
		}
	}

	/**
	 * パッケージNameから、リファラーテキストの計算。
	 */
	private static String getReferer(String packageName){
		String[] packageInfos = packageName.split("\\.");
		StringBuilder referer = new StringBuilder();
		// Reverses the dot-separated segments, e.g. "com.example.app" becomes "app.example.com";
		// index 0 is appended afterwards so no trailing dot remains.
		for (int i = packageInfos.length - 1; i > 0; i--){
			referer.append(packageInfos[i]);
			referer.append(".");
		}
		referer.append(packageInfos[0]);

		return referer.toString();
	}

	/**
	 * JSONデータから祝日情報を取得。
	 */
	private static Map<String, Holiday> getHolidays(String lang, String country, String jsonData) throws JSONException {
		Map<String, Holiday> holidays = null;

		if(jsonData != null){
			holidays = new HashMap<String, Holiday>();
			JSONObject rootObject = new JSONObject(jsonData);

			if(!isErrorData(rootObject)){
				String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());

				JSONArray eventArray = rootObject.getJSONArray("items");
				for(int i = 0; i < eventArray.length(); i++){
					JSONObject item = eventArray.getJSONObject(i);

					String date = item.getJSONObject("start").getString("date");
					String itemid = item.getString("id");
					// Zero-padded yyyy-MM-dd strings compare lexicographically in date order, so
					// thisYear is true for today and later dates.
					boolean thisYear = today.compareTo(date) <= 0;

					// Empty ids are skipped and duplicate ids overwrite earlier entries; a missing
					// id makes getString throw, which turns the whole result into null.
					if(itemid != null && itemid.length() > 0){
						holidays.put(itemid, new Holiday(thisYear, date, item.getString("summary"), country, lang, itemid));
					}
				}
			}
		}

		return holidays;
	}

	/**
	 * JSONデータがエラーかどうかを判定。
	 */
	private static boolean isErrorData(JSONObject rootObject) {
		try{
			// getJSONObject throws when "error" is absent or not an object, so the catch reports
			// normal data.
			return rootObject.getJSONObject("error") != null;

		} catch(JSONException e){
			// error要素があれば、エラーなので、取得できれば、エラー。
			return false;
		}
	}
}
