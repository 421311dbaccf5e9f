package com.dalnoren.gdc;

import static com.dalnoren.gdc.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.SharedPreferences;

import com.dalnoren.gdc.classes.Team;
import com.dalnoren.gdc.database.DatabaseHelper;
import com.dalnoren.gdc.database.TeamsDbAdapter;
import com.dalnoren.gdc.utils.Utils;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of the favourites that the main screen's tabs and the favourites screen rest on, and of
 * the feed and e-mail helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void favoritesAreKeptOncePerLeagueInOrder() {
		SharedPreferences p = prefs();
		Utils.addFavoriteTeam(p, "LSU Tigers", "0");
		Utils.addFavoriteTeam(p, "Auburn Tigers", "0");
		Utils.addFavoriteTeam(p, "LSU Tigers", "0");
		Utils.addFavoriteTeam(p, "", "0");
		Utils.addFavoriteTeam(p, "Other", "1");
		assertEquals("LSU Tigers,Auburn Tigers", Utils.getFavoriteTeamsString(p, "0"));
		Utils.removeFavoriteTeam(p, "LSU Tigers", "0");
		Utils.removeFavoriteTeam(p, "Nobody", "0");
		assertEquals("[Auburn Tigers]", Utils.getFavoriteTeamsStringArrayList(p, "0").toString());
		assertEquals("[Other]", Utils.getFavoriteTeamsStringArrayList(p, "1").toString());
	}

	@Test
	public void tabsAreTheFavoritesWithShortNamesOrTheLeagueItself() {
		TeamsDbAdapter teams = DatabaseHelper.get(RuntimeEnvironment.getApplication()).getTeamsDbAdapter();
		ArrayList<Team> none = Utils.getFavoriteTeamsArrayList(prefs(), teams, "0");
		assertEquals(1, none.size());
		assertEquals("NCAA", none.get(0).teamTag);

		ContentValues row = new ContentValues();
		row.put("league", "NCAA");
		row.put("name", "Florida Gators");
		row.put("short_name", "Florida");
		teams.insertRow(row);
		Utils.addFavoriteTeam(prefs(), "Florida Gators", "0");
		Team florida = Utils.getFavoriteTeamsArrayList(prefs(), teams, "0").get(0);
		assertEquals("Florida Gators", florida.teamTag);
		assertEquals("Florida", florida.shortName);
	}

	@Test
	public void feedHtmlGivesSnippetAndFirstImage() {
		String html = "<p>Kick <b>off</b> at noon</p><img src=\"http://img.sample.example/a.png\"><img src='b.png'>";
		assertEquals("Kick off at noon", Utils.getContentSnippet(html));
		assertEquals("http://img.sample.example/a.png", Utils.getImageSourceFromHtml(html));
		assertEquals("", Utils.getImageSourceFromHtml("<p>no picture</p>"));
		String longText = new String(new char[400]).replace('\0', 'x');
		assertTrue(Utils.getContentSnippet(longText).length() < 200);
	}

	@Test
	public void emailValidity() {
		assertTrue(Utils.isEmailValid("fan@sample.example"));
		assertFalse(Utils.isEmailValid("fan@"));
		assertFalse(Utils.isEmailValid("fan sample.example"));
	}
}
