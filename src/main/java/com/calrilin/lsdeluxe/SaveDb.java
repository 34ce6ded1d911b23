/*
 * Keeps move records as a stack with the newest at index 0, loaded from a local JSON file and
 * saved by appendAndSave. A record with from -1 marks a section boundary: replace leaves one on
 * top, later appends stack above it, and takeSection pops back down to it.
 */
package com.calrilin.lsdeluxe;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class SaveDb {
    private ArrayList<PlayScreen.MoveRecord> items = new ArrayList<PlayScreen.MoveRecord>();
    String fileName;

    SaveDb(String name){
        fileName = name;
        Gson gson = new Gson();
        FileHandle handle;

        if(Gdx.files.isLocalStorageAvailable()) {
            handle = Gdx.files.local(name);
            if (handle.exists()) {
            	items = gson.fromJson(handle.readString(), new TypeToken<ArrayList<PlayScreen.MoveRecord>>(){}.getType());
            } else Gdx.app.log("vvv", "savedb create: handle is not exist");
        } else Gdx.app.log("vvv", "savedb create: local storage is not available");
    }

    /**
     * Popped records are inserted at the front, so the result is oldest first. Example: items [c,
     * b, a] returns [a, b, c] and empties the stack.
     */
    public ArrayList<PlayScreen.MoveRecord> takeAll(){
        ArrayList<PlayScreen.MoveRecord> result = new ArrayList<PlayScreen.MoveRecord>();
        while(items.size() > 0){
            result.add(0, items.get(0));
            items.remove(0);
        }
        return result;
    }

    public void replace(ArrayList<PlayScreen.MoveRecord> data){
        items.clear();
        for(int i = 0; i < data.size(); i++){
            items.add(0, data.get(i));
        }
        PlayScreen.MoveRecord endSign = new PlayScreen.MoveRecord(0, 0, -1, 0);
        items.add(0, endSign);
    }

    public ArrayList<PlayScreen.MoveRecord> takeSection(){
        ArrayList<PlayScreen.MoveRecord> result = new ArrayList<PlayScreen.MoveRecord>();
        while(items.size() > 0){
            // The marker is removed but never returned; without one the whole stack is drained.
            if(items.get(0).from == -1){
                items.remove(0);
                break;
            }
            result.add(0, items.get(0));
            items.remove(0);
        }
        return result;
    }

    /**
     * The last element of data ends on top; the file is rewritten with the whole stack, markers
     * included.
     */
    public void appendAndSave(ArrayList<PlayScreen.MoveRecord> data){
        for(int i = 0; i < data.size(); i++){
            items.add(0, data.get(i));
        }
        Gson gson = new Gson();
        FileHandle handle = Gdx.files.local(fileName);
        handle.writeString(gson.toJson(items), false);
    }
}
