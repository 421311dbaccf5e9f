package com.dalnoren.gdc.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;

import com.crittercism.app.Crittercism;
import com.dalnoren.gdc.classes.Team;
import com.dalnoren.gdc.database.TeamsDbAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Shared helpers: backend requests, favourite teams kept in the preferences per league, and HTML
 * clean-up for the feeds.
 */
public class Utils {

	private static final int SNIPPET_LENGTH = 150;
	private static final Pattern IMG_SRC = Pattern.compile("<img[^>]*\\ssrc\\s*=\\s*[\"']([^\"']*)[\"']",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * POSTs the values form-encoded and returns the response body, or null when the request fails.
	 */
	public static String postRequest(String url, List<NameValuePair> nameValuePairs) {
		try {
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			return execute(post);
		} catch (Exception e) {
			Crittercism.logHandledException(e);
			return null;
		}
	}

	/**
	 * GETs the url with the values as its query string; the body, or an empty body when the request
	 * fails, which the callers' JSON parsing rejects as it does a malformed answer.
	 */
	public static String getDataFromAPI(String url, List<NameValuePair> nameValuePairs) {
		try {
			String body = execute(new HttpGet(url + "?" + URLEncodedUtils.format(nameValuePairs, "UTF-8")));
			return body == null ? "" : body;
		} catch (Exception e) {
			Crittercism.logHandledException(e);
			return "";
		}
	}

	public static String getFeedFromFeedAPI(String url) {
		try {
			return execute(new HttpGet(url));
		} catch (Exception e) {
			Crittercism.logHandledException(e);
			return null;
		}
	}

	private static String execute(HttpUriRequest request) throws Exception {
		HttpResponse response = new DefaultHttpClient().execute(request);
		String body = EntityUtils.toString(response.getEntity(), "UTF-8");
		return response.getStatusLine().getStatusCode() == 200 ? body : null;
	}

	/**
	 * The text of the html without its tags, cut to SNIPPET_LENGTH characters.
	 */
	public static String getContentSnippet(String html) {
		String text = Html.fromHtml(html.replaceAll("(?is)<img[^>]*>", "")).toString()
				.replaceAll("\\s+", " ").trim();
		if (text.length() > SNIPPET_LENGTH) {
			text = text.substring(0, SNIPPET_LENGTH).trim() + "...";
		}
		return text;
	}

	/**
	 * The src of the first img in the html, or an empty string.
	 */
	public static String getImageSourceFromHtml(String html) {
		Matcher m = IMG_SRC.matcher(html);
		return m.find() ? m.group(1) : "";
	}

	/**
	 * Makes images, iframes and embeds fit the page's width.
	 */
	public static String resizeElementsInHtml(String html) {
		String style = "<style type=\"text/css\">img, iframe, embed, object, video"
				+ " { max-width: 100% !important; height: auto !important; }</style>";
		return html.contains("</head>") ? html.replace("</head>", style + "</head>") : style + html;
	}

	/**
	 * Adds one to the user_activity_count preference and returns the new count.
	 */
	public static int trackUserActivity(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int count = prefs.getInt("user_activity_count", 0) + 1;
		prefs.edit().putInt("user_activity_count", count).commit();
		return count;
	}

	public static boolean isEmailValid(String email) {
		return email != null && EMAIL.matcher(email.trim()).matches();
	}

	/*
	 * Favourite teams are kept comma-separated under one preference per league tag.
	 */
	private static String favoritesKey(String league) {
		return "favorite_teams_" + league;
	}

	public static ArrayList<String> getFavoriteTeamsStringArrayList(SharedPreferences prefs, String league) {
		ArrayList<String> teams = new ArrayList<String>();
		for (String team : prefs.getString(favoritesKey(league), "").split(",")) {
			if (!team.trim().equals("")) {
				teams.add(team.trim());
			}
		}
		return teams;
	}

	public static String getFavoriteTeamsString(SharedPreferences prefs, String league) {
		return prefs.getString(favoritesKey(league), "");
	}

	private static void setFavoriteTeams(SharedPreferences prefs, ArrayList<String> teams, String league) {
		StringBuilder value = new StringBuilder();
		for (String team : teams) {
			if (value.length() > 0) {
				value.append(",");
			}
			value.append(team);
		}
		prefs.edit().putString(favoritesKey(league), value.toString()).commit();
	}

	/**
	 * Adds a team once; an empty name is no team.
	 */
	public static void addFavoriteTeam(SharedPreferences prefs, String name, String league) {
		ArrayList<String> teams = getFavoriteTeamsStringArrayList(prefs, league);
		if (name != null && !name.trim().equals("") && !teams.contains(name.trim())) {
			teams.add(name.trim());
			setFavoriteTeams(prefs, teams, league);
		}
	}

	public static void removeFavoriteTeam(SharedPreferences prefs, String name, String league) {
		ArrayList<String> teams = getFavoriteTeamsStringArrayList(prefs, league);
		if (name != null && teams.remove(name.trim())) {
			setFavoriteTeams(prefs, teams, league);
		}
	}

	/**
	 * A Team per favourite in stored order; with no favourite yet, the league itself is the one
	 * team, so callers always get element 0.
	 */
	public static ArrayList<Team> getFavoriteTeamsArrayList(SharedPreferences prefs, TeamsDbAdapter teamsDbAdapter,
			String league) {
		ArrayList<Team> teams = new ArrayList<Team>();
		for (String name : getFavoriteTeamsStringArrayList(prefs, league)) {
			teams.add(new Team(name, name, teamsDbAdapter.getShortName(name)));
		}
		if (teams.isEmpty()) {
			teams.add(new Team("NCAA", "NCAA", "NCAA"));
		}
		return teams;
	}
}
