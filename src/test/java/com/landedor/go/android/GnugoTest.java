/*
 * Sends a 9x9 SGF game to onGnugoProcess and checks the engine's reply, an SGF string handed to
 * __landedorGnugoBoardUpdate__. The reply lists stones as AB and AW setup properties, and no .sgf
 * file may remain in the cache folder.
 */
package com.landedor.go.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class GnugoTest extends MainScreenCase {
    /**
     * Each "[xy]" takes four characters, so "[ee][dd]" has length 8, which is 2 stones; a missing
     * property gives 0.
     */
    private static int stones(String sgf, String property) {
        Matcher m = Pattern.compile(property + "((?:\\[[a-s]{2}\\])+)").matcher(sgf);
        return m.find() ? m.group(1).length() / 4 : 0;
    }

    @Test
    public void theEnginePlaysOneMoveForTheSideToMove() {
        AppHarness.androidapp().onGnugoProcess("(;GM[1]FF[4]SZ[9]KM[6.5];B[ee];W[ce])");

        String js = AppHarness.lastJavascript();
        assertTrue(js, js.startsWith("window.__landedorGnugoBoardUpdate__(String.raw `(;"));
        String sgf = js.substring(js.indexOf('`') + 1, js.lastIndexOf('`'));
        assertEquals(2, stones(sgf, "AB"));
        assertEquals(1, stones(sgf, "AW"));
        assertTrue(sgf, sgf.contains("AW[ce]") && sgf.contains("[ee]"));
        assertEquals(0, AppHarness.app().getCacheDir().listFiles((d, n) -> n.endsWith(".sgf")).length);
    }
}
