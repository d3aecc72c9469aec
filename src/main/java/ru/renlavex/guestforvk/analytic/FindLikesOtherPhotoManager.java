/*
 * Collects, for every photo of a user, the ids of users who liked it. run sends one execute script
 * that pages through photos.getAll, 200 at a time for 25 rounds, and returns the collected items,
 * so at most 5,000 photos come back. stepGetLikes then sends the photos in batches of
 * Define.EXECUTE_QUERY_COUNT, with one likes.getList call per photo inside a single execute
 * script. Each liker is reported through onStep together with that photo's map. Batches follow one
 * another on worker threads with a 350 ms pause, and onSuccess is posted on the main looper after
 * the last one.
 */
package ru.renlavex.guestforvk.analytic;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import ru.renlavex.guestforvk.Define;
import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.utils.ConverterUtil;
import ru.renlavex.guestforvk.utils.JsonUtils;

public class FindLikesOtherPhotoManager implements IAnalyticManager {

    /**
     * Public, so it can be set directly as well as through setStop.
     */
    public boolean isStop = false;
    public static final String FIND_PHOTOS = "photo";
    public static final String FIND_POSTS = "post";
    public static final String LIKED_USER = "likedUser";

    /**
     * The likes.getList type placed in every batch script; it starts as photo and can be changed
     * with setFindType.
     */
    private String findType = FIND_PHOTOS;

    @Override
    public void run(final OnAnalyticListener onServerResult, final String id) {
        final Handler handler = new Handler(Looper.getMainLooper());
        // All 25 rounds run even after the offsets pass the photo count, with offsets 0, 200, up
        // to 4800. totalCountPhotos is taken from the first round only, and items from all rounds
        // are joined with +.
        String code="var userId = "+id+";\nvar count = 200;\n" +
                "\n" +
                "var executeCycleCount = 0;\n" +
                "var totalCountPhotos = 0;\n" +
                "var finalAllPhotos = [];\n" +
                "\n" +
                "while (executeCycleCount<25){\n" +
                "\n" +
                "var request = API.photos.getAll({\n" +
                "\"owner_id\":userId,\n" +
                "\"count\":count,\n" +
                "\"offset\":executeCycleCount*count\n" +
                "});\n" +
                "\n" +
                "\n" +
                "if (executeCycleCount==0) totalCountPhotos = request.count;\n" +
                "\n" +
                "var allPhotos = request.items;\n" +
                "finalAllPhotos = finalAllPhotos + allPhotos;\n" +
                "\n" +
                "executeCycleCount = executeCycleCount+1;\n" +
                "}\n" +
                "\n" +
                "//FinalReturn;\n" +
                "var finalReturn = [];\n" +
                "\n" +
                "if (finalAllPhotos.length ==0) finalAllPhotos = [];\n" +
                "\n" +
                "finalReturn.allPhotosCount = totalCountPhotos;\n" +
                "finalReturn.currentPhotosCount = finalAllPhotos.length;\n" +
                "finalReturn.items = finalAllPhotos;\n" +
                "\n" +
                "return finalReturn;";
        L.d("code = " + code);
        VKRequest request = new VKRequest("execute", VKParameters.from("code", code));
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(final VKResponse response) {
                super.onComplete(response);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The stop flag is checked only here, before the first batch; later
                        // batches do not read it.
                        if (isStop())return;
                        L.d("VKResponse response = " + response.responseString);
                        try {
                            Map<String, Object> respMap = JsonUtils.jsonToMap(response.json.getJSONObject("response"));
                            List<Map<String, Object>> respList = (List<Map<String, Object>>) respMap.get("items");
                            stepGetLikes(onServerResult, id, respList, 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A response without the expected object ends the analysis, and
                            // onError is posted on the main looper.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onServerResult.onError();
                                }
                            });
                        }



                    }

                }).start();
            }


            @Override
            public void onError(final VKError error) {
                L.d("error.apiError errorCode = " + error.errorCode + " errorMessage = " + error.errorMessage + " errorReason = " + error.errorReason);
                // Errors end the analysis, with onError called directly on the callback thread.
                onServerResult.onError();
            }


        });
        request.start();
    }

    /**
     * Handles batch indexBatch, which covers photos startIndex to endIndex-1. Example: if
     * Define.EXECUTE_QUERY_COUNT is 10 and there are 23 photos, the batches are 0–9, 10–19 and
     * 20–22; the third has endIndex 30, which is at least 23, so the walk ends. An empty list
     * builds a script that returns an empty array and finishes with onSuccess.
     */
    private void stepGetLikes(final OnAnalyticListener onServerResult, final String id, final List<Map<String, Object>> photos, final int indexBatch) {
        String code="var result_array = [];\nvar owner_id = "+id+";\n";
        int startIndex = indexBatch * Define.EXECUTE_QUERY_COUNT;
        int endIndex = startIndex + Define.EXECUTE_QUERY_COUNT;
        for (int i = startIndex;i<endIndex;i++){
            // Indexes past the end are left out, so the last batch may hold fewer calls.
            if (i<photos.size()) {
                // Each call asks for the likes of one item owned by the analysed user, with the
                // photo's id as item_id.
                code = code + "result_array.push(API.likes.getList({\"owner_id\":owner_id,\"item_id\":" + ConverterUtil.getIntFromStringDouble(photos.get(i).get("id").toString()) + ",\"type\":\"" + findType + "\"}));\n";
            }
        }
        code = code + "return result_array;";
        L.d("code = " + code);
        VKRequest request = new VKRequest("execute", VKParameters.from("code", code));
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(final VKResponse response) {
                super.onComplete(response);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final Handler handler = new Handler(Looper.getMainLooper());
                        L.d("VKResponse response = " + response.responseString);

                        try {
                            // The returned array keeps the order of the pushed calls, so entry i
                            // belongs to photo startIndex+i.
                            JSONArray jArr = response.json.getJSONArray("response");
                            for(int i = 0;i<jArr.length();i++) {
                                // Entries that are not objects are skipped, but they still take up
                                // their index, so later entries stay matched to the right photos.
                                if (jArr.optJSONObject(i) == null) continue;
                                final JSONArray jArrUsers = jArr.getJSONObject(i).getJSONArray("items");
                                for (int j = 0; j < jArrUsers.length(); j++) {
                                    final Integer likedUser = jArrUsers.getInt(j);
                                    final int finalI = i;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            L.d("likedUser = " + String.valueOf(likedUser) +" photo "+ String.valueOf(photos.get(startIndex+ finalI)));
                                            // One onStep call for each like, carrying the photo
                                            // map and the liker's id.
                                            onServerResult.onStep(photos.get(startIndex+ finalI), likedUser);
                                        }
                                    });
                                }


                            }
                        } catch (JSONException e) {
                            // A parse error drops the rest of this batch, but the walk still
                            // carries on below.
                            e.printStackTrace();
                        }

                        // Once endIndex reaches the list size, no photos are left, so the walk
                        // ends.
                        if (endIndex>=photos.size()){
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onServerResult.onSuccess();
                                }
                            });
                        } else {
                            try {
                                Thread.sleep(350);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Reports the number of photos handled so far; in the example
                                    // above, (10, 23) after the first batch.
                                    onServerResult.onProgress(endIndex, photos.size());
                                }
                            });
                            // The next batch is built on this worker thread, and each response
                            // starts a fresh thread.
                            stepGetLikes(onServerResult, id, photos, indexBatch+1);
                        }
                    }

                }).start();
            }

            @Override
            public void onError(final VKError error) {
                L.d("error.apiError errorCode = " + error.errorCode + " errorMessage = " + error.errorMessage + " errorReason = " + error.errorReason);
                // An error in any batch ends the whole walk; later batches are not sent.
                onServerResult.onError();
            }


        });
        request.start();
    }

    @Override
    public boolean isStop() {
        return isStop;
    }
    @Override
    public void setStop(boolean isStop) {
        this.isStop = isStop;
    }

    /**
     * Affects only batches whose script is built after this call.
     */
    public void setFindType(String findLikesType) {
        this.findType = findLikesType;
    }
}
