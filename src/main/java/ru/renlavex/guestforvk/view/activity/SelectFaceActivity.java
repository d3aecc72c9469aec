/*
 * Lets the user tap one detected face in a photo, crops that face from the full-resolution image
 * and sends it to a face-search service, then opens the results screen. A custom view scales the
 * photo to the screen, runs face detection once on the scaled copy and draws a green box around
 * each face. It records where each touch went down, so the click that follows can tell which box
 * was tapped. The click maps that box back to original-image pixels using one ratio and clips it
 * to the bitmap. It then hands the crop to findFace, which switches to a loading layout, writes
 * the crop to the cache as a JPEG and posts it. The reply is stored in the static uIds or
 * uIdsInsta, depending on the search mode.
 */
package ru.renlavex.guestforvk.view.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import com.dragankrstic.autotypetextview.AutoTypeTextView;
import com.github.instagram4j.instagram4j.models.user.User;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.renlavex.guestforvk.R;
import ru.renlavex.guestforvk.api.RestService;
import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.view.activity.base.BaseActivity;

public class SelectFaceActivity extends BaseActivity {

    private RelativeLayout selectPhotoRL;
    private LinearLayout faceLoadingLL;
    private AutoTypeTextView hintTV;
    private AutoTypeTextView hintTV2;
    private ImageView loaderIV;
    private ImageView faceLoadingIV;
    /**
     * Built lazily by the first SelectFaceView and reused by later ones, because it is static.
     */
    public static FaceDetector myFaceDetect;
    /**
     * Filled in findFace's success callback, and static so the values outlive this activity, which
     * finishes right after.
     */
    public static String[] uIds;
    public static JSONArray uIdsInsta;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_photo_activity);
        initToolBar();
        // The photo arrives through MainActivity's static field, which is cleared once the view
        // holds it. Index 0 puts the view beneath the other children of selectPhotoRL.
        SelectFaceView mySelectFaceView = new SelectFaceView(this, MainActivity.tempPhotoBitmap);
        MainActivity.tempPhotoBitmap = null;
        selectPhotoRL = findViewById(R.id.selectPhotoRL);
        selectPhotoRL.addView(mySelectFaceView, 0);
        faceLoadingLL = findViewById(R.id.faceLoadingLL);
        loaderIV = findViewById(R.id.loaderIV);
        faceLoadingIV = findViewById(R.id.faceLoadingIV);
        // The activity starts in pick mode; findFace swaps these two visibilities.
        selectPhotoRL.setVisibility(View.VISIBLE);
        faceLoadingLL.setVisibility(View.GONE);
        hintTV = findViewById(R.id.hintTV);
        hintTV2 = findViewById(R.id.hint2TV);
    }

    private class SelectFaceView extends View {

        private int numberOfFace = 5;
        private SparseArray<Face> faces;
        private float faceWidth;
        private float faceHeight;
        /**
         * X and y of the last ACTION_DOWN, written by touchListener and read by clickListener to
         * hit-test the face boxes.
         */
        private float[] lastTouchDownXY = new float[2];
        /**
         * Original height divided by displayed height, used for both axes to turn face boxes found
         * on the scaled bitmap into original-pixel boxes. Example: a photo 3000 px tall shown 1500
         * px tall gives 2.0, so a face at y=100 on screen starts at y=200 in myBitmap.
         */
        private Float aspectRatio = 1f;

        public SelectFaceView(final Context context, Bitmap bitmap) {
            super(context);

            myBitmap = bitmap;

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;

            // The scaled copy is what gets drawn, searched for faces and touched, so all three
            // share one coordinate space.
            displaySizeBitmap = scaleBitmapAndKeepRation(myBitmap, width, height);

            aspectRatio = (float) myBitmap.getHeight() / (float) displaySizeBitmap.getHeight();
            L.d("display height = " + height + " width = " + width);
            L.d("displaySizeBitmap h = " + displaySizeBitmap.getHeight() + " myBitmap = " + myBitmap.getHeight());
            L.d("displaySizeBitmap w = " + displaySizeBitmap.getWidth() + " myBitmap = " + myBitmap.getWidth());

            imageWidth = displaySizeBitmap.getWidth();
            imageHeight = displaySizeBitmap.getHeight();
            if (myFaceDetect == null) {
                myFaceDetect = new FaceDetector.Builder(context).setMode(FaceDetector.ACCURATE_MODE)
                        .setTrackingEnabled(false).setLandmarkType(FaceDetector.ALL_LANDMARKS).build();
            }
            // Detection runs on the display-sized copy, so face positions are in the same
            // coordinates that onDraw paints at origin 0,0 and that touch events report.
            Frame frame = new Frame.Builder().setBitmap(displaySizeBitmap).build();
            faces = myFaceDetect.detect(frame);
            L.d("faces.size() = " + faces.size());
            // Both onDraw and the click handler loop up to this cached count.
            numberOfFaceDetected = faces.size();
            setOnTouchListener(touchListener);
            setOnClickListener(clickListener);
        }

        Bitmap myBitmap;
        private int imageWidth;
        Bitmap displaySizeBitmap;
        private int imageHeight;
        private final int width;
        private final int height;
        int numberOfFaceDetected;

        /**
         * Uses ScaleToFit.CENTER, which picks one uniform scale that fits both requested sides.
         * Example: 4000x2000 into 1080x1920 gives min(0.27, 0.96) = 0.27, so the result is
         * 1080x540.
         */
        public Bitmap scaleBitmapAndKeepRation(Bitmap targetBmp, int reqWidthInPixels, int reqHeightInPixels) {
            Matrix m = new Matrix();
            m.setRectToRect(new RectF(0, 0, targetBmp.getWidth(), targetBmp.getHeight()),
                    new RectF(0, 0, reqWidthInPixels, reqHeightInPixels), Matrix.ScaleToFit.CENTER);
            Bitmap scaledBitmap = Bitmap.createBitmap(targetBmp, 0, 0, targetBmp.getWidth(),
                    targetBmp.getHeight(), m, true);
            L.d("scaledBitmap.getHeight() = " + scaledBitmap.getHeight() + " targetBmp.getHeight() = " +
                    targetBmp.getHeight() + " reqHeightInPixels = " + reqHeightInPixels);
            L.d("scaledBitmap.getWidth() = " + scaledBitmap.getWidth() + " targetBmp.getWidth() = " +
                    targetBmp.getWidth() + " reqWidthInPixels = " + reqWidthInPixels);
            // When the scaled width falls short of the requested width, an unscaled copy of the
            // original is returned instead. Either result is an immutable RGB_565 copy.
            if(reqWidthInPixels > scaledBitmap.getWidth())
                return targetBmp.copy(Bitmap.Config.RGB_565, false);
            return scaledBitmap.copy(Bitmap.Config.RGB_565, false);
        }

        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the event unconsumed, so the view's click listener still
                // fires for the same gesture.
                final int action = event.getActionMasked();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouchDownXY[0] = event.getX();
                        lastTouchDownXY[1] = event.getY();
                }
                return false;
            }
        };

        /**
         * Takes the first face whose box strictly contains the last touch-down point and crops
         * only that one, because of the break. A tap outside every box does nothing.
         */
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer ox = 0;
                Integer oy = 0;
                // negative offsets cut off by the image edge shrink the crop size
                Integer dx = 0;
                Integer dy = 0;
                float x = lastTouchDownXY[0];
                float y = lastTouchDownXY[1];
                L.d("onLongClick: x = " + x + ", y = " + y + " numberOfFaceDetected = " + numberOfFaceDetected);
                for (int i = 0; i < numberOfFaceDetected; i++) {
                    Face face = faces.valueAt(i);
                    PointF point = face.getPosition();
                    faceWidth = face.getWidth();
                    faceHeight = face.getHeight();
                    // The bottom edge is truncated to int before it is compared; the other three
                    // edges are compared as floats.
                    if(point.x < x && point.y < y &&
                            point.x + faceWidth > x && (int)(point.y + faceHeight) > y) {
                        L.d("face onLongClick: x = " + x + ", y = " + y);
                        // Scales the corner to original pixels and clamps it at zero. Example:
                        // point.x=-10 with ratio 2 gives ox=-20, so dx=-20 and ox=0; a face 100 px
                        // wide then crops 200-20=180 px.
                        ox = (int)(point.x * aspectRatio);
                        if(ox < 0){
                            dx = ox;
                            ox = 0;
                        }
                        oy = (int)(point.y * aspectRatio);
                        if(oy < 0){
                            dy = oy;
                            oy = 0;
                        }
                        Integer fw = (int)(faceWidth * aspectRatio) + dx;
                        // Clamps the right and bottom edges so that createBitmap never reads past
                        // myBitmap.
                        if(ox + fw > myBitmap.getWidth()){
                            fw = myBitmap.getWidth() - ox;
                        }
                        Integer fh = (int)(faceHeight * aspectRatio) + dy;
                        if(oy + fh > myBitmap.getHeight()){
                            fh = myBitmap.getHeight() - oy;
                        }
                        // The crop is cut from the full-resolution original, not from the display
                        // copy.
                        Bitmap bitmap = Bitmap.createBitmap(myBitmap, ox, oy, fw, fh);
                        findFace(bitmap);
                        break;
                    }
                }
            }
        };

        @Override
        protected void onDraw(Canvas canvas) {

            // Fills the full screen size with black, draws the photo at the top-left, then draws a
            // 3 px green outline per detected face in display coordinates.
            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.rgb(0, 0, 0));
            canvas.drawRect(0f, 0f, width, height, p);

            canvas.drawBitmap(displaySizeBitmap, 0, 0, null);
            Paint myRectPaint = new Paint();
            myRectPaint.setColor(Color.GREEN);
            myRectPaint.setStyle(Paint.Style.STROKE);
            myRectPaint.setStrokeWidth(3);
            L.d("faces.size() = " + faces.size());
            for (int i = 0; i < numberOfFaceDetected; i++) {
                Face face = faces.valueAt(i);
                PointF point = face.getPosition();
                L.d("face x = " + point.x);
                L.d("face y = " + point.y);
                faceWidth = face.getWidth();
                faceHeight = face.getHeight();
                canvas.drawRect(
                        (int)point.x,
                        (int)point.y,
                        (int)(point.x + faceWidth),
                        (int)(point.y + faceHeight),
                        myRectPaint);
            }
        }

        private void findFace(Bitmap bitmap) {
            // Hides the picker, shows the cropped face with an animated loader, and animates a
            // hint padded by setNeedSizeString to a fixed length.
            selectPhotoRL.setVisibility(View.GONE);
            faceLoadingLL.setVisibility(View.VISIBLE);
            hintTV.setDecryptionSpeed(1);
            hintTV.animateDecryption(setNeedSizeString(getString(R.string.wait), 75));
            ((AnimationDrawable) loaderIV.getBackground()).start();
            faceLoadingIV.setImageBitmap(bitmap);

            try {

                // Uses a subfolder of the cache and falls back to the cache root if the folder
                // can't be created.
                String cacheDir = getBaseContext().getCacheDir().getPath() + "/PhysicsSketchpad";
                File dir = new File(cacheDir);
                if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        cacheDir = getBaseContext().getCacheDir().getPath();
                    }
                }
                L.d("dir.exists");

                // The file name is fixed, so each search overwrites the previous image.
                File imgPath = new File(cacheDir, "findFaceImage.jpg");
                FileOutputStream fOut = new FileOutputStream(imgPath);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                fOut.flush();
                fOut.close();

                RestService.findFace(new RestService.OnServerListener2() {
                    @Override
                    public void success(String text) {
                        try {
                            L.d("findFace text = " + text);
                            JSONObject jsonObject = new JSONObject(text);
                            // A reply without an "error" key counts as success; any parse
                            // exception is only printed, and the loading layout stays.
                            if (!jsonObject.has("error")) {
                                if (MainActivity.isInstagramSearch) {
                                    // In Instagram mode the "response" array holds user ids. The
                                    // first ten are looked up through BaseActivity.client and
                                    // replaced by objects holding pk, username and
                                    // profile_pic_url.
                                    uIdsInsta = jsonObject.getJSONArray("response");
                                    JSONArray json = new JSONArray();
                                    for(int i = 0; i < 10; i++) {
                                        // Each lookup has its own try, so a failed lookup or a
                                        // missing index just skips that entry; fewer than ten
                                        // results are possible.
                                        try {
                                            L.d("BaseActivity.client: " + BaseActivity.client);
                                            User user = BaseActivity.client.actions().users()
                                                    .info(Long.parseLong(uIdsInsta.getString(i)))
                                                    .get();
                                            JSONObject jsonUser = new JSONObject();
                                            jsonUser.put("pk", user.getPk());
                                            jsonUser.put("username", user.getUsername());
                                            jsonUser.put("profile_pic_url", user.getProfile_pic_url());
                                            json.put(jsonUser);
                                        } catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                    uIdsInsta = json;
                                    L.d("uIdsInsta: " + uIdsInsta.length());
                                } else {
                                    // Strips the double brackets and line breaks, then splits on
                                    // whitespace. Example: "[[12 34\n56]]" becomes
                                    // ["12","34","56"].
                                    String arr = jsonObject.getString("ids");
                                    String ids = arr.replace("[[", "")
                                            .replace("]]", "")
                                            .replace("\n", "")
                                            .replace("\r", "");
                                    L.d("findFace idsText = " + ids);
                                    uIds = ids.split("\\s+");
                                    L.d("findFace uIds = " + uIds);
                                }
                                // The selected face is handed over through a static field just
                                // before the result screen starts.
                                finish();
                                ResultFindFaceActivity.selectedFace = bitmap;
                                Intent intent = new Intent(getActivity(), ResultFindFaceActivity.class);
                                startActivity(intent);
                            } else {
                                // On an error reply the loader and first hint hide, and the second
                                // hint shows the limit message.
                                loaderIV.setVisibility(View.GONE);
                                hintTV.setVisibility(View.GONE);
                                hintTV2.setVisibility(View.VISIBLE);
                                hintTV2.setDecryptionSpeed(1);
                                hintTV2.animateDecryption(setNeedSizeString(getString(R.string.fail_limit), 75));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void failure() {
                    }
                }, imgPath);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Truncates the text to length, then pads it with spaces to length+1. Example: a 4-character
     * text with 75 becomes 76 characters, and so does a 90-character one.
     */
    public String setNeedSizeString(String text, Integer length) {
        if (text.length() > length)
            text = text.substring(0, length);
        while (text.length() < length + 1) {
            text += " ";
        }
        return text;
    }


}
