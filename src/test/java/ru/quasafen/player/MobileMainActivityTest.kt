/*
 * Runs MobileMainActivity against a local server fed with a four-channel playlist and guide, and
 * checks what the list shows. Each row reads as a number, the name and the guide text. txtEmpty
 * explains an empty list, with wording that depends on load failure, the search text and the
 * favourites filter. Favourites go through FavoritesStore and persist into a new activity; the
 * settings dialog, refresh and the hand-off to PlayerActivity are covered too.
 */
package ru.quasafen.player

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MobileMainActivityTest {
    private val server = Server()

    @Before
    fun feed() = feed(server)

    @After
    fun stop() = server.web.shutdown()

    /**
     * Returns once the progress bar is gone, so the first load has ended, whether it succeeded or
     * failed.
     */
    private fun launch(): MobileMainActivity {
        val a = Robolectric.buildActivity(MobileMainActivity::class.java).setup().visible().get()
        waitFor("the playlist") { a.findViewById<View>(R.id.progress).visibility == View.GONE }
        return a
    }

    private val MobileMainActivity.list get() = findViewById<RecyclerView>(R.id.recycler)
    private val MobileMainActivity.empty get() = findViewById<TextView>(R.id.txtEmpty)

    @Test
    fun listsPlaylistWithGuideFavouriteMarkAndPlaceholder() {
        // This is a stored key that the second channel matches, so its row must show the mark at
        // full opacity while the others stay transparent.
        FavoritesStore.save(app, setOf("two.ru"))
        val a = launch()
        waitFor("the guide") { rows(a.list).first().contains("Сейчас") }
        // A row with no guide ends right after the separator, and Кино HD has only an upcoming
        // programme.
        assertEquals(
            listOf(
                "1. Первый | Сейчас: Утро • Далее: Фильм",
                "2. Новости 24 | ",
                "3. Кино HD | Далее: Премьера",
                "4. Мультикаст | "
            ),
            rows(a.list)
        )
        val marks = (0 until 4).map { a.list.getChildAt(it).findViewById<ImageView>(R.id.imgFav).alpha }
        assertEquals(listOf(0f, 1f, 0f, 0f), marks)
        assertNotNull(a.list.getChildAt(1).findViewById<ImageView>(R.id.imgLogo).drawable)
    }

    @Test
    fun failedLoadShowsErrorThenRefreshReloads() {
        // The playlist request fails with 500, so the list stays empty, the error text shows and a
        // toast repeats the status.
        server.routes["/list.m3u"] = { MockResponse().setResponseCode(500) }
        val a = launch()
        assertEquals("Ошибка загрузки плейлиста. Проверь URL и интернет.", a.empty.text)
        assertEquals(View.VISIBLE, a.empty.visibility)
        assertEquals("HTTP 500", ShadowToast.getTextOfLatestToast())

        // Refresh must fetch again instead of keeping the failed result, and the error text hides
        // once rows appear.
        server.routes["/list.m3u"] = body(playlist(server))
        a.findViewById<Button>(R.id.btnRefresh).performClick()
        waitFor("the reload") { rows(a.list).size == 4 }
        assertEquals(View.GONE, a.empty.visibility)
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun searchFiltersByNameAndEmptyTextsNameTheFilter() {
        val a = launch()
        val search = a.findViewById<EditText>(R.id.etSearch)
        // On a 360 dp phone the box is at least half the screen wide, and the buttons and the list still show.
        assertTrue(search.width * 2 >= a.window.decorView.width)
        for (id in listOf(R.id.btnFav, R.id.btnRefresh, R.id.btnSettings, R.id.recycler)) assertTrue(a.findViewById<View>(id).width > 0)
        // The query is trimmed and compared regardless of case, and numbering restarts at 1 for
        // the filtered rows.
        search.setText("  кИНО ")
        assertEquals(listOf("1. Кино HD | Далее: Премьера"), rows(a.list))
        // The empty text has three wordings. One is for nothing found by a query, one for nothing
        // found in favourites with a query, and one for empty favourites with no query.
        search.setText("нет такого")
        assertEquals("Ничего не найдено.", a.empty.text)
        a.findViewById<Button>(R.id.btnFav).performClick()
        assertEquals("Ничего не найдено в избранном.", a.empty.text)
        search.setText("")
        assertEquals("Избранное пустое.", a.empty.text)
    }

    @Test
    fun longPressTogglesFavouriteAndFavouritesOnlySurvivesRestart() {
        val a = launch()
        rows(a.list)
        // A long press on the third row stores its stream URL in FavoritesStore.
        a.list.getChildAt(2).performLongClick()
        assertEquals(setOf(server.url("/live/kino.m3u8")), FavoritesStore.load(app))
        assertEquals("Добавлено в избранное", ShadowToast.getTextOfLatestToast())
        a.findViewById<Button>(R.id.btnFav).performClick()
        assertEquals(listOf("1. Кино HD"), rows(a.list).map { it.substringBefore(" |") })

        // A second launch reads the saved filter. The star label shows the filter is on and only
        // the favourite is listed; a long press there removes it and empties the store.
        val again = launch()
        assertEquals("★", again.findViewById<Button>(R.id.btnFav).text)
        assertEquals(listOf("1. Кино HD"), rows(again.list).map { it.substringBefore(" |") })
        again.list.getChildAt(0).performLongClick()
        assertEquals(emptySet<String>(), FavoritesStore.load(app))
        assertEquals("Избранное пустое.", again.empty.text)
    }

    /**
     * Opens the settings dialog and returns it, taking the latest dialog to be the one just
     * opened.
     */
    private fun settings(a: MobileMainActivity): androidx.appcompat.app.AlertDialog {
        a.findViewById<Button>(R.id.btnSettings).performClick()
        return ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
    }

    @Test
    fun settingsDialogRefusesNonHttpAndSavesBothUrls() {
        val a = launch()
        var d = settings(a)
        assertEquals(server.url("/list.m3u"), d.findViewById<EditText>(R.id.etPlaylistUrl)!!.text.toString())
        // An ftp address is refused with a toast, and the saved playlist address stays as it was.
        d.findViewById<EditText>(R.id.etPlaylistUrl)!!.setText("ftp://elsewhere/list.m3u")
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Неверный URL плейлиста", ShadowToast.getTextOfLatestToast())
        assertEquals(server.url("/list.m3u"), Prefs.getPlaylistUrl(app))

        // A valid new address with an empty guide field is saved and loaded at once, replacing the
        // list.
        server.routes["/other.m3u"] = body("#EXTM3U\n#EXTINF:-1,Другой\nhttp://other.test/s.m3u8")
        d = settings(a)
        d.findViewById<EditText>(R.id.etPlaylistUrl)!!.setText(server.url("/other.m3u"))
        d.findViewById<EditText>(R.id.etEpgUrl)!!.setText("")
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the new playlist") { rows(a.list) == listOf("1. Другой | ") }
        assertEquals(server.url("/other.m3u"), Prefs.getPlaylistUrl(app))
        assertEquals("", Prefs.getEpgUrl(app))

        Prefs.setEpgUrl(app, server.url("/epg.xml"))
        val before = server.hits("/epg.xml")
        // The neutral button reloads only the guide. There is one more guide request, while the
        // new playlist was still fetched just once.
        settings(a).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        waitFor("the guide") { server.hits("/epg.xml") == before + 1 }
        assertEquals(1, server.hits("/other.m3u"))
    }

    @Test
    fun tapOpensPlayerWithTheFilteredList() {
        val a = launch()
        // The search keeps three of the four channels. Clicking the second visible row opens
        // PlayerActivity with that filtered list, index 1 within it, and the stream URL as
        // stable_id.
        a.findViewById<EditText>(R.id.etSearch).setText("И")
        assertEquals(3, rows(a.list).size)
        a.list.getChildAt(1).performClick()
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        val json = JSONArray(intent.getStringExtra("channels_json"))
        assertEquals(listOf("Новости 24", "Кино HD", "Мультикаст"), (0 until json.length()).map { json.getJSONObject(it).getString("name") })
        assertEquals(1, intent.getIntExtra("index", -1))
        assertEquals(server.url("/live/kino.m3u8"), intent.getStringExtra("stable_id"))
    }
}
