/*
 * Keeps a list of downloaded puzzle games as JSON in local storage and serves them through a
 * second, filtered list. The constructor loads games from the local file when it exists.
 * filterBySize then sets filteredGames either to a new subset with a matching size or to the games
 * list itself, and the getters that take an index read from filteredGames. Changes are applied to
 * games and matched by docId, and save writes only games. Like changes are also copied into a
 * ProblemStore.
 */
package com.calrilin.lsdeluxe;

import java.util.ArrayList;

import com.badlogic.gdx.Gdx;
import com.google.gson.Gson;

public class GameList {

    /**
     * The path is relative to libGDX local storage, and both the constructor and save use this
     * name.
     */
    private String       fileName = "gamelist.json";

    /**
     * Each field is stored under the JSON key given in its SerializedName, so renaming a field
     * does not change the file format.
     */
    private class GameEntry
    {
        @com.google.gson.annotations.SerializedName("uid")
        private String uid;
        @com.google.gson.annotations.SerializedName("docid")
        private int docId;
        @com.google.gson.annotations.SerializedName("size")
        private int size;
        @com.google.gson.annotations.SerializedName("parse")
        private String parse;
        @com.google.gson.annotations.SerializedName("answer")
        private String answer;
        @com.google.gson.annotations.SerializedName("title")
        private String title;
        @com.google.gson.annotations.SerializedName("name")
        private String name;
        @com.google.gson.annotations.SerializedName("clear")
        private int clear;
        @com.google.gson.annotations.SerializedName("likecnt")
        private int likeCount;
        @com.google.gson.annotations.SerializedName("timestamp")
        private long timestamp;
        @com.google.gson.annotations.SerializedName("likeit")
        private boolean likeIt = false;
    }

    private ArrayList<GameEntry> games         = new ArrayList<GameEntry>();
    /**
     * Stays empty until filterBySize is called, so size() returns 0 right after construction.
     * After filterBySize gets a size of 0 or less, this is the same object as games.
     */
    private ArrayList<GameEntry> filteredGames = new ArrayList<GameEntry>();

    /* 각 문자를 '0' 기준 값으로 보고 하위 비트부터 5비트씩 이어 붙인다. */
    private String toBitString(String code) {
        if(code == null) return null;
        String bits = "";
        for(int i = 0; i < code.length(); i++) {
            // Characters above '0' + 31 keep only their low 5 bits. For "3A", '3' is 3 and gives
            // "11000", and 'A' is 17 and gives "10001", so the result is "1100010001".
            int value = code.charAt(i) - '0';
            for(int j = 0; j < 5; j++) {
                bits += value % 2;
                value = value / 2;
            }
        }
        return bits;
    }
    /**
     * Returns games.size() when no entry has the docId, so callers must check the index before
     * using it.
     */
    private int findIndexByDocId(int docId) {
        int index = 0;
        while(index < games.size()) {
            if(games.get(index).docId == docId) break;
            index++;
        }
        return index;
    }
    /**
     * Returns filteredGames.size() when the filtered list has no entry with the given docId.
     */
    private int findFilteredIndexByDocId(int docId) {
        int index = 0;
        while(index < filteredGames.size()) {
            if(filteredGames.get(index).docId == docId) break;
            index++;
        }
        return index;
    }
    GameList() {
        Gson json = new Gson();
        if(Gdx.files.isLocalStorageAvailable()) {
            com.badlogic.gdx.files.FileHandle handle = Gdx.files.local(fileName);
            if(handle.exists()) {
                // 파일이 존재할 때만 로드한다.
                games = json.fromJson(handle.readString(), new com.google.gson.reflect.TypeToken<ArrayList<GameEntry>>(){}.getType());
            }
            else Gdx.app.log("vvv", "gamedb create. handle is not exist");
        }
        else Gdx.app.log("vvv", "gamedb create. local storage is not available");
    }
    /**
     * Counts the filtered list, which every getter that takes an index reads from.
     */
    public int size() {
        return filteredGames.size();
    }

    /**
     * Updates both lists without saving. When filteredGames is the same list as games, each entry
     * is written twice; a game outside the filtered list is updated in games only.
     */
    public void setLikeCount(int docId, int likeCount) {
        int filteredIndex = findFilteredIndexByDocId(docId);
        games.get(findIndexByDocId(docId)).likeCount = likeCount;
        if(filteredIndex < filteredGames.size()) filteredGames.get(filteredIndex).likeCount = likeCount;
        games.get(findIndexByDocId(docId)).timestamp = System.currentTimeMillis();
        if(filteredIndex < filteredGames.size()) filteredGames.get(filteredIndex).timestamp = System.currentTimeMillis();
    }
    /**
     * i indexes filteredGames, but the entry with that docId is removed from games only. A
     * separate filtered list keeps the entry until filterBySize runs again, while an aliased one
     * loses it at once.
     */
    public void removeGame(int i) {
        for(int ii = 0; ii < games.size(); ii++) {
            if(games.get(ii).docId == filteredGames.get(i).docId) {
                games.remove(ii);
                break;
            }
        }
        save();
    }
    /**
     * Saves only when the docId is found; an unknown docId changes nothing.
     */
    public void setClearStatus(int docId, int clear) {
        int index = findIndexByDocId(docId);
        if(index < games.size()) {
            games.get(index).clear  = clear;
            save();
        }
    }

    /**
     * Inserted at index 0, so firstDocId returns the newest game. clear starts at 0, and nothing
     * is saved until save is called. A separately filtered list does not receive the new entry.
     */
    public void addGame(String uid, int docId, int size, String parse, String answer, String title, String name) {
        GameEntry entry = new GameEntry();
        entry.uid = uid;
        entry.docId = docId;
        entry.size = size;
        entry.parse = parse;
        entry.answer = answer;
        entry.title = title;
        entry.name = name;
        entry.clear = 0;
        games.add(0, entry);  // 가장 앞에 넣는다.
    }

    /**
     * Updates the first matching entry in games and saves, then updates the first match in
     * filteredGames. When both lists are the same object, the second pass writes the same entry
     * again.
     */
    public void setLiked(boolean liked, int docId, int likeCount) {
        int index = 0;
        while(index < games.size()) {
            if(games.get(index).docId == docId) {
                games.get(index).likeIt = liked;
                games.get(index).likeCount = likeCount;
                games.get(index).timestamp = System.currentTimeMillis();
                save();
                break;
            }
            index++;
        }
        index = 0;
        while(index < filteredGames.size()) {
            if(filteredGames.get(index).docId == docId) {
                filteredGames.get(index).likeIt = liked;
                filteredGames.get(index).likeCount = likeCount;
                filteredGames.get(index).timestamp = System.currentTimeMillis();
                break;
            }
            index++;
        }
        // ProblemStore 에도 변경
        ProblemStore db = new ProblemStore();
        if(db.hasDocId(docId)) {
            db.setLikeCountByDocId(docId, likeCount);
            db.save();
        }
    }
    /**
     * For each ProblemStore entry that is not local, copies the like count from the games entry
     * with the same docId, then saves the store once.
     */
    public void refreshLikeCounts() {
        ProblemStore db = new ProblemStore();
        for(int i = 0; i < db.size(); i++) {
            if(!db.isLocal(i)) {
                db.setLikeCount(i, games.get(findIndexByDocId(db.getDocId(i))).likeCount);
            }
        }
        db.save();
    }
    /**
     * Builds a new filtered list of the entries whose size matches. The entries are shared with
     * games, so an edit through either list changes the same object.
     */
    public void filterBySize(int size) {
        if(size > 0) {
            filteredGames = new ArrayList<GameEntry>();
            for(GameEntry entry : games) {
                if(entry.size == size) filteredGames.add(entry);
            }
        }
        else {
            filteredGames = games;
        }
    }
    /**
     * i is an index into the filtered list, but the change is written to the games entry with the
     * same docId before saving.
     */
    public void setFilteredClearStatus(int i, int clear) {
        games.get(findIndexByDocId(filteredGames.get(i).docId)).clear = clear;
        save();
    }

    /**
     * Returns 0 for an empty list; otherwise the docId of the most recent addGame entry or of the
     * first entry in the loaded file.
     */
    public int firstDocId() {
        if(games.size() == 0) return 0;
        return games.get(0).docId;
    }
    public String getName(int i) {
        // A null name is reported as the string "NULL".
        if(filteredGames.get(i).name == null) return "NULL";
        else return filteredGames.get(i).name;
    }
    public String getTitle(int i) {
        return filteredGames.get(i).title;
    }
    public void save() {
        Gson json = new Gson();
        // Overwrites the file with games rather than filteredGames, so filtering never drops
        // entries from storage.
        Gdx.files.local(fileName).writeString(json.toJson(games), false);
    }
    public boolean isLiked(int i) {
        return filteredGames.get(i).likeIt;
    }
    public String getAnswer(int i) {
        return filteredGames.get(i).answer;
    }
    public int  getClearStatus(int i) {
        return filteredGames.get(i).clear;
    }
    public int getSize(int i) {
        return filteredGames.get(i).size;
    }
    public String getParse(int i) {
        // The stored code is expanded to its bit string on every call, and null stays null.
        if(filteredGames.get(i).parse == null) return null;
        else return toBitString(filteredGames.get(i).parse);
    }
    public int getLikeCount(int i) {
        return filteredGames.get(i).likeCount;
    }
    public int getDocId(int i) {
        // Looks up the filtered entry's docId in games and returns that entry's docId.
        return games.get(findIndexByDocId(filteredGames.get(i).docId)).docId;
    }
    public long getTimestamp(int i) { return filteredGames.get(i).timestamp; }
}
