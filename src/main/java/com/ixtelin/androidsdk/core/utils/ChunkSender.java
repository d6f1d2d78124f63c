/*
 * Uploads session data chunks to the backend's chunks path and error reports to its logs path.
 * Both paths are read from SDKController by loadServicePaths, so start must run before any send.
 * Registered as a chunk-state listener, it builds each completed chunk's JSON through the data
 * manager, drops chunks whose event arrays are all empty and posts the rest, then asks the data
 * manager for a pending batch to post. A chunk is marked sent, or a batch's tick range updated,
 * only on an OK response; failures are just logged.
 */
package com.ixtelin.androidsdk.core.utils;

import android.util.Pair;

import com.ixtelin.androidsdk.core.chunking.ChunkDataProvider;
import com.ixtelin.androidsdk.core.chunking.IChunkStateListener;
import com.ixtelin.androidsdk.core.chunking.models.Chunk;
import com.ixtelin.androidsdk.core.controller.SDKController;
import com.ixtelin.androidsdk.core.datahandler.IxtelinEvent;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChunkSender implements IChunkStateListener {

	private static final String TAG = ChunkSender.class.getSimpleName();
	/**
	 * Full URLs built by ConfigManager.getServicePath; both stay null until loadServicePaths runs.
	 */
	private String chunksPath;
	private String logsPath;

	public ChunkSender() {

	}


	public void loadServicePaths() {
		chunksPath = SDKController.getInstance().getServicePathFor("chunks_path");
		logsPath = SDKController.getInstance().getServicePathFor("logs_path");
	}

	public void start() {
		loadServicePaths();
		// Registered before the first send, so chunks completed from here on reach
		// onChunkComplete. This opening batch request passes true; later ones pass false.
		SDKController.getInstance().getChunkManager().addChunkStateListener(this);
		sendNextChunk(true);
		Logger.i(TAG, "Sending old Meta Events...");
	}


	/**
	 * The reports string is posted as is, and the outcome is only logged, with no retry.
	 */
	public void sendReport(String reports) {

		SDKController.getInstance().getNetworkUtils().postDataToServer(reports, logsPath, new IxtelinNetworkCallback() {

			@Override public void onComplete(Response response) {
				Logger.i(TAG, "Reported all exceptions: " + ((response != null) ? response.getCode() : ""));
			}
		});

	}

	/**
	 * The post completes asynchronously. The callback uses the captured chunk and session id to
	 * mark the chunk sent, which happens only on an OK code.
	 */
	private void sendChunk(final Chunk chunk, final JSONObject data, final String sessionId) {

		NetworkUtils networkUtils = SDKController.getInstance().getNetworkUtils();
		String payload = data.toString();
		Logger.d(TAG, "Data: " + payload);
		networkUtils.postDataToServer(payload, chunksPath, new IxtelinNetworkCallback() {
			@Override
			public void onComplete(Response response) {
				if (response != null && response.getCode() == Response.OK) {
					Logger.d(TAG, "onComplete: Chunk sent " + chunk.getId());
					SDKController.getInstance().getDataManager().saveChunkAsSent(chunk, sessionId);
				} else {
					Logger.w(TAG, "onComplete: Failed to send chunk " + ((response != null) ? response.getCode() : ""));
				}
			}
		});
	}

	private void processChunk(String sessionId, Chunk chunk) {

		// A null provider means nothing is sent and nothing is logged for this chunk.
		ChunkDataProvider chunkProvider = SDKController.getInstance().getDataManager().buildChunk(chunk, sessionId);
		if (chunkProvider != null) {
			JSONObject chunkData = chunkProvider.getJSONData();
			// Empty chunks are neither posted nor marked sent; they are reported through
			// logException with the chunk number.
			if (isEmptyChunk(chunkData)) {
				Logger.d(TAG, "Discarding empty chunk: "+chunkProvider.getChunkMetaId());
				SDKController.getInstance().logException("EMPTY", new Exception("Empty--> cNum: "+chunkProvider.getChunkMeta().getNumber()));
			} else {
				sendChunk(chunk, chunkData, sessionId);
			}
		}
	}

	/**
	 * True only when all four arrays exist and have zero length. The first three use getJSONArray,
	 * so a missing one throws, is logged and yields false. Incidents is optional, and when it is
	 * absent the chunk counts as non-empty and is sent.
	 */
	private boolean isEmptyChunk(JSONObject chunkObj) {

		boolean emptyChunk = false;
		try {
			JSONObject chunkDetails = chunkObj.getJSONObject("chunk_details");
			JSONArray appEvents = chunkDetails.getJSONArray("app_events");
			JSONArray navEvents = chunkDetails.getJSONArray("navigation_events");
			JSONArray sysEvents = chunkDetails.getJSONArray("system_events");
			JSONArray incidentEvents = chunkDetails.optJSONArray("incidents");

			if (appEvents != null && appEvents.length() < 1
				&& navEvents != null && navEvents.length() < 1
				&& sysEvents != null && sysEvents.length() < 1
				&& incidentEvents!= null && incidentEvents.length() < 1) {
				emptyChunk = true;
			}

		} catch (JSONException | NullPointerException exception) {
			Logger.e(TAG, exception.getMessage(), null);
		}

		return emptyChunk;
	}

	/**
	 * The next pending batch is requested even when chunk is null.
	 */
	@Override public void onChunkComplete(String sessionId, Chunk chunk) {

		if (chunk != null) {
			processChunk(sessionId, chunk);
		}
		sendNextChunk(false);
	}

	/**
	 * pair.first carries the two tick values handed to updateTickRange after an OK response;
	 * pair.second supplies the payload and the id used in the log.
	 */
	private void sendPendingChunk(final Pair<Pair<Long, Long>, ChunkDataProvider> pair) {
		NetworkUtils networkUtils = SDKController.getInstance().getNetworkUtils();
		String payload = pair.second.getJSONData().toString();
		Logger.d(TAG, "Data: " + payload);
		networkUtils.postDataToServer(payload, chunksPath, new IxtelinNetworkCallback() {
			@Override
			public void onComplete(Response response) {
				if (response != null && response.getCode() == Response.OK) {
					Logger.d(TAG, "onComplete: Chunk sent " + pair.second.getChunkMetaId());
					SDKController.getInstance().getDataManager().updateTickRange(pair.first.first, pair.first.second);
				} else {
					Logger.w(TAG, "onComplete: Failed to send chunk "+((response != null) ? response.getCode() : ""));
				}
			}
		});
	}

	private void sendNextChunk(boolean sendAll) {
		Pair<Pair<Long, Long>, ChunkDataProvider> pair = SDKController.getInstance().getDataManager().prepareChunk(sendAll);
		if (pair != null) {
			sendPendingChunk(pair);
		}
	}

	/**
	 * Chunk meta is updated for every chunk that has data, even when it is skipped for its retry
	 * window. Sessions with no unsent chunks are deleted, unless a chunk of theirs is still waiting
	 * to be saved and handed on, as the last one of a session that has just ended does.
	 */
	public void sendChunks(ArrayList<String> allSessIds) {

		int sessIdSize = allSessIds.size();
		for (int i = 0; i < sessIdSize; i++) {
			String sessId = allSessIds.get(i);
			ArrayList<Chunk> chunks = SDKController.getInstance().getDataManager().getUnsentChunkMetas(sessId);
			int chunkCount = chunks.size();
			for (int j = 0; j < chunkCount; j++) {
				Chunk chunk = chunks.get(j);
				ChunkDataProvider chunkProvider = SDKController.getInstance().getDataManager().buildChunk(chunk, sessId);
				if(chunkProvider!=null) {
					SDKController.getInstance().getDataManager().addChunkMeta(sessId, chunkProvider.getChunkMeta());
					JSONObject chunkData = chunkProvider.getJSONData();
					Logger.d(TAG, ">SEND_CHUNK<: " + chunkData);
					// Chunks inside their retry window stay unsent and are checked again on a
					// later sendChunks call.
					if (isRetryWindowReached(chunkProvider.getChunkMeta()))
						sendChunk(chunk, chunkData, sessId);
					else
						Logger.d(TAG, "Retry window limit is not yet reached for: "+chunkProvider.getChunkMetaId());
				}
			}
			// A session is removed only when it returned no unsent chunks on this pass, so one
			// whose chunks were just posted stays until a later pass finds none.
			if (chunkCount == 0 && !SDKController.getInstance().getChunkManager().hasUnsavedChunk(sessId)) {
				SDKController.getInstance().getDataManager().removeSession(sessId);
			}
		}
	}

	/**
	 * True when there is no reporting time yet, or when the whole seconds since the first one
	 * reach the window from SDKController.
	 */
	private boolean isRetryWindowReached(Chunk chunk) {

		boolean reached = true;

		JSONArray reportingTimes = chunk.getReportingTimes();
		if(reportingTimes.length()>=1) {

			long submitTime = 0;
			try {
				// If the value is not a long, submitTime stays 0, the elapsed time counts from the
				// epoch, and the window is treated as reached.
				submitTime = reportingTimes.getLong(0);
			} catch (JSONException e) { }

			long currentTime = new Date().getTime();
			long retryWindowTime = SDKController.getInstance().getRetryWindowTime();
			// Integer division truncates to seconds. With a window of 1800, 1,799,999 ms elapsed
			// gives 1799 and the chunk waits, while 1,800,000 ms gives 1800 and it is sent.
			reached =  ((currentTime - submitTime)/1000) >= retryWindowTime;
		}
		return reached;
	}

	/**
	 * Replaces the event module's array with one holding only this event and attaches current
	 * session info. The chunk is sent even if adding the event threw, and skipped, as in the other
	 * senders, when no payload could be built.
	 */
	public void addEventToChunk(Chunk chunk, IxtelinEvent event) {

		SDKController sdkController = SDKController.getInstance();
		if (chunk==null) {
			// With no chunk, the problem is only logged and nothing is sent.
			sdkController.logException("s_evnt_im", new Exception("Chunk meta is null"));
		} else {
			String sessionID = sdkController.getSessionId();
			sdkController.getDataManager().addChunkMeta(sessionID, chunk);
			ChunkDataProvider chunkProvider = sdkController.getDataManager().buildChunk(chunk, sessionID);
			if (chunkProvider == null) return;
			JSONObject payload = chunkProvider.getJSONData();
			try {
				JSONObject chunkDetails = payload.getJSONObject("chunk_details");
				JSONArray items = new JSONArray();
				items.put(event.getJSONData());
				chunkDetails.put(event.getModule(), items);
				// Session info is fetched from the chunk manager at send time; if an earlier put
				// throws, this one is skipped.
				payload.put("session_info", SDKController.getInstance().getChunkManager().getSessionInfo().getJSONData());
			} catch (JSONException e) {
				sdkController.logException("add_im", e);
			}
			sendChunk(chunk, payload, sessionID);
		}
	}
}
