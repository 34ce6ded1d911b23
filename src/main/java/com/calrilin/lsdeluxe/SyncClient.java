/*
 * Posts a JSON body to the sync server and passes the parsed SyncResponse to the listener given at
 * construction. The address comes from the lsdeluxe.server system property, falling back to a
 * built-in default. A non-200 status is logged and toasted, while failure and cancellation are
 * only logged; none of these reach the listener. The nested classes mirror the response JSON
 * through their SerializedName keys.
 */
package com.calrilin.lsdeluxe;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class SyncClient {
    private ResponseListener listener;

    SyncClient(ResponseListener listener){
        this.listener = listener;
    }

    public void send(JsonObject body){
        // HTML escaping is off, so characters such as < or = in the body are sent as is rather
        // than as unicode escapes.
        String out = new GsonBuilder().disableHtmlEscaping().create().toJson(body);
        Net.HttpRequest request = new Net.HttpRequest("POST");
        request.setHeader("Content-Type", "application/json");
        request.setHeader("Accept", "application/json");
        request.setUrl(System.getProperty("lsdeluxe.server", "https://sync-server.example/lsplus/lsplussync.php"));
        request.setContent(out);
        Gdx.net.sendHttpRequest(request, new Net.HttpResponseListener() {
            @Override
            public void handleHttpResponse(Net.HttpResponse httpResponse) {
                int statusCode = httpResponse.getStatus().getStatusCode();
                if(statusCode != 200) {
                    Gdx.app.log("vvv", "Request Failed+" + Integer.toString(statusCode) + "+");
                    LogicSketchGame.platform.showToast("Request Failed " + statusCode);
                    return;
                }
                String responseJson = httpResponse.getResultAsString();
                Gson gson = new Gson();
                // Both a body that fails to parse and an exception thrown by the listener land in
                // this catch and are only printed.
                try {
                    SyncResponse response = gson.fromJson(responseJson, SyncResponse.class);
                    listener.onResponse(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failed(Throwable t) {
                Gdx.app.log("vvv" ,"Request Failed Completely");
            }

            @Override
            public void cancelled() {
                Gdx.app.log("vvv" ,"Request Cancelled");
            }
        });
    }

    /**
     * Every field arrives as a string, ids and sizes included.
     */
    class QuizRecord{
        @SerializedName("uid")
        String userId;

        @SerializedName("docid")
        String docId;

        @SerializedName("title")
        String title;

        @SerializedName("answer")
        String answer;

        @SerializedName("size")
        String size;

        @SerializedName("parse")
        String parse;

        @SerializedName("name")
        String name;
    }

    class LikeEntry{
        @SerializedName("docid")
        String docId;

        @SerializedName("likecnt")
        String likeCount;
    }

    /**
     * SyncScreen gunzips each Base64 blob: clear0 to clear4 hold one digit per puzzle for the five
     * grid levels, clear5 and clear6 hold comma-separated docId lists.
     */
    class SyncClears{
        @SerializedName("clear0")
        String clearBlob0;
        @SerializedName("clear1")
        String clearBlob1;
        @SerializedName("clear2")
        String clearBlob2;
        @SerializedName("clear3")
        String clearBlob3;
        @SerializedName("clear4")
        String clearBlob4;
        @SerializedName("clear5")
        String clearBlob5;
        @SerializedName("clear6")
        String clearBlob6;
    }

    /**
     * mode is a number sent as text; SyncScreen parses it and acts on 300, 302 and 303.
     */
    class SyncResponse {
        @SerializedName("mode")
        String mode;

        @SerializedName("result")
        String result;

        @SerializedName("retval")
        String retVal;

        @SerializedName("retval2")
        String retVal2;

        @SerializedName("list")
        QuizRecord[] list;

        @SerializedName("synclist")
        SyncClears syncList;

        @SerializedName("likelist")
        LikeEntry[] likeList;
    }
}
