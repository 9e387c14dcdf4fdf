package stub.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.chess.core.ChessPosition;
import com.telbeza.chess.ApiConfig;
import com.telbeza.chess.Utils;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The web API stand-in against its data, fetched the way the app fetches (Utils, ApiConfig.apiUrl). */
public class WebServerTest {
    static GameCollection data;

    @BeforeClass
    public static void startServer() throws Exception {
        WebServer.start(WebServer.DATA);
        data = new GameCollection(WebServer.DATA.resolve("games.pgn"), WebServer.DATA.resolve("openings.tsv"));
    }

    static String get(String path) throws Exception {
        return Utils.readAll(Utils.openUrl(ApiConfig.apiUrl + path));
    }

    static String key(String fen) {
        ChessPosition position = new ChessPosition();
        position.setFen(fen, null);
        return Long.toHexString(position.getKey());
    }

    /** Every game of every page, up to the empty page that ends the paging; format takes the page. */
    static List<JSONObject> allPages(String format) throws Exception {
        List<JSONObject> games = new ArrayList<>();
        for (int page = 1; ; page++) {
            JSONArray array = new JSONArray(get(format.replace("%d", String.valueOf(page))));
            if (array.length() == 0) return games;
            assertTrue(array.length() <= GameCollection.PAGE_SIZE);
            for (int i = 0; i < array.length(); i++) games.add(array.getJSONObject(i));
        }
    }

    @Test
    public void searchPagesThroughPlayersAndEvents() throws Exception {
        // "müller " arrives as ISO-8859-1 (m%FCller+), as the app encodes it, and untrimmed.
        List<JSONObject> games = allPages("/db/games?q=" + URLEncoder.encode("müller ", "iso-8859-1") + "&p=%d");
        for (JSONObject game : games) {
            assertTrue((game.getString("white") + game.getString("black")).contains("Müller, Jörg"));
            // Novak's rating is unknown.
            if (game.getString("white").startsWith("Novak")) assertEquals(0, game.getInt("whiteElo"));
        }
        long expected = data.games.stream().filter(g -> (g.pgn.white + g.pgn.black).contains("Müller")).count();
        assertEquals(expected, games.size());
        // Every event has an "a": all games, over several pages.
        assertEquals(data.games.size(), allPages("/db/games?q=A&p=%d").size());
        assertEquals(0, new JSONArray(get("/db/games?q=nobody")).length());
    }

    @Test
    public void gameComesWithSanMovesAndUnknownIdsAreNotFound() throws Exception {
        JSONObject game = new JSONObject(get("/db/game/2"));
        assertEquals(String.join(" ", data.games.get(1).moves), game.getString("moves"));
        assertEquals(data.games.get(1).pgn.eco, game.getString("eco"));
        assertNull(Utils.openUrl(ApiConfig.apiUrl + "/db/game/0"));
        assertNull(Utils.openUrl(ApiConfig.apiUrl + "/db/game/" + (data.games.size() + 1)));
    }

    @Test
    public void positionStatsUseTheCoresKeysAndAddUp() throws Exception {
        JSONArray start = new JSONArray(get("/db/position/stats/" + key(GameCollection.START)));
        int total = 0, e4 = 0;
        for (int i = 0; i < start.length(); i++) {
            JSONObject row = start.getJSONObject(i);
            assertEquals(row.getInt("games"), row.getInt("white") + row.getInt("black") + row.getInt("draw") + row.getInt("undefined"));
            total += row.getInt("games");
            if ("e4".equals(row.getString("move"))) e4 = row.getInt("games");
        }
        assertEquals(data.games.size(), total);
        // The position after 1.e4, keyed from its FEN as the app does, holds the games that played e4.
        String afterE4 = key("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1");
        assertEquals(e4, allPages("/db/position/games/" + afterE4 + "?p=%d&lastGamePosition=false").size());
        // A game's last position lists it under "--" and among the games ending there.
        GameCollection.Game first = data.games.get(0);
        String last = Long.toHexString(first.keys[first.keys.length - 1]);
        assertTrue(get("/db/position/stats/" + last).contains("\"move\":\"--\""));
        assertEquals(first.pgn.id, new JSONArray(get("/db/position/games/" + last + "?lastGamePosition=true")).getJSONObject(0).getLong("id"));
        assertEquals("[]\n", get("/db/position/stats/1"));
    }

    @Test
    public void ecoNamesTheLongestMatchingLine() throws Exception {
        JSONObject najdorf = new JSONObject(get("/db/eco?lang=en&moves="
                + URLEncoder.encode("e4 c5 Nf3 d6 d4 cxd4 Nxd4 Nf6 Nc3 a6 Be3", "iso-8859-1")));
        assertEquals("B90", najdorf.getString("eco"));
        assertEquals("Najdorf Variation", najdorf.getString("variation"));
        assertEquals("Grünfeld Defence", new JSONObject(get("/db/eco?lang=en&moves=d4+Nf6+c4+g6+Nc3+d5+cxd5")).getString("opening"));
        assertNull(Utils.openUrl(ApiConfig.apiUrl + "/db/eco?lang=en&moves=a3"));
    }

    @Test
    public void servesEngineAndThemeFiles() throws Exception {
        JSONObject engine = new JSONArray(get("/engines?arch=x86_64&androidVersion=35")).getJSONObject(0);
        try (InputStream in = Utils.openUrl(engine.getString("url"))) {
            assertEquals(Files.size(Paths.get("/usr/games/stockfish")), in.transferTo(OutputStream.nullOutputStream()));
        }
        String gallery = Utils.readAll(Utils.openUrl("http://www.themes.example/chess-themes/"));
        String link = gallery.replaceAll("(?s).*?href=\"([^\"]+)\".*", "$1");
        try (ZipInputStream zip = new ZipInputStream(Utils.openUrl("http://www.themes.example/chess-themes/" + link))) {
            while (!zip.getNextEntry().getName().equals("piece_set.png")) { }
            BufferedImage pieces = ImageIO.read(zip);
            assertEquals(3 * pieces.getHeight(), pieces.getWidth());
        }
    }
}
