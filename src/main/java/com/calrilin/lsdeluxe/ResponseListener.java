/*
 * Callback through which a SyncClient hands back a server reply.
 */
package com.calrilin.lsdeluxe;

public interface ResponseListener
{
    public void onResponse(SyncClient.SyncResponse response);
}
