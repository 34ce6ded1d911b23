/*
 * Screen with one sync button that reconciles puzzle clear progress with the server. Pressing it
 * sends a synccheck request, and the response mode drives the rest: 300 uploads local progress,
 * 302 first merges the server's clears into local storage and then uploads, and 303 ends the sync
 * with a toast and turns the button into a no-op. Progress travels as seven gzip-compressed,
 * Base64-encoded strings: five per-puzzle digit strings for the 10 to 30 grid levels and two
 * comma-separated docId lists from GameList. While syncing, update cycles a three-frame loading
 * animation every 200 ms and gives up after 8 seconds.
 */
package com.calrilin.lsdeluxe;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.utils.Base64Coder;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

class SyncScreen extends BaseScreen {
    private TextureImage popupBackground;
    private TextureImage[] loadFrames;

    /**
     * True from startSync until a 303 response or the 8-second timeout; it drives the animation in
     * update and blocks back navigation.
     */
    private boolean syncing = false;
    /**
     * Cleared by a 303 response, after which the button only shows a nothing-to-sync toast for the
     * rest of this screen's life.
     */
    private boolean readyToSync = true;
    /**
     * requestStart times the 8-second timeout and frameTime the last frame switch; startSync sets
     * both to the same moment.
     */
    private long requestStart;
    private long frameTime;
    private int frameIndex = 0;

    /**
     * Filled in order by addCompressed during sendUpdate; the payload at index k becomes field
     * clear k of the upload.
     */
    private ArrayList<byte[]> chunks;
    private TextureAtlas atlas;

    SyncScreen(LogicSketchGame game, int screenNumber){
        super(game, screenNumber);
        buildUi();

        chunks = new ArrayList<byte[]>();
    }

    /**
     * Gunzips and decodes as UTF-8, joining lines with no separator, so any line breaks in the
     * text are dropped. Any IO error, such as input that is not gzip data, returns null, and
     * applyClears then skips that blob.
     */
    private String decompress(byte[] buffer){
        try {

            ByteArrayInputStream bytein = new ByteArrayInputStream(buffer);
            GZIPInputStream gzin = new GZIPInputStream(bytein);
            BufferedReader reader = new BufferedReader(new InputStreamReader(gzin, "UTF-8"));
            String s;
            StringBuilder b = new StringBuilder();
            while ((s = reader.readLine()) != null) {
                b.append(s);
            }
            reader.close();
            gzin.close();
            bytein.close();
            return b.toString();
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return null;
    }

    /**
     * Merges server clears into local progress without downgrading: a '2' sets clear 2, and a '3'
     * sets 3 only where the local value is not 2. Characters past the local puzzle count are
     * ignored. Example: blob "3200" over local [2, 0, 0, 0] keeps index 0 at 2 and sets index 1 to
     * 2.
     */
    private void applyClears(SyncClient.SyncClears syncClears){
        String clearStr;

        // clearBlob0 pairs with level 10, and blobs 1 to 4 follow in steps of 5, the same order in
        // which sendUpdate builds them.
        QuestionBank q1010 = new QuestionBank("1010.json", 10, isKorean);
        clearStr = decompress(Base64Coder.decode(syncClears.clearBlob0));
        if(clearStr != null) {
            for (int i = 0; i < clearStr.length() && q1010.getCount() > i; i++) {
                if (clearStr.charAt(i) == '2') {
                    // Each setClear rewrites this level's clear file, so the file is written once
                    // per changed puzzle.
                    q1010.setClear(i, 2);
                } else if (clearStr.charAt(i) == '3') {
                    if (q1010.getClear(i) != 2)
                        q1010.setClear(i, 3);
                }
            }
        }

        QuestionBank q1515 = new QuestionBank("1515.json", 15, isKorean);
        clearStr = decompress(Base64Coder.decode(syncClears.clearBlob1));
        if(clearStr != null) {
            for (int i = 0; i < clearStr.length() && q1515.getCount() > i; i++) {
                if (clearStr.charAt(i) == '2') {
                    q1515.setClear(i, 2);
                } else if (clearStr.charAt(i) == '3') {
                    if (q1515.getClear(i) != 2)
                        q1515.setClear(i, 3);
                }
            }
        }

        QuestionBank q2020 = new QuestionBank("2020.json", 20, isKorean);
        clearStr = decompress(Base64Coder.decode(syncClears.clearBlob2));
        if(clearStr != null) {
            for (int i = 0; i < clearStr.length() && q2020.getCount() > i; i++) {
                if (clearStr.charAt(i) == '2') {
                    q2020.setClear(i, 2);
                } else if (clearStr.charAt(i) == '3') {
                    if (q2020.getClear(i) != 2)
                        q2020.setClear(i, 3);
                }
            }
        }

        QuestionBank q2525 = new QuestionBank("2525.json", 25, isKorean);
        clearStr = decompress(Base64Coder.decode(syncClears.clearBlob3));
        if(clearStr != null) {
            for (int i = 0; i < clearStr.length() && q2525.getCount() > i; i++) {
                if (clearStr.charAt(i) == '2') {
                    q2525.setClear(i, 2);
                } else if (clearStr.charAt(i) == '3') {
                    if (q2525.getClear(i) != 2)
                        q2525.setClear(i, 3);
                }
            }
        }

        QuestionBank q3030 = new QuestionBank("3030.json", 30, isKorean);
        clearStr = decompress(Base64Coder.decode(syncClears.clearBlob4));
        if(clearStr != null) {
            for (int i = 0; i < clearStr.length() && q3030.getCount() > i; i++) {
                if (clearStr.charAt(i) == '2') {
                    q3030.setClear(i, 2);
                } else if (clearStr.charAt(i) == '3') {
                    if (q3030.getClear(i) != 2)
                        q3030.setClear(i, 3);
                }
            }
        }

        // Blobs 5 and 6 are docId lists applied through GameList with statuses 2 and 3 in that
        // order, so a docId present in both ends at 3.
        GameList gameList = new GameList();
        gameList.filterBySize(0);
        clearStr = decompress(Base64Coder.decode(syncClears.clearBlob5));
        if(clearStr != null) {
            // split drops trailing empty strings, so the comma sendUpdate leaves after the last id
            // adds nothing. An empty text yields one empty element, which fails to parse and is
            // only printed.
            String[] numbers = clearStr.split(",");
            for (String number : numbers
                    ) {
                try {
                    int docId = Integer.parseInt(number);
                    gameList.setClearStatus(docId, 2);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        clearStr = decompress(Base64Coder.decode(syncClears.clearBlob6));
        if(clearStr != null) {
            String[] numbers = clearStr.split(",");
            for (String number : numbers
                    ) {
                try {
                    int docId = Integer.parseInt(number);
                    gameList.setClearStatus(docId, 3);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Gzips the text into a fresh byte array and appends it to chunks, so the order of calls
     * decides which clear field each payload becomes.
     */
    private void addCompressed(String data){
        ByteArrayOutputStream byteout = new ByteArrayOutputStream(data.length());
        try {
            GZIPOutputStream gzout = new GZIPOutputStream(byteout);
            gzout.write(data.getBytes());
            gzout.close(); // You must finish the stream.
            byte[] buffer = byteout.toByteArray();
            byteout.close();
            chunks.add(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds actors in draw order: background, instruction text, sync button, then the hidden
     * dimming overlay and three hidden loading frames, so the overlay draws over the button while
     * it is shown.
     */
    private void buildUi(){
        // Region names get "en" appended for English and nothing for Korean, e.g. sync versus
        // syncen.
        String langId = !isKorean ? "en" : "";

        atlas = new TextureAtlas(Gdx.files.internal("syncscreen.txt"));

        TextureImage image = new TextureImage(atlas, "mainbg", 0, 0);
        stage.addActor(image.getImage());
        if(isKorean) image = new TextureImage(atlas, "synctext", virtualWidth/2 - 401, virtualHeight - 880);
        else image = new TextureImage(atlas, "synctexten", virtualWidth/2 - 420, virtualHeight - 675);
        stage.addActor(image.getImage());
        final TextureImage syncButton = new TextureImage(atlas, "sync" + langId, virtualWidth/2 - 225, 560);
        syncButton.centerOrigin();
        syncButton.getImage().addListener(new ActorGestureListener(){
            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                super.touchDown(event, x, y, pointer, button);
                if (soundOn)
                    LogicSketchGame.clickSound.play();
                // Scales to 1.2 about the origin centred above while pressed and back to 1.0 on
                // release.
                syncButton.getImage().setScale(1.2f);
            }
            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                super.touchUp(event, x, y, pointer, button);
                syncButton.getImage().setScale(1.0f);

                // The sync starts on release, not on press.
                if(readyToSync) startSync();
                else {
                    if(isKorean) LogicSketchGame.platform.showToast("업데이트할 내용이 없습니다.");
                    else LogicSketchGame.platform.showToast("Nothing to sync");
                }
            }
        });
        stage.addActor(syncButton.getImage());

        popupBackground = new TextureImage(atlas, "popupextrabg", 0, 0);
        popupBackground.getImage().setSize(virtualWidth, virtualHeight);
        popupBackground.getImage().setVisible(false);
        stage.addActor(popupBackground.getImage());

        // All three frames share one position; update shows one at a time by frameIndex.
        loadFrames = new TextureImage[3];
        for(int i = 0; i < 3; i++){
            loadFrames[i] = new TextureImage(atlas, "load" + (i+1), virtualWidth/2 - 109, 900);
            loadFrames[i].getImage().setVisible(false);
            stage.addActor(loadFrames[i].getImage());
        }

    }

    /**
     * Shows the overlay and the current loading frame, starts both timers, and sends only the type
     * and the stored uid; the reply's mode decides whether an upload follows.
     */
    private void startSync(){
        Preferences pref = Gdx.app.getPreferences("lspluspref");

        syncing = true;
        popupBackground.getImage().setVisible(true);
        frameTime = requestStart = System.currentTimeMillis();
        loadFrames[frameIndex].getImage().setVisible(true);

        JsonObject jsonMessage = new JsonObject();
        jsonMessage.addProperty("type", "synccheck");
        jsonMessage.addProperty("uid", pref.getString("uid"));
        new SyncClient(new SyncListener()).send(jsonMessage);

    }

    /**
     * Rebuilds all seven payloads from local storage in the order clear0 to clear6 and uploads
     * them as syncupdate. Each grid level becomes one digit per puzzle with 1 rewritten to 0, so
     * only statuses 2 and 3 are sent. Example: local clears 2, 1, 0, 3 give "2103", sent as
     * "2003".
     */
    private void sendUpdate(){
        chunks.clear();
        for(int i = 0; i < 5; i++){
            // level runs 10, 15, 20, 25, 30, and the file name repeats it, e.g. 15 gives
            // 1515.json.
            int level = 10 + i*5;
            QuestionBank questionBank = new QuestionBank("" + level + level + ".json", level, isKorean);
            String compStr = "";

            for(int j = 0; j < questionBank.getCount(); j++){
                compStr += questionBank.getClear(j);
            }
            addCompressed(compStr.replace('1', '0'));
        }

        GameList gameList = new GameList();
        gameList.filterBySize(0);
        String compStr = "";

        // Collects docIds with status 2 as "id," entries; the second pass below does the same for
        // status 3, and each list keeps its trailing comma.
        for(int k = 0; k < gameList.size(); k++){
            if(gameList.getClearStatus(k) == 2){
                compStr += gameList.getDocId(k)+",";
            }
        }
        addCompressed(compStr);
        compStr = "";
        for(int k = 0; k < gameList.size(); k++){
            if(gameList.getClearStatus(k) == 3){
                compStr += gameList.getDocId(k)+",";
            }
        }
        addCompressed(compStr);

        JsonObject jsonMessage = new JsonObject();
        Preferences pref = Gdx.app.getPreferences("lspluspref");

        jsonMessage.addProperty("type", "syncupdate");
        jsonMessage.addProperty("uid", pref.getString("uid"));
        // Indices 0..6 assume every addCompressed succeeded; chunks is emptied at the start of each
        // upload. Newlines are removed from the Base64 text.
        jsonMessage.addProperty("clear0", Base64Coder.encodeLines(chunks.get(0)).replaceAll("\n", ""));
        jsonMessage.addProperty("clear1", Base64Coder.encodeLines(chunks.get(1)).replaceAll("\n", ""));
        jsonMessage.addProperty("clear2", Base64Coder.encodeLines(chunks.get(2)).replaceAll("\n", ""));
        jsonMessage.addProperty("clear3", Base64Coder.encodeLines(chunks.get(3)).replaceAll("\n", ""));
        jsonMessage.addProperty("clear4", Base64Coder.encodeLines(chunks.get(4)).replaceAll("\n", ""));
        jsonMessage.addProperty("clear5", Base64Coder.encodeLines(chunks.get(5)).replaceAll("\n", ""));
        jsonMessage.addProperty("clear6", Base64Coder.encodeLines(chunks.get(6)).replaceAll("\n", ""));

        new SyncClient(new SyncListener()).send(jsonMessage);
    }

    /**
     * Its only effect is on the button: later presses show a toast instead of syncing.
     */
    private void disableAutoSync(){
        readyToSync = false;
    }

    @Override
    public void update(float delta) {
        super.update(delta);
        if(syncing){
            // The timeout is checked before the animation step; it hides the overlay and current
            // frame and leaves frameIndex as is for the next startSync.
            if(System.currentTimeMillis() - requestStart > 8000){
                syncing = false;
                popupBackground.getImage().setVisible(false);
                loadFrames[frameIndex].getImage().setVisible(false);
                if(isKorean) LogicSketchGame.platform.showToast("서버 연결시간 초과");
                else LogicSketchGame.platform.showToast("connection time out");
                return;
            }

            // Advances the frame every 200 ms, wrapping 2 back to 0, so the cycle is 0, 1, 2, 0.
            if(System.currentTimeMillis() - frameTime > 200){
                frameTime = System.currentTimeMillis();
                loadFrames[frameIndex].getImage().setVisible(false);
                frameIndex++;
                if(frameIndex > 2) frameIndex = 0;
                loadFrames[frameIndex].getImage().setVisible(true);
            }
        }
    }

    /**
     * Modes other than 300, 302 and 303 are ignored, leaving the overlay up until the timeout; a
     * non-numeric mode makes parseInt throw, which the catch in SyncClient prints.
     */
    public class SyncListener implements ResponseListener{
        @Override
        public void onResponse(SyncClient.SyncResponse response) {
            int mode = Integer.parseInt(response.mode);
            switch(mode){
                case 300:
                    sendUpdate();
                    break;
                // Merging first means the upload that follows already holds progress from both
                // sides.
                case 302:
                    applyClears(response.syncList);
                    sendUpdate();
                    break;
                // 303 is the only response that clears syncing and hides the loading UI.
                case 303:
                    disableAutoSync();
                    if(isKorean) LogicSketchGame.platform.showToast("동기화가 완료되었습니다.");
                    else LogicSketchGame.platform.showToast("Syncing is complete.");
                    syncing = false;
                    loadFrames[frameIndex].getImage().setVisible(false);
                    popupBackground.getImage().setVisible(false);
                    break;
            }
        }
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // Leaving is blocked while a sync runs; the timeout or a 303 response clears syncing.
        if(!syncing) game.setScreen(new MainMenuScreen(game, screenNumber + 1));
    }

    @Override
    public void dispose() {
        super.dispose();
        atlas.dispose();
    }
}
