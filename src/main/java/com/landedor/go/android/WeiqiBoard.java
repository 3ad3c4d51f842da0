/*
 * Keeps a single Go board's state (grid size, display mode, whose turn, move count and placed
 * stones) in memory and in a JSON file under the app root. It also exchanges JSON messages with a
 * WebView page. process parses each request and dispatches on its cmd. A play request rebuilds a
 * ChessBoard from the stored stones, rejects occupied or self-capturing moves, removes captured
 * stones, records the new stone, flips the turn, saves the file and pushes the board back to the
 * page. The singleton constructor loads the saved file, and a failed load keeps the defaults.
 */
package com.landedor.go.android;

import android.util.Log;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/** Android下棋盘操作封装 */
public final class WeiqiBoard {
    private static final String TAG = "weiqiboard";
    private static final long default_sid = 123456L;

    /**
     * One stored stone. t is the stone type: ChessBoard treats 0 as empty and any positive value
     * as occupied.
     */
    private static final class PieceDefine {
        final int x;
        final int y;
        final int t;

        PieceDefine(int x, int y, int t) {
            this.x = x;
            this.y = y;
            this.t = t;
        }
    }

    private interface BuildJSONSubobject {
        void buildSub(JSONStringer stringer) throws JSONException;
    }

    /**
     * Temporary square board rebuilt for each move. It tracks per-point flags used while checking
     * captures and self-capture.
     */
    private static final class ChessBoard {
        private static final class Position {
            final int x;
            final int y;
            int type = 0;
            /**
             * Marks a point as visited by the current testAlive search; it must be cleared before
             * each new search.
             */
            boolean pass = false;
            boolean removed = false;

            public Position(int x, int y) {
                this.x = x;
                this.y = y;
            }

            void clearPass() {
                this.pass = false;
            }

            /**
             * Applied after a failed liberty search: every stone visited by that search belongs to
             * the dead group, so it is flagged removed and emptied, which frees liberties for
             * later checks in the same move.
             */
            void setPassRemoved() {
                if (this.pass) {
                    this.removed = true;
                    this.type = 0;
                }
            }

            void clearRemoved() {
                this.removed = false;
            }
        }

        @FunctionalInterface
        public interface PositionConsumer {
            void accept(int x, int y);
        }

        private final int width;
        private final int height;
        private final Position[][] poses;

        /**
         * Piece coordinates must lie in 0..grid-1 or indexing throws; if two pieces share a point,
         * the later one in the list wins.
         */
        ChessBoard(int grid, Collection<PieceDefine> pieces) {
            this.width = grid;
            this.height = grid;
            this.poses = new Position[width][];
            for (int x = 0; x < width; ++x) {
                this.poses[x] = new Position[height];
                for (int y = 0; y < height; ++y) {
                    this.poses[x][y] = new Position(x, y);
                }
            }

            for (PieceDefine pd : pieces) {
                this.poses[pd.x][pd.y].type = pd.t;
            }
        }

        private void allEach(Consumer<Position> pc) {
            for (int x = 0; x < width; ++x) {
                for (int y = 0; y < height; ++y) {
                    pc.accept(this.poses[x][y]);
                }
            }
        }

        private boolean isPosValid(int x, int y) {
            return (x >= 0 && x < this.width && y >= 0 && y < this.height);
        }

        /**
         * No bounds check here, so an out-of-range request throws, and process catches and logs
         * it.
         */
        boolean isPosUsed(int x, int y) {
            return this.poses[x][y].type > 0;
        }

        private void appendIfValid(int x, int y, List<Position> items) {
            if (isPosValid(x, y)) {
                items.add(this.poses[x][y]);
            }
        }

        /**
         * Returns only in-board orthogonal neighbours: 2 at a corner, 3 on an edge, 4 inside.
         */
        private List<Position> nearPoses(int x, int y) {
            ArrayList<Position> rc = new ArrayList<Position>();
            appendIfValid(x + 1, y, rc);
            appendIfValid(x - 1, y, rc);
            appendIfValid(x, y + 1, rc);
            appendIfValid(x, y - 1, rc);
            return rc;
        }

        /**
         * Puts the stone down, then tests each adjacent enemy group for liberties and marks dead
         * groups removed. Any capture makes the move legal even if the new stone has no liberties
         * of its own. Without a capture, its own group is tested and a dead result undoes the
         * stone. Example: type 1 at (0,0) next to living type 2 stones at (1,0) and (0,1) captures
         * nothing, finds no empty neighbour and returns false.
         */
        boolean isCanPlace(int x, int y, int t) {
            Position cur = this.poses[x][y];
            cur.type = t;
            allEach(Position::clearRemoved);
            List<Position> nps = nearPoses(x, y);
            // Keeps only enemy neighbours, since empty points and own stones cannot be captured by
            // this move.
            nps.removeIf(p -> p.type == 0 || p.type == t);
            boolean hasDead = false;
            for (Position p : nps) {
                // Visit flags are reset before each neighbour group so one search's marks do not
                // block the next.
                allEach(Position::clearPass);
                if (!testAlive(p)) {
                    allEach(Position::setPassRemoved);
                    hasDead = true;
                }
            }
            if (hasDead)
                return true;
            allEach(Position::clearPass);
            if (!testAlive(cur)) {
                cur.type = 0;
                return false;
            }
            return true;
        }

        void removes(PositionConsumer pc) {
            allEach(p -> {
                if (p.removed)
                    pc.accept(p.x, p.y);
            });
        }

        /**
         * Depth-first flood over connected stones of cur's type. It returns true at the first
         * empty neighbour; an already visited point yields false so cycles end. Recursion depth
         * grows with group size.
         */
        private boolean testAlive(Position cur) {
            if (cur.pass) {
                return false;
            }
            cur.pass = true;
            List<Position> nps = nearPoses(cur.x, cur.y);
            nps.removeIf(p -> p.pass);
            for (Position p : nps) {
                if (p.type == 0)
                    return true;
                if (p.type == cur.type) {
                    if (testAlive(p)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    private static WeiqiBoard instance;

    private int grid = 9;
    private String showmode = "smallCheckerBoard";
    private int current = 1;
    private int index = 0;

    private final List<PieceDefine> pieces = new ArrayList<>();
    private final File jsonfilename;

    /**
     * Reads the whole file in 1 KB chunks as UTF-8. Any failure, such as no file on first run or a
     * missing key, is logged. Fields read before the failure keep their new values, and pieces may
     * be partly loaded.
     */
    private WeiqiBoard() {
        jsonfilename = new File(BaseConfig.getRootpath(), "weiqiboard.json");
        JSONObject root;
        try (InputStream in = new FileInputStream(this.jsonfilename)) {
            String content;
            try (ByteArrayOutputStream bis = new ByteArrayOutputStream()) {
                byte[] data = new byte[1024];
                while (true) {
                    int nRead = in.read(data);
                    if (-1 == nRead) {
                        break;
                    }
                    bis.write(data, 0, nRead);
                }
                content = bis.toString("UTF-8");
            }
            root = new JSONObject(content);
            this.grid = root.getInt("grid");
            this.showmode = root.getString("showmode");
            JSONObject data = root.getJSONObject("data");
            this.current = data.getInt("current");
            this.index = data.getInt("index");
            JSONArray pieces = data.getJSONArray("pieces");
            for (int i = 0, count = pieces.length(); i < count; ++i) {
                JSONObject piece = pieces.getJSONObject(i);
                int x = piece.getInt("x");
                int y = piece.getInt("y");
                int t = piece.getInt("t");
                this.pieces.add(new PieceDefine(x, y, t));
            }
        } catch (Exception e) {
            Log.i(TAG, "WeiqiBoard()", e);
        }
    }

    /**
     * 单实例模式，使用时必须是主工作线程
     */
    public static WeiqiBoard getInstance() {
        // Creation is lazy and unsynchronized.
        if (null == instance) {
            instance = new WeiqiBoard();
        }
        return instance;
    }

    /**
     * Writes the data object. mode and free are fixed values; the constructor reads back only
     * current, index and pieces.
     */
    private void buildDataJSONObject(JSONStringer stringer) throws JSONException {
        stringer.object();
        {
            stringer.key("pieces").array();
            for (PieceDefine pd : this.pieces) {
                stringer.object().key("x").value(pd.x).key("y").value(pd.y).key("t").value(pd.t)
                        .endObject();
            }
            stringer.endArray();
            stringer.key("mode").value(1L);
            stringer.key("free").value(default_sid);
            stringer.key("current").value(this.current);
            stringer.key("index").value(this.index);
        }
        stringer.endObject();
    }

    /**
     * Serializes the root object with the same grid, showmode and data layout the constructor
     * parses, plus fixed roletype and version.
     */
    private String buildRootJSONObject() throws JSONException {
        JSONStringer stringer = new JSONStringer();
        buildRootJSONObject(stringer);
        return stringer.toString();
    }

    private void buildRootJSONObject(JSONStringer stringer) throws JSONException {
        stringer.object();
        {
            stringer.key("grid").value(this.grid);
            stringer.key("showmode").value(showmode);
            stringer.key("roletype").value("teacher");
            stringer.key("version").value(1L);
            stringer.key("data");
            buildDataJSONObject(stringer);
        }
        stringer.endObject();
    }

    private void saveDatas() {
        try {
            // build the content first so a failure does not truncate the saved file
            String content = buildRootJSONObject();
            try (OutputStream os = new FileOutputStream(this.jsonfilename)) {
                os.write(content.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Log.i(TAG, "saveDatas", e);
        }
    }

    /**
     * Expects a JSON object with cmd. Unknown commands are ignored. A missing or mistyped field
     * throws, and the catch only logs the request, so the page gets no reply.
     */
    public void process(WebView fatherWebView, String requeststring) {
        try {
            JSONObject ro = new JSONObject(requeststring);
            String cmd = ro.getString("cmd");
            switch (cmd) {
                case "weiqiboard.loaded":
                    weiqiBoardLoaded(fatherWebView);
                    break;
                case "weiqiboard.startinit":
                    weiqiBoardStartInit(fatherWebView, ro.getString("gid"));
                    break;
                case "weiqiboard.reset":
                    weiqiBoardStartReset(fatherWebView, ro.getString("gid"), ro.getInt("grid"),
                            ro.getString("showmode"));
                    break;
                case "weiqiboard.play":
                    weiqiBoardStartPlay(fatherWebView, ro.getString("gid"), ro.getInt("x"),
                            ro.getInt("y"), ro.getInt("t"));
                    break;
            }
        } catch (Exception e) {
            Log.i(TAG, "process " + requeststring, e);
        }
    }

    /**
     * Wraps the payload in an envelope with src, msg, gid and data. The page receives the JSON as
     * a string argument and must parse it itself. WebView requires evaluateJavascript to be called
     * on its UI thread.
     */
    private void evaluateJavaScriptCommand(WebView fatherWebView, String msg, String gid,
            BuildJSONSubobject buildfunc) throws JSONException {
        JSONStringer stringer = new JSONStringer();
        stringer.object();
        {
            stringer.key("src").value("app");
            stringer.key("msg").value(msg);
            stringer.key("gid").value(gid);
            stringer.key("data");
            buildfunc.buildSub(stringer);
        }
        stringer.endObject();

        // pass the JSON text as a quoted JS string literal so its content cannot break out
        fatherWebView.evaluateJavascript("window.__inandroidappweiqiboard__("
                + JSONObject.quote(stringer.toString()) + ");", null);
    }

    /** 加载完成 */
    private void weiqiBoardLoaded(WebView fatherWebView) throws JSONException {
        // Sends only grid and showmode so the page can lay out the board.
        evaluateJavaScriptCommand(fatherWebView, "loaded", "", stringer -> {
            stringer.object().key("grid").value(this.grid).key("showmode").value(this.showmode)
                    .endObject();
        });
    }

    /** 发棋盘数据 */
    private void weiqiBoardStartInit(WebView fatherWebView, String gid) throws JSONException {
        evaluateJavaScriptCommand(fatherWebView, "init", gid, stringer -> {
            // Sends the full saved state, in the file's layout, to the page.
            buildRootJSONObject(stringer);
        });
    }

    /** 设置棋盘参数 */
    private void weiqiBoardStartReset(WebView fatherWebView, String gid, int grid, String showmode)
            throws JSONException {
        // Values are stored as given; grid sizes the ChessBoard built on the next play. The game
        // restarts with an empty board, move 0 and turn 1.
        this.grid = grid;
        this.showmode = showmode;
        this.index = 0;
        this.current = 1;
        this.pieces.clear();
        saveDatas();
        evaluateJavaScriptCommand(fatherWebView, "board", gid, stringer -> {
            buildDataJSONObject(stringer);
        });
    }

    /** 下子，吃子 */
    private void weiqiBoardStartPlay(WebView fatherWebView, String gid, int x, int y, int t)
            throws JSONException {
        // The stored piece list is the only lasting board state, so the board is rebuilt from it
        // for every move.
        ChessBoard board = new ChessBoard(this.grid, this.pieces);
        // An occupied point or an illegal move returns without saving or replying to the page.
        if (board.isPosUsed(x, y))
            return;
        if (!board.isCanPlace(x, y, t))
            return;
        // Drops every stored piece at each captured coordinate, so the list matches the board.
        board.removes((rx, ry) -> {
            pieces.removeIf((p) -> p.x == rx && p.y == ry);
        });
        pieces.add(new PieceDefine(x, y, t));
        // current alternates between 1 and 2, and any other value becomes 2 only when it was 1,
        // otherwise 1. The t sent with the request is not compared with current.
        if (1 == this.current)
            this.current = 2;
        else
            this.current = 1;
        // index counts accepted moves since the last reset.
        ++this.index;
        saveDatas();
        evaluateJavaScriptCommand(fatherWebView, "board", gid, stringer -> {
            buildDataJSONObject(stringer);
        });
    }
}
