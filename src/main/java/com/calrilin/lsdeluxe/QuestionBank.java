/*
 * Loads a puzzle list from a bundled JSON asset and a per-level list of clear statuses from local
 * storage, both through Gson, then answers queries by index into the puzzle list. Title and answer
 * text are Korean or English according to the flag fixed at construction. Clear statuses are
 * matched to puzzles by docId, not by position, and each setClear rewrites the whole clear file.
 * getParse expands the stored parse string into bits, five per character.
 */
package com.calrilin.lsdeluxe;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class QuestionBank {
    /**
     * One puzzle from the asset; the SerializedName keys must match that file's JSON keys.
     */
    private class QuestionItem {
        @SerializedName("docid")
        private int docId;
        @SerializedName("krtitle")
        private String krTitle;
        @SerializedName("entitle")
        private String enTitle;
        @SerializedName("kranswer")
        private String krAnswer;
        @SerializedName("enanswer")
        private String enAnswer;
        @SerializedName("hard")
        private boolean hard;
        @SerializedName("parse")
        private String parse;
    }

    /**
     * One stored status keyed by puzzle docId; saveClears writes a list of these.
     */
    private class ClearRecord{
        @SerializedName("docid")
        private int docId;
        @SerializedName("clear")
        private int clear;
    }

    private ArrayList<QuestionItem> questions;
    private String clearFileName;
    /**
     * Kept in insertion order, unrelated to puzzle order, so every lookup scans it for the docId.
     */
    private ArrayList<ClearRecord> clears;
    private boolean korean;

    QuestionBank(String fileName, int level, boolean kr){
        korean = kr;
        questions = new ArrayList<QuestionItem>();
        Gson gson = new Gson();
        FileHandle handle;

        // If storage is unavailable or the asset is missing, questions stays the empty list made
        // above and getCount returns 0.
        if(Gdx.files.isLocalStorageAvailable()) {
            handle = Gdx.files.internal(fileName);
            if (handle.exists()) {
            	questions = gson.fromJson(handle.readString(), new TypeToken<ArrayList<QuestionItem>>(){}.getType());
            } else Gdx.app.log("vvv", "ogamedb. handle is not exist");
        } else Gdx.app.log("vvv", "ogamedb. local storage is not available");

        // Example: level 15 gives clear15.json, so each level keeps its own file.
        clearFileName = "clear"+level+".json";
        clears = new ArrayList<ClearRecord>();

        if(Gdx.files.isLocalStorageAvailable()){
            handle = Gdx.files.local(clearFileName);
            if(handle.exists()) {
                clears = gson.fromJson(handle.readString(), new TypeToken<ArrayList<ClearRecord>>(){}.getType());
            } else Gdx.app.log("vvv", "ocleardb. handle is not exist");
        } else Gdx.app.log("vvv", "ocleardb. local storage is not available");
    }

    /**
     * Reads each character as a digit offset from '0' and writes five bits of it, least
     * significant first. Example: "5" gives n = 5, producing 1, 0, 1, 0, 0, so the result is
     * "10100".
     */
    private String toBitString(String packed){
        if(packed == null) return null;

        String result = "";
        for(int i = 0; i < packed.length(); i++){
            int n = packed.charAt(i) - '0';
            for(int j = 0; j < 5; j++){
                result += n%2;
                n = n/2;
            }
        }
        return result;
    }

    private void saveClears(){
        Gson gson = new Gson();
        FileHandle handle = Gdx.files.local(clearFileName);
        handle.writeString(gson.toJson(clears), false);
    }

    public int getCount(){
        return questions.size();
    }

    /**
     * element must index questions. If a record with that puzzle's docId exists it is updated,
     * otherwise a new one is appended; either way the file is saved once.
     */
    public void setClear(int element, int cleared){
        ClearRecord record;
        int i;

        if(clears == null) return;
        if(!clears.isEmpty()){
            for(i = 0; i < clears.size(); i++){
                if(questions.get(element).docId == clears.get(i).docId){
                    clears.get(i).clear = cleared;
                    saveClears();
                    break;
                }
            }
            // The loop breaks only on a match, so i below size means the update was already saved.
            if(i!= clears.size()) return;
            record = new ClearRecord();
        } else {
            record = new ClearRecord();
        }
        record.clear = cleared;
        record.docId = questions.get(element).docId;
        clears.add(record);
        saveClears();
    }

    /**
     * Indices at or past the end read as not hard instead of throwing.
     */
    public boolean isHard(int element){
        if(element < questions.size()) {
        	return questions.get(element).hard;
    	} else {
    		return false;
    	}
    }

    public String getParse(int element){
        if(questions.get(element).parse == null) return null;
        return toBitString(questions.get(element).parse);
    }

    public String getTitle(int element){
        return korean ? questions.get(element).krTitle : questions.get(element).enTitle;
    }

    public String getAnswer(int element){
        return korean ? questions.get(element).krAnswer : questions.get(element).enAnswer;
    }

    public int getDocId(int element){
        return questions.get(element).docId;
    }

    /**
     * With no loaded clears, or no record for this puzzle's docId, the result is 0.
     */
    public int getClear(int element){
        if(clears == null) return 0;
        if(clears.isEmpty()) return 0;
        for(int i = 0; i < clears.size(); i++){
            if(questions.get(element).docId == clears.get(i).docId){
                return clears.get(i).clear;
            }
        }
        return 0;
    }
}
