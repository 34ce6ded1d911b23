/*
 * Keeps the player's created problems as a JSON array in the local file create.json, read once by
 * the constructor and rewritten whole by save. Problems are addressed by list position: addProblem
 * inserts at the front, shifting every index up by one, and removeProblem shifts later ones down.
 * Most setters save right away, but the like-count setters do not, so callers must call save after
 * them. Grid data is stored packed five binary digits to a character and unpacked on read.
 */
package com.calrilin.lsdeluxe;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class ProblemStore {
    /**
     * Gson maps these fields to the JSON keys named in the annotations. A docId of 0 marks a
     * problem as local; timestamp is the time in milliseconds of the last like-count update and
     * stays 0 until one happens.
     */
    private class Problem {
        @SerializedName("size")
        private int size;
        @SerializedName("parse")
        private String parse;
        @SerializedName("answer")
        private String answer;
        @SerializedName("title")
        private String title;
        @SerializedName("likecnt")
        private int likeCount;
        @SerializedName("clear")
        private boolean clear;
        @SerializedName("timestamp")
        private long timestamp;
        @SerializedName("docid")
        private int docId = 0;
    }

    private ArrayList<Problem> problems;
    private String fileName = "create.json";

    ProblemStore() {

        Gson gson = new Gson();
        problems = new ArrayList<Problem>();

        // Without local storage or an existing file the store starts empty.
        if (! Gdx.files.isLocalStorageAvailable()) {
            Gdx.app.log("vvv", "createdb. local storage is not available");
            return;
        }

        FileHandle handle = Gdx.files.local(fileName);

        if (! handle.exists()) {
            Gdx.app.log("vvv", "createdb. handle is not exist");
            return;
        }

        problems = gson.fromJson(handle.readString(), new TypeToken<ArrayList<Problem>>(){}.getType());
    }

    public int size() {
        return problems.size();
    }

    public void addProblem() {
        Problem problem = new Problem();

        problem.docId = 0;
        problem.size = 30;
        problem.title = "";
        problem.answer = "";

        problems.add(0, problem);
        save();
    }

    public void setSize(int idx_, int size_) {
        problems.get(idx_).size = size_;
        // Resets the grid data, so getParse returns null until setParse is called again.
        problems.get(idx_).parse = null;
        save();
    }

    public void setParse(int idx_, String parse_) {
        // Stored packed; the argument must be a string of '0' and '1' digits.
        problems.get(idx_).parse = packBits(parse_);
        save();
    }

    public void setClear(int idx_, boolean clear_) {
        if (problems != null) {
            problems.get(idx_).clear = clear_;
            save();
        }
    }

    public void setDocId(int idx_, int docId_) {
        problems.get(idx_).docId = docId_;
        save();
    }


    public void setTitle(int idx_, String title_) {
        problems.get(idx_).title = title_;
        save();
    }

    public boolean isLocal(int idx_) {
        return problems.get(idx_).docId == 0;
    }

    public void setAnswer(int idx_, String answer_) {
        problems.get(idx_).answer = answer_;
        save();
    }

    public void setLikeCount(int idx_, int likeCount_) {
        problems.get(idx_).likeCount = likeCount_;
        problems.get(idx_).timestamp = System.currentTimeMillis();
    }

    /**
     * Updates the first problem with that doc id; like setLikeCount, it does not save.
     */
    public void setLikeCountByDocId(int docId_, int likeCount_) {
        problems.get(indexOfDocId(docId_)).likeCount = likeCount_;
        problems.get(indexOfDocId(docId_)).timestamp = System.currentTimeMillis();
    }


    public int getSize(int idx_) {
        return problems.get(idx_).size;
    }

    public String getParse(int idx_) {
        String rawParse = problems.get(idx_).parse;

        if (rawParse == null) {
            return null;
        }
        // Unpacks, so callers get one '0' or '1' digit per cell; getEncodedParse returns the
        // stored packed form.
        return unpackBits(problems.get(idx_).parse);
    }

    public String getEncodedParse(int idx_) {
        return problems.get(idx_).parse;
    }

    public boolean hasDocId(int docId_)
    {
        for (int i = 0; i < problems.size(); i++) {
            if (problems.get(i).docId == docId_) {
                return true;
            }
        }
        return false;
    }

    public int getDocId(int idx_)
    {
        return problems.get(idx_).docId;
    }

    public int getLikeCount(int idx_) {
        // Returns 0 for an index past the end, which the list screen relies on for blank rows.
        if (idx_ >= problems.size()) {
            return 0;
        }
        return problems.get(idx_).likeCount;
    }

    public boolean isClear(int idx_) {
        if (problems == null) { return false; }
        return problems.get(idx_).clear;
    }

    public String getAnswer(int idx_) {
        // A null answer or title reads as a single space.
        if (problems.get(idx_).answer == null) {
            return " ";
        }
        return problems.get(idx_).answer;
    }

    public String getTitle(int idx_) {
        if (problems.get(idx_).title == null) {
            return " ";
        }
        return problems.get(idx_).title;
    }

    public long getTimestamp(int idx_) {
        return problems.get(idx_).timestamp;
    }

    public void save() {
        Gson gson = new Gson();

        Gdx.files.local(fileName).writeString(gson.toJson(problems), false);
    }

    // Expands each character into five binary digits, least significant first.
    private String unpackBits(String data_) {
        if (data_ == null) { return null; }
        String result = "";

        for (int i = 0; i < data_.length(); i++) {
            int value = data_.charAt(i) - '0';
            for (int j = 0; j < 5; j++) {
                // Example: character '5' gives value 5 and appends 1, 0, 1, 0, 0.
                result += value % 2;
                value /= 2;
            }
        }

        return result;
    }

    // Packs every group of five binary digits back into one character.
    private String packBits(String data_) {
        String result = "";

        // Digits past the last full group of five are dropped: a 12-digit string packs to two
        // characters. Example: "10100" gives 1 + 4 = 5, stored as '5'.
        for (int i = 0; i < data_.length() / 5; i++) {
            char buff = 0;
            for (int j = 0; j < 5; j++) {
                buff += (data_.charAt(i * 5 + j) - '0') * Math.pow(2, j);
            }
            buff += '0';
            result += buff;
        }
        return result;
    }

    /**
     * Returns the position of the first problem with the given doc id, or problems.size() when
     * none matches.
     */
    private int indexOfDocId(int docId_) {
        int result;
        for (result = 0; result < problems.size(); result++) {
            if (problems.get(result).docId == docId_) { break; }
        }
        return result;
    }

    public void removeProblem(int idx_) {
        problems.remove(idx_);
        save();
    }
}
