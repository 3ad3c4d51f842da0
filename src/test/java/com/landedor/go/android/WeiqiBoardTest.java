/*
 * Checks the board commands the page sends to the app. Each command goes through weiqiBoard(), and
 * the answer is read from the last JavaScript the app ran, a call to
 * window.__inandroidappweiqiboard__ whose argument is one quoted JSON string. Every test starts
 * from a reset 9x9 board for game g1. The tests cover the loaded and play replies, refused used
 * points and suicide, capture, the save to weiqiboard.json and its reload after a statics reset,
 * and malformed commands that leave the board as it was.
 */
package com.landedor.go.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class WeiqiBoardTest extends MainScreenCase {
    @Before
    public void setUp() throws Exception {
        // The board is reset before each test, so stones and move index from one test never carry
        // into the next.
        board("{\"cmd\":\"weiqiboard.reset\",\"gid\":\"g1\",\"grid\":9,\"showmode\":\"bigCheckerBoard\"}");
    }

    /** Sends a command as the page does and returns what the app answers on the page. */
    private static JSONObject board(String command) throws Exception {
        AppHarness.androidapp().weiqiBoard(command);
        String js = AppHarness.lastJavascript();
        assertTrue(js, js.startsWith("window.__inandroidappweiqiboard__("));
        // The text between the first '(' and the last ')' is wrapped in [ ] and parsed as a JSON
        // array, so the parser unescapes the quoted string. For example, f("{\"msg\":\"board\"}")
        // gives the string {"msg":"board"}, which is then parsed as the answer.
        return new JSONObject(new JSONArray("[" + js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')) + "]").getString(0));
    }

    private static JSONObject play(int x, int y, int t) throws Exception {
        return board("{\"cmd\":\"weiqiboard.play\",\"gid\":\"g1\",\"x\":" + x + ",\"y\":" + y + ",\"t\":" + t + "}");
    }

    private static String stones(JSONObject answer) throws Exception {
        JSONArray pieces = answer.getJSONObject("data").getJSONArray("pieces");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pieces.length(); i++) {
            JSONObject p = pieces.getJSONObject(i);
            // Pieces are written as "x,y=t" in the order the answer lists them, so the assertions
            // also check that order.
            sb.append(p.getInt("x")).append(',').append(p.getInt("y")).append('=').append(p.getInt("t")).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void loadedAndPlayAnswerThePageAndTurnAndIndexAdvance() throws Exception {
        JSONObject loaded = board("{\"cmd\":\"weiqiboard.loaded\"}");
        assertEquals("loaded", loaded.getString("msg"));
        assertEquals(9, loaded.getJSONObject("data").getInt("grid"));
        assertEquals("bigCheckerBoard", loaded.getJSONObject("data").getString("showmode"));

        JSONObject answer = play(2, 3, 1);
        assertEquals("board", answer.getString("msg"));
        assertEquals("g1", answer.getString("gid"));
        assertEquals("2,3=1", stones(answer));
        // After one move by player 1, current is 2 and index is 1, so index counts accepted moves.
        assertEquals(2, answer.getJSONObject("data").getInt("current"));
        assertEquals(1, answer.getJSONObject("data").getInt("index"));
    }

    @Test
    public void usedPointsAndSuicideAreRefusedAndCapturedStonesRemoved() throws Exception {
        play(0, 1, 1);
        play(0, 0, 2);
        // a used point changes nothing
        JSONObject refused = play(0, 1, 2);
        assertEquals("0,1=1 0,0=2", stones(refused));
        assertEquals(2, refused.getJSONObject("data").getInt("index"));

        // White at the corner (0,0) had liberties at (0,1) and (1,0). Black already holds (0,1),
        // so black at (1,0) takes the last liberty and white is removed. Index 3 counts this move,
        // while the refused move left it at 2.
        JSONObject capture = play(1, 0, 1);
        assertEquals("0,1=1 1,0=1", stones(capture));
        assertEquals(3, capture.getJSONObject("data").getInt("index"));

        // white back into the corner would have no liberty and captures nothing
        JSONObject suicide = play(0, 0, 2);
        assertEquals("0,1=1 1,0=1", stones(suicide));
        assertEquals(3, suicide.getJSONObject("data").getInt("index"));
    }

    @Test
    public void boardIsSavedAndReadBackAtTheNextStart() throws Exception {
        play(4, 4, 1);
        play(3, 4, 2);
        assertTrue(new File(BaseConfig.getRootpath(), "weiqiboard.json").isFile());

        // With the in-memory state cleared, startinit must rebuild the board from the saved file.
        // It asks for gid g2, yet the saved board still comes back.
        AppHarness.resetStatics();
        JSONObject init = board("{\"cmd\":\"weiqiboard.startinit\",\"gid\":\"g2\"}");
        assertEquals("init", init.getString("msg"));
        JSONObject root = init.getJSONObject("data");
        assertEquals(9, root.getInt("grid"));
        assertEquals("bigCheckerBoard", root.getString("showmode"));
        // The pieces sit one level deeper, in data.data, so they are wrapped under "data" for
        // stones() to read.
        assertEquals("4,4=1 3,4=2", stones(new JSONObject().put("data", root.getJSONObject("data"))));
        assertEquals(2, root.getJSONObject("data").getInt("index"));
        // After two moves, one by each player, it is player 1's turn again.
        assertEquals(1, root.getJSONObject("data").getInt("current"));
    }

    @Test
    public void malformedCommandsChangeNothing() throws Exception {
        JSONObject before = play(2, 2, 1);
        // Neither invalid JSON nor a play without y and t may change the board. The startinit
        // below still shows only the (2,2) stone at index 1.
        AppHarness.androidapp().weiqiBoard("{not json");
        AppHarness.androidapp().weiqiBoard("{\"cmd\":\"weiqiboard.play\",\"gid\":\"g1\",\"x\":3}");
        JSONObject after = board("{\"cmd\":\"weiqiboard.startinit\",\"gid\":\"g1\"}").getJSONObject("data");
        assertEquals(stones(before), stones(after));
        assertEquals(1, after.getJSONObject("data").getInt("index"));
    }
}
