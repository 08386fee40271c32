/*
 * Checks TableSeating's handling of the server's seating entry for a request tied to a source
 * room. read accepts only entries whose status, room and buy-in agree. acknowledges decides
 * whether a reply answers the join or cancel that was sent. definitive decides whether an API
 * error ends the request.
 */
package com.pelrera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TableSeatingTest {
  /**
   * Three distinct ids: the request, the room it starts from, and another room.
   */
  private static final String REQUEST = "3f1c2a4e-8b7d-4c1a-9e2f-1a2b3c4d5e6f";
  private static final String SOURCE = "7a6b5c4d-3e2f-4a1b-8c9d-0e1f2a3b4c5d";
  private static final String TWIN = "1b2c3d4e-5f6a-4b7c-8d9e-0f1a2b3c4d5e";

  /**
   * room may be JSONObject.NULL to send an explicit null; a null buyIn leaves the key out.
   */
  private static JSONObject reply(String status, Object room, Object buyIn) throws Exception {
    JSONObject entry = new JSONObject().put("requestId", REQUEST).put("game", "domino")
        .put("sourceRoomId", SOURCE).put("roomId", room).put("status", status);
    if (buyIn != null) entry.put("buyIn", buyIn);
    return new JSONObject().put("entry", entry);
  }

  @Test
  public void readsOnlyWellFormedEntries() throws Exception {
    // A seated entry with a whole buy-in names the room the player was given.
    TableSeating seated = TableSeating.read(reply("seated", TWIN, 500L));
    assertEquals(TWIN, seated.assignedRoom);
    assertTrue(TableSeating.read(reply("waiting", JSONObject.NULL, null)).waitingFor("domino", SOURCE));
    // waitingFor checks both the game and the source room.
    assertFalse(TableSeating.read(reply("waiting", JSONObject.NULL, null)).waitingFor("baccarat", SOURCE));
    // A seated entry names another room; any other status names none; buy-ins are whole and >= 0.
    assertNull(TableSeating.read(reply("seated", SOURCE, null)));
    assertNull(TableSeating.read(reply("waiting", TWIN, null)));
    assertNull(TableSeating.read(reply("waiting", JSONObject.NULL, -5L)));
    assertNull(TableSeating.read(reply("queued", JSONObject.NULL, null)));
    JSONObject noRoom = reply("waiting", JSONObject.NULL, null);
    noRoom.getJSONObject("entry").remove("roomId");
    // An explicit null roomId is read, but an entry without the key is not.
    assertNull(TableSeating.read(noRoom));
  }

  @Test
  public void acknowledgesOnlyItsOwnRequest() throws Exception {
    JSONObject body = new JSONObject().put("requestId", REQUEST).put("game", "domino")
        .put("roomId", SOURCE).put("buyIn", 500L);
    // On the join route the reply's buy-in must equal the body's 500; 400 and a missing buy-in do
    // not acknowledge.
    assertTrue(TableSeating.acknowledges(TableSeating.ROUTE, body, reply("waiting", JSONObject.NULL, 500L)));
    assertFalse(TableSeating.acknowledges(TableSeating.ROUTE, body, reply("waiting", JSONObject.NULL, 400L)));
    assertFalse(TableSeating.acknowledges(TableSeating.ROUTE, body, reply("waiting", JSONObject.NULL, null)));
    // A cancel is answered by a final status or by no entry at all, not by a waiting one.
    JSONObject cancel = new JSONObject().put("requestId", REQUEST);
    assertTrue(TableSeating.acknowledges(TableSeating.CANCEL, cancel, reply("cancelled", JSONObject.NULL, null)));
    // An explicit null entry acknowledges a cancel; a reply without the entry key does not.
    assertTrue(TableSeating.acknowledges(TableSeating.CANCEL, cancel, new JSONObject().put("entry", JSONObject.NULL)));
    assertFalse(TableSeating.acknowledges(TableSeating.CANCEL, cancel, reply("waiting", JSONObject.NULL, null)));
    assertFalse(TableSeating.acknowledges(TableSeating.CANCEL, cancel, new JSONObject()));
  }

  @Test
  public void onlyDefinitiveRefusalsOfThisRequestEndIt() throws Exception {
    JSONObject body = new JSONObject().put("requestId", REQUEST);
    JSONObject refusal = new JSONObject().put("definitive", true).put("requestId", REQUEST);
    assertTrue(TableSeating.definitive(body, new NativeApi.ApiError(409, "", refusal)));
    // The same refusal under status 503 is not definitive, and a status-0 error without a body
    // gives false rather than throwing.
    assertFalse(TableSeating.definitive(body, new NativeApi.ApiError(503, "", refusal)));
    assertFalse(TableSeating.definitive(body, new NativeApi.ApiError(0, "", null)));
    // A definitive refusal naming another request does not end this one.
    assertFalse(TableSeating.definitive(new JSONObject().put("requestId", TWIN),
        new NativeApi.ApiError(409, "", refusal)));
  }
}
