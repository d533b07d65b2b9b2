package com.dorravio.mobile.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorravio.mobile.R;
import com.dorravio.mobile.activity.EntryListActivity;
import com.dorravio.mobile.activity.EntryMapActivity;
import com.dorravio.mobile.activity.SettingsActivity;
import com.dorravio.mobile.adapter.MyDependencyAdapter;
import com.dorravio.mobile.components.AudioView;
import com.dorravio.mobile.components.BarCodeView;
import com.dorravio.mobile.components.DateTimeView;
import com.dorravio.mobile.components.TextBox;
import com.dorravio.mobile.database.DatabaseManager;
import com.dorravio.mobile.model.AreaOfInterest;
import com.dorravio.mobile.model.Queue;
import com.dorravio.mobile.model.QueueList;
import com.dorravio.mobile.receivers.AlarmReceiver;
import com.dorravio.mobile.sharedpreference.UserSessionManager;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers shared across the app: image scaling and EXIF rotation, OkHttp clients with basic
 * auth, form JSON mapping, geofence checks, dialogs, alarms, and a small evaluator for
 * space-separated arithmetic.
 */
public class UtilHelper {

    private static final String TAG = "Utilhelper";
    public static final String TEXT = "text";
    public static final String IMAGE = "image";
    public static final String AUDIO = "audio";
    public static final String BARCODE = "barcode";
    public static final String NUMBER = "number";
    public static final String EMAIL = "email";
    public static final String PASSWORD = "password";
    public static final String DATE = "date";
    public static final String CHECKBOX = "checkbox";
    public static final String DROPDOWN = "dropdown";
    public static final String VALIDATION = "validate";
    public static final String MATH = "math";
    public static final String RADIO = "radio";
    public static final String JUMP = "jump";
    public static final String PRE = "pre";
    public static final String POST = "post";
    public static final String HAS_VALUE = "hasValue";
    public static final String LT = "lessThan";
    public static final String LTEQ = "lessThanOrEqual";
    public static final String GT = "moreThan";
    public static final String GTEQ = "moreThanOrEqual";
    public static final String EQUALS = "equals";
    public static final String NOT_EQUALS = "notEquals";
    public static final String OR = "or";
    public static final String AND = "and";
    public static Location previousLocation;

    public static final int GPS_REQUEST = 0;

    public static final int QUEUE_REQUEST = 1;

    public static final int PAY_REQUEST = 2;

    public static final String SUCCESS_RESPONSE = "true";

    public static final String FAIL_RESPONSE = "false";

    public static final String DATA_SUCCESS = "Data entry submitted successfully";
    public static final String FILE_SUCCESS = "Files submitted successfully";
    public static final String ACCOUNT_INUSE = "Account already in use, Logout from other device";
    public static final String UNSUCCESSFUL = "unsuccessful";
    public static final String UNKNOWN_TRANSACTION = "Unknown transaction type";
    public static final String INSUFFICIENT_BALANCE = "Insufficient balance, please top up your account.";
    public static final String EXPIRED = "expired";

    public static final String EXPIRED_LOGIN = "Account has Expired or Inactive";

    public static final String INVALID_PASSWORD = "Invalid password, Contact Administrator";

    public static final String INVALID_USERNAME = "Invalid username";

    public static final String UNASSIGNED = "You have been unassigned from this project, Kindly refresh";

    public static final String S1 = "1 second";

    public static final String S5 = "5 seconds";

    public static final String S10 = "10 seconds";

    public static final String S20 = "20 seconds";

    public static final String S30 = "30 seconds";

    public static final String M1 = "1 minute";

    public static final String M2 = "2 minutes";

    /**
     * Quality levels read by decodeFile and rotateImageIfRequired. decodeFile's size limits are
     * 300, 512 and 600 px.
     */
    public static final int IMAGE_LOW = 0;

    public static final int IMAGE_MEDIUM = 1;

    public static final int IMAGE_HIGH = 2;



    public static String getDeviceId(Context context)
    {
        return Installation.id(context);

    }

    public static boolean isDualSim(Context context)
    {
        TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(context);
        return telephonyInfo.isDualSIM();
    }

    public static List<String> getDualDeviceId(Context context)
    {
        // Always two entries: the SIM1 value first, then SIM2.
        List<String> deviceId = new ArrayList<>();

        TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(context);
        String simIMEI1 = telephonyInfo.getImeiSIM1();
        String simIMEI2 = telephonyInfo.getImeiSIM2();
        deviceId.add(simIMEI1);
        deviceId.add(simIMEI2);
        return deviceId;
    }

    //Method to scale the image down
    public static Bitmap decodeFile(File f,int image_quality){
        // Decodes f scaled down by a power of two chosen from image_quality: low 300, medium 512,
        // high 600, and 512 for any other value. Returns null when the file is missing.
        try {
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass only fills outWidth and outHeight and loads no pixels, so the file is
            // opened twice.
            o.inJustDecodeBounds = true;
            try (FileInputStream in = new FileInputStream(f)) {
                BitmapFactory.decodeStream(in,null,o);
            }

            int IMAGE_MAX_SIZE = 512;
            switch(image_quality) {

                //Low
                case IMAGE_LOW:
                    IMAGE_MAX_SIZE = 300;
                    break;

                //Medium
                case IMAGE_MEDIUM:
                    IMAGE_MAX_SIZE = 512;
                    break;

                //High
                case IMAGE_HIGH:
                    IMAGE_MAX_SIZE = 600;
                    break;
            }


            //Find the correct scale value. It should be the power of 2.

            int scale=1;
            // Doubles scale while both halved sides stay at or above the limit. A 4000x3000 photo
            // at medium goes 2000x1500, then 1000x750, then 500x375 fails, so scale is 4 and the
            // result is 1000x750. When the original is large enough, the shorter side ends between
            // the limit and twice the limit.
            while(o.outWidth/scale/2 >= IMAGE_MAX_SIZE
                    && o.outHeight/scale/2 >= IMAGE_MAX_SIZE) {
                scale *= 2;
            }

            //Decode with inSampleSize:
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize=scale;
            try (FileInputStream in = new FileInputStream(f)) {
                return BitmapFactory.decodeStream(in, null, o2);
            }
        } catch (IOException e) {}
        return null;
    }


    public static boolean formUnassign(Context context,  int formId)
    {
        DatabaseManager db = new DatabaseManager(context);
        return db.deleteQueued(formId);
    }

    public static boolean removeTracks(Context context)
    {
        DatabaseManager db = new DatabaseManager(context);
        return db.deleteTracks();
    }

    /**
     * Builder preset with a basic Authorization header built from the session's name and password.
     * Both entries must be present, since toString is called on each.
     */
    public static Request.Builder requestbuilder(Context context) {
        Request.Builder requestBuilder = new Request.Builder();
        String username = new UserSessionManager(context).getUserDetails().get("name").toString();
        String pass = new UserSessionManager(context).getUserDetails().get("password").toString();
        String credentials = Credentials.basic(username, pass);
        requestBuilder.addHeader("Authorization", credentials);

        return requestBuilder;
    }

    /**
     * Copy with a 4 minute read timeout; other settings come from okHttpClient.
     */
    public static OkHttpClient extendedClient(OkHttpClient okHttpClient, Context context) throws Exception{
        OkHttpClient.Builder builder = okHttpClient.newBuilder();

        return builder.readTimeout(4, TimeUnit.MINUTES).build();
    }

    /**
     * Copy with a 4 second read timeout.
     */
    public static OkHttpClient shortClient(OkHttpClient okHttpClient){
        OkHttpClient.Builder builder = okHttpClient.newBuilder();

        return builder.readTimeout(4, TimeUnit.SECONDS).build();
    }

    /**
     * Copy with 5 minute read and write timeouts.
     */
    public static OkHttpClient averageClient(OkHttpClient okHttpClient){
        OkHttpClient.Builder builder = okHttpClient.newBuilder();

        return builder.readTimeout(5, TimeUnit.MINUTES)
                .writeTimeout(5, TimeUnit.MINUTES).build();
    }

    /**
     * Copy of okHttpClient with 10 minute read and write timeouts that answers a 401 challenge
     * with basic credentials from the session. The passed client is left unchanged.
     */
    public static OkHttpClient longClient(OkHttpClient okHttpClient, Context context) throws Exception{
        OkHttpClient.Builder builder = okHttpClient.newBuilder();


        //Build the basic credential
        String username = new UserSessionManager(context).getUserDetails().get("name").toString();
        String pass = new UserSessionManager(context).getUserDetails().get("password").toString();


        //Set the time out intervals
        builder.authenticator(new Authenticator() {

            // One counter per built client, not per request. The first challenge the client ever
            // gets is answered with the credentials, and every later one, on any call, throws.
            private int mCounter = 0;

            public Request authenticate(Route route, Response response) throws IOException, RuntimeException {

                if (mCounter++ > 0) {
                    throw new RuntimeException("Exceeded credentials check");
                }

                //Build the authorization header
                String credentials = Credentials.basic(username,pass);

                return response.request().newBuilder()
                        .header("Authorization", credentials)
                        .build();

            }

        });

        return builder.readTimeout(10, TimeUnit.MINUTES)
                .writeTimeout(10, TimeUnit.MINUTES).build();
    }

    /**
     * Same basic header value as requestbuilder, returned as text.
     */
    public static String getCredentials(Context context){
        String username =  new UserSessionManager(context).getUserDetails().get("name").toString();
        String pass = new UserSessionManager(context).getUserDetails().get("password").toString();

        //Build the authorization header
        return Credentials.basic(username,pass);
    }


    //The method creates bitmap at the right size and angle
    public static Bitmap get_Picture_bitmap(String pathImage) {

        File f = new File(pathImage);
        // Size in thousands of bytes, so a 2,000,000 byte file gives 2000 and sample size 8. The
        // sample size follows file size, not pixel dimensions.
        long file_size = f.length()/1000;

        Bitmap bitmap;
        int scale = 1;
        BitmapFactory.Options options = new BitmapFactory.Options();

        if(file_size <= 250){
            System.out.println("SSSSS1111= " + file_size);
            scale =2;
            options.inSampleSize = scale;
            bitmap = BitmapFactory.decodeFile(pathImage, options);
        }else if(file_size > 251 && file_size < 1500){
            System.out.println("SSSSS2222= " + file_size);
            scale =4;
            options.inSampleSize = scale;
            bitmap = BitmapFactory.decodeFile(pathImage, options);
        } else if(file_size >= 1500 && file_size < 3000){
            System.out.println("SSSSS3333= " + file_size);
            scale =8;
            options.inSampleSize = scale;
            bitmap = BitmapFactory.decodeFile(pathImage, options);
        }else if(file_size >= 3000 && file_size <= 4500){
            System.out.println("SSSSS4444= " + file_size);
            scale =12;
            options.inSampleSize = scale;
            bitmap = BitmapFactory.decodeFile(pathImage, options);
        }else if(file_size >= 4500){
            System.out.println("SSSSS4444= " + file_size);
            scale =16;
            options.inSampleSize = scale;
            bitmap = BitmapFactory.decodeFile(pathImage, options);
        }else{
            options.inSampleSize = scale;
            bitmap = BitmapFactory.decodeFile(pathImage, options);
        }



        //declare the rotation scale value
        float rotationAngle = 0;

        //Read the EXIF orientation of the picture
        ExifInterface ei = null;
        try {
            ei = new ExifInterface(pathImage);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int orientation = ei == null ? ExifInterface.ORIENTATION_NORMAL : ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        Bitmap bitmapRotate;

        //check the picture orientations then rotate accordingly
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotationAngle = 90;
                matrix.postRotate(rotationAngle);
                // setRotate replaces the postRotate above. createBitmap re-fits the rotated bounds
                // to the origin, so for 90 and 270 the width and height swap.
                matrix.setRotate(rotationAngle, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
                bitmapRotate = Bitmap.createBitmap(
                        bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotationAngle = 180;
                matrix.postRotate(rotationAngle);
                matrix.setRotate(rotationAngle, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
                bitmapRotate = Bitmap.createBitmap(
                        bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotationAngle = 270;
                matrix.postRotate(rotationAngle);
                matrix.setRotate(rotationAngle, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
                bitmapRotate = Bitmap.createBitmap(
                        bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                break;
            // Any other orientation, flips included, gets no rotation.
            default:
                rotationAngle = 0;
                matrix.postRotate(rotationAngle);
                bitmapRotate = Bitmap.createBitmap(
                        bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                break;
        }

        return bitmapRotate;
    }


    //The function rotates the image
    public static File rotateImageIfRequired(File img, int image_quality) throws IOException {
        // Rewrites img in place, scaled by decodeFile and rotated upright from its EXIF tag, and
        // returns the same file. Bitmap.compress writes no EXIF, so the rewritten file has no
        // orientation tag and a second run does not rotate it again.
        String path = Uri.fromFile(img).getPath();

        //The method scales down the image
        Bitmap scaled_image = decodedFile(img);

        File f = new File(path);


        ExifInterface exif = new ExifInterface(f.getPath());
        int orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
        );

        //declare the rotation scale value
        int rotationAngle = 0;
        // ORIENTATION_NORMAL is the default when the tag is absent; flips are treated as no
        // rotation.
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;
        else rotationAngle = 0;

        Matrix matrix = new Matrix();
        matrix.postRotate(rotationAngle);

        //Rotate a scaled image
        Bitmap scaledBitmap = decodeFile(f, image_quality);
        Bitmap bitmap = Bitmap.createBitmap(scaledBitmap, 0, 0,
                scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);

        try {
            // Opening the stream truncates the original, so from here its pixels exist only in
            // bitmap.
            FileOutputStream out = new FileOutputStream(f);
            switch(image_quality) {

                //Low
                case IMAGE_LOW:
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                    break;

                //Medium
                case IMAGE_MEDIUM:
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    break;

                //High
                case IMAGE_HIGH:
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    break;

                default:
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    break;
            }

            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();

        }  catch (Exception e) {
            e.printStackTrace();
        }

        return f;
    }

    /**
     * Decodes f so its longer side lands near 200 px, using the power of two nearest, by log, to
     * longer side / 200. Returns null if the file can't be read.
     */
    public static Bitmap decodedFile(File f){
        Bitmap b = null;
        int IMAGE_MAX_SIZE = 200;
        try {
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;

            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();

            int scale = 1;
            if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
                // A 4000 px longer side gives log(0.05)/log(0.5), about 4.32, which rounds to 4,
                // so scale is 16 and about 250 px remain. Because of the rounding the longer side
                // can end up to about 283 px.
                scale = (int)Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE /
                        (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
            }

            //Decode with inSampleSize:
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            fis = new FileInputStream(f);
            b = BitmapFactory.decodeStream(fis, null, o2);
            fis.close();
        } catch (IOException e) {

        }

        return b;
    }

    //Compress an image
    public static String compressImage(String imageUri, String filePath) {

        // Scales the image at imageUri to fit 768 wide by 1024 high, keeping its aspect. It
        // applies the EXIF rotation, writes the result as a quality 95 JPEG back to the same path,
        // and returns that path.
        String filename = imageUri;
        Bitmap scaledBitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();

        //by setting this field as true, the actual bitmap pixels are not loaded in the memory.
        // Just the bounds are loaded. If you try the use the bitmap here, you will get null.
        options.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeFile(filename, options);

        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;
        float imgRatio = (float) actualWidth/actualHeight;

        float maxHeight = 1024.0f;
        float maxWidth = 768.0f;
        float maxRatio = maxWidth/maxHeight;

        //width and height values are set maintaining the aspect ratio of the image

        if (actualHeight > maxHeight || actualWidth > maxWidth){
            // For example, 3000x4000 becomes 768x1024 (limited by height) and 4000x3000 becomes
            // 768x576 (limited by width). Images already inside the box keep their size.
            if(imgRatio < maxRatio){
                imgRatio = maxHeight / actualHeight;
                actualWidth = (int) (imgRatio * actualWidth);
                actualHeight = (int) maxHeight;
            }
            else if(imgRatio > maxRatio){
                imgRatio = maxWidth / actualWidth;
                actualHeight = (int) (imgRatio * actualHeight);
                actualWidth = (int) maxWidth;
            }
            else{
                actualHeight = (int) maxHeight;
                actualWidth = (int) maxWidth;

            }
        }

        //setting inSampleSize value allows to load a scaled down version of the original image

        options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight);

        //inJustDecodeBounds set to false to load the actual bitmap
        options.inJustDecodeBounds = false;

        //this options allow android to claim the bitmap memory if it runs low on memory
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16 * 1024];

        try{
            //load the bitmap from its path
            bmp = BitmapFactory.decodeFile(filename, options);
        }
        catch (OutOfMemoryError exception){
            exception.printStackTrace();

        }
        try{
            scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
        }
        catch (OutOfMemoryError exception){
            exception.printStackTrace();
        }

        // After the real decode, options.outWidth and outHeight hold the sampled size, so these
        // ratios stretch the decoded bitmap exactly onto the target. Drawing it centred and
        // scaling about the centre fills the canvas.
        float ratioX = actualWidth / (float) options.outWidth;
        float ratioY = actualHeight / (float)options.outHeight;
        float middleX = actualWidth / 2.0f;
        float middleY = actualHeight / 2.0f;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(bmp, middleX - bmp.getWidth()/2, middleY - bmp.getHeight()/2, new Paint(Paint.FILTER_BITMAP_FLAG));

        //check the rotation of the image and display it properly

        ExifInterface exif;

        try{
            exif = new ExifInterface(filename);
            // Anything but the three rotations, including ORIENTATION_UNDEFINED for a missing tag,
            // keeps the identity matrix.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            Log.d("EXIF", "Exif: " + orientation);
            Matrix matrix = new Matrix();
            if(orientation == ExifInterface.ORIENTATION_ROTATE_90){
                matrix.postRotate(90);
                Log.d("EXIF", "Exif: " + orientation);
            }
            else if(orientation == ExifInterface.ORIENTATION_ROTATE_180){
                matrix.postRotate(180);
                Log.d("EXIF", "Exif: " + orientation);
            }
            else if(orientation == ExifInterface.ORIENTATION_ROTATE_270){
                matrix.postRotate(270);
                Log.d("EXIF", "Exif: " + orientation);
            }
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
        }
        catch (IOException e){
            e.printStackTrace();
        }

        FileOutputStream out = null;

        // The output overwrites the input file.
        try{
            out = new FileOutputStream(filename);
            //write the compressed bitmap at the destination specified by filename
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            out.close();
        }
        catch (IOException e){
            e.printStackTrace();
        }

        return filename;

    }

    //This is used to calculate image sample sizes
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        // Starts from the smaller of the rounded side ratios, then raises it by one until the
        // sampled pixel count is at most twice the requested count; it is not limited to powers of
        // two. For 4000x3000 to 768x576 both ratios are 5, and 12,000,000 / 25 = 480,000 <=
        // 884,736, so the result is 5.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round( (float) height/(float) reqHeight);
            final int widthRatio = Math.round( (float) width / (float) reqWidth);
            // a lower value inSampleSize is chosen thus  appropriate size is gotten
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        final float totalPixels = width * height;
        final float totalReqPixelsCap = reqWidth * reqHeight * 2;
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }

        return inSampleSize;
    }

    public static String imagePath(){
        // Builds the path only and creates no directory; createAudioFile creates the audio one.
        return Environment.getExternalStorageDirectory().getAbsolutePath()+"/blueformFolder/images";
    }

    public static String audioPath(){
        return Environment.getExternalStorageDirectory().getAbsolutePath()+"/blueformFolder/audio";
    }

    /*********************************************SERVICE CHECKERS***********************************************************/
    public static boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        // Matches by fully qualified class name against the running services.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Method checks if image is exists and is not a 0 size image
     * @param imageName
     * @return
     */
    public static boolean imageCheck(String imageName){
        File file = new File(imagePath() +"/"+imageName);
        if(file.exists() && file.length() > 0){
            return true;
        } else {
            return false;
        }
    }
    public static boolean audioCheck(String audioName){
        // Zero-length files count as missing, as in imageCheck.
        File file = new File(audioPath() +"/"+audioName);
        if(file.exists() && file.length() > 0){
            return true;
        } else {
            return false;
        }
    }

    /*********************************************THUMBNAIL VIEW***********************************************************/
    public static Bitmap setPic(String path) {

        // Target thumbnail dimensions
        int targetW = 30;
        int targetH = 40;

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

        // Decode the image at a reduced size
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = 12;
        bmOptions.inPurgeable = true;
        Bitmap bitMap = null;
        // The bitmap comes from get_Picture_bitmap, so its size follows that method's file-size
        // sampling. Returns null if that call throws.
        try {
            bitMap = get_Picture_bitmap(path);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return bitMap;
    }

    /**
     * Stop alarm manager for location
     *
     * @param context
     */
    public static void cancelAlarmManager(Context context) {
        Log.d(TAG, "cancelAlarmManager");

        Intent gpsTrackerIntent = new Intent(context, AlarmReceiver.class);
        // GPS_REQUEST, flags 0 and the same receiver Intent make this equal to
        // startAlarmManager's PendingIntent, which is what lets it cancel that alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, GPS_REQUEST,
                gpsTrackerIntent, 0);
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Stop alarm manager for location
     *
     * @param context
     */
    public static void cancelAlarmManager(Context context, PendingIntent pendingIntent) {
        // Cancels only an alarm set with an equal PendingIntent.
        Log.d(TAG, "cancelAlarmManager");

        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     *
     * A method that converts geoJson String to A latlng [Polygon]
     *
     * @param geoJson
     * @return ArrayList of LatLng
     */
    public static List<LatLng> jsonToLatLng(String geoJson) {

        // Reads only the first ring, coordinates[0], of a GeoJSON polygon. Returns null, never an
        // empty list, when nothing parses; a failure partway keeps the points read before it.
        List<LatLng> latLngList = new ArrayList<LatLng>();
        LatLng latLng;
        //Storing the GeoJson string to a JSONObject
        JSONObject obj;

        //Try parsing a JSONArray
        try {
            obj = new JSONObject(geoJson);

            //Get the "coordinates"
            JSONArray array = obj.getJSONArray("coordinates").getJSONArray(0);

            //Iterates through the string and convert it to LatLng
            for (int i = 0; i < array.length(); i++) {
                Log.d("UTILHELPER",array.getJSONArray(i).getDouble(0) + " tetsing points "+ array.getJSONArray(i).getDouble(1));
                // GeoJSON order is [longitude, latitude], so index 1 is the latitude.
                latLng = new LatLng(array.getJSONArray(i).getDouble(1), array.getJSONArray(i).getDouble(0));
                latLngList.add(latLng);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Checks if the ArrayList is Empty
        if (latLngList.isEmpty()){
            return null;
        } else
            return latLngList;
    }

    /**
     * Get center point of a given polygon
     *
     * @param polygon
     * @return
     */
    public static LatLng getPolygonCenterPoint(List<LatLng> polygon)
    {
        // Returns the centre of the bounding box, not the area centroid. An empty list makes
        // build() throw IllegalStateException, and a null list throws on size().
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        //For each latitude and longitude in the polygon add the the builder
        for (int i = 0; i < polygon.size() ; i++) {
            builder.include(polygon.get(i));
        }

        LatLngBounds bounds = builder.build();

        //Finds the center of all the latitudes and longitudes given
        return bounds.getCenter();
    }

    /**
     * Removes the date from the data to be submitted in a Json format.
     *
     * @param jsonObject
     * @return
     */
    public static String snipDate(JSONObject jsonObject) {
        // Mutates the caller's object, so Date is gone from it afterwards too.
        jsonObject.remove("Date");
        return jsonObject.toString();
    }

    /**
     * Convert list of boolean values to primitive boolean array values
     * @param booleanList
     * @return primitive array of a list
     */
    public static boolean[] toPrimitiveArrayBool(final List<Boolean> booleanList) {
        final boolean[] primitives = new boolean[booleanList.size()];
        int index = 0;
        for (Boolean object : booleanList) {
            // A null element throws NullPointerException on unboxing.
            primitives[index++] = object;
        }
        return primitives;
    }

    /**
     * Convert list of String values to primitive Sring array values
     * @param stringList
     * @return primitive array of a list
     */
    public static String[] toPrimitiveArrayString(final List<String> stringList) {
        final String[] primitives = new String[stringList.size()];
        int index = 0;
        for (String object : stringList) {
            primitives[index++] = object;
        }
        return primitives;
    }

    //Change a queued list to JsonArray
    public static JSONArray queueToJsonArr(List<Queue> queueList) {

        // The try wraps the whole loop, so the first entry that fails to parse ends it and earlier
        // entries are kept. queueToString instead skips bad entries one by one.
        JSONArray resultArray = new JSONArray();
        try {
            for (Queue q : queueList) {
                resultArray.put(new JSONObject(q.getJsonString().replace("\\/", "/")));
            }
        } catch (Exception w) {
            w.printStackTrace();
        }
        return resultArray;
    }

    //Change a queued list to String list
    public static ArrayList<String> queueToString(List<Queue> queueList) {

        ArrayList<String> resultArray = new ArrayList<>();

        for (int i = 0; i < queueList.size(); i++) {
            try {
                JSONObject entry = new JSONObject(queueList.get(i).getJsonString());
                // statusQueueCheck carries the queue status into each entry's JSON.
                entry.put("statusQueueCheck", queueList.get(i).getStatus());
                resultArray.add(entry.toString());
            } catch (Exception w) {
                w.printStackTrace();
            }
        }
        return resultArray;
    }

    //Resolve JsonFormNames from JsonObjectId, and return it as a jsonArray
    public static JSONArray formNameResolver(String formJson, String entityJson) throws Exception {
        // Turns each entry of entityJson, keyed by formfield id, into an object keyed by field
        // name, or by "Question <order>" for type "sv", plus latitude, longitude, User and Date.
        // Form fields missing from an entry are left out; a missing latitude, longitude, User or
        // Date throws.
        JSONArray resultArray = new JSONArray();
        JSONObject formObject = new JSONObject(formJson);
        JSONArray formField = formObject.getJSONArray("formfields");
        String formType = formObject.getString("type");

        JSONArray entityArray = new JSONArray(entityJson);

        for (int i = 0; i < entityArray.length(); i++) {
            JSONObject entityObject = entityArray.getJSONObject(i);
            JSONObject jsonObject = new JSONObject();
            Map<String, String> resolverMap = new HashMap<>();

            // Two form fields with the same name share one key, and the later formfieldid wins. A
            // failure partway keeps the fields mapped before it.
            try {
                //Loop through the formfield array, store it in resolverMap, with its keys the field name and with its values the formfield id
                for (int fieldIndex = 0; fieldIndex < formField.length(); fieldIndex++) {

                        //The method resolves the naming structures for a survey form
                        if(formType.equals("sv")) {
                            resolverMap.put("Question " + formField.getJSONObject(fieldIndex).getString("order").toString(), formField.getJSONObject(fieldIndex).getString("formfieldid").toString());
                        }else{
                            resolverMap.put(formField.getJSONObject(fieldIndex).getString("name").toString(), formField.getJSONObject(fieldIndex).getString("formfieldid").toString());
                        }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            //Iterate through the given map and create a new JsonObject with the value obtained from map key corresponding to the given entityJson formfieldId
            for (String key : resolverMap.keySet()) {
                try {

                    jsonObject.put(key, entityObject.get(resolverMap.get(key)).toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //Add the location, user and date fields
            jsonObject.put("latitude", entityObject.get("latitude"));
            jsonObject.put("longitude", entityObject.get("longitude"));
            jsonObject.put("User", entityObject.get("User"));
            jsonObject.put("Date", entityObject.get("Date"));
            resultArray.put(jsonObject);
        }

        return resultArray;
    }



    //Map formJson to entry Json, storing it as name : value pairs
    public static ArrayList<String> formJsonToList(String entityJson, String formJson) {
        // Returns one {"key": name, "value": value} JSON string per form field present in the
        // entry, in form field order. Survey fields use "Question <order>" as the name. Any parse
        // error returns the entries built so far.
        ArrayList<String> resultArray = new ArrayList<>();
        JSONArray formFieldArray = new JSONArray();
        JSONObject formObject = new JSONObject();

        try {
            formObject = new JSONObject(formJson);
            formFieldArray = formObject.getJSONArray("formfields");
            String formType = formObject.getString("type");
            JSONObject entityObject = new JSONObject(entityJson);

                //Survey forms are keyed by question order
                if (formType.equals("sv")) {
                    for (int s = 0; s < formFieldArray.length(); s++) {
                            if (entityObject.has("Question " + formFieldArray.getJSONObject(s).getString("order").toString().trim())) {
                                JSONObject nameObject = new JSONObject();
                                nameObject.accumulate("key", ("Question " + formFieldArray.getJSONObject(s).getString("order").toString()));
                                nameObject.accumulate("value", entityObject.get("Question " + formFieldArray.getJSONObject(s).getString("order").toString()));
                                resultArray.add(nameObject.toString());
                            }
                    }
                } else {

                    //Other forms are keyed by field name
                    for (int f = 0; f < formFieldArray.length(); f++) {
                            if (entityObject.has(formFieldArray.getJSONObject(f).getString("name").toString().trim())) {
                                JSONObject nameObject = new JSONObject();
                                nameObject.accumulate("key", (formFieldArray.getJSONObject(f).getString("name").toString()));
                                nameObject.accumulate("value", entityObject.get(formFieldArray.getJSONObject(f).getString("name").toString()));
                                resultArray.add(nameObject.toString());
                            }
                    }
             }

        } catch (Exception s) {
            s.printStackTrace();
        }

        return resultArray;
    }



    //Dialog prompt to exit the application

    public static void exitDialog(final Context context){
        new AlertDialog.Builder(context)
                .setTitle("Prompt")
                .setIcon(ContextCompat.getDrawable(context, R.drawable.ic_info))
                .setMessage("Are You Sure You Want To Exit The Application?")
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Shows the home screen instead of finishing, so the app's activities stay
                        // in their task. FLAG_ACTIVITY_NEW_TASK lets this start from a
                        // non-activity context.
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(startMain);
                    }
                }).create().show();
    }

    public static void unassignDialog(final Context context) {
        // Not cancellable; Ok opens Settings with Status=unassigned.
        new AlertDialog.Builder(context)
                .setTitle("Unassigned")
                .setCancelable(false)
                .setIcon(ContextCompat.getDrawable(context, R.drawable.ic_info))
                .setMessage("You Have Been Unassigned From This Project. Navigating You To Settings Page For A Refresh")
                .setPositiveButton(
                        "Ok",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                Intent settings_intent = new Intent(context, SettingsActivity.class);
                                settings_intent.putExtra("Status", "unassigned");
                                context.startActivity(settings_intent);

                            }

                        }).create().show();
    }

    public static void paidDialog(final Context context, String errorDetail) {
        // Only an errorDetail equal to "Insufficient balance", ignoring case, gets the balance
        // message; any other text gets the account transaction one.
        new AlertDialog.Builder(context)
                .setTitle(errorDetail)
                .setIcon(ContextCompat.getDrawable(context, R.drawable.ic_danger))
                .setCancelable(true)
                .setMessage("" + ((errorDetail.equalsIgnoreCase("Insufficient balance")) ? "Unable To Submit Data Due To Insufficient Balance. Please Contact Your Administrator"
                        : "Unable To Submit Data Due To Unknown Account Transaction. Please Contact Your Administrator"))
                .setPositiveButton(
                        "Ok",
                        null).create().show();
    }

    //Dialog Prompt for Dependencies With a listview
    public static void dependencyPrompt(final Context context, final List<String> errors){

        //Check if there are Dependency errors then trigger the below code (Initializing the Custom Dialog)
        if(!errors.isEmpty()){
            // errors is shown and then cleared in place on dismiss or cancel, so the caller's list
            // is empty afterwards. An empty list shows no dialog.
            System.out.println("-----"+errors.get(0));
            final Dialog dialog = new Dialog(context);

            // Removes the Title bar
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            //Set the Dialog layout with the customdialog resource xml file
            dialog.setContentView(R.layout.customdialog);

            //Auto set the size
            dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

            //Sets the Custom Dialog Heading
            TextView dialogtxt = (TextView) dialog.findViewById(R.id.dialogtxt);
            dialogtxt.setText("Dependency Requirements");
            dialog.getWindow().setTitleColor(ContextCompat.getColor(context, R.color.colorPrimary));

            //Get the listview object and add the the dependency Adapter to it
            ListView listview = (ListView) dialog.findViewById(R.id.popdialog);
            MyDependencyAdapter adapter = new MyDependencyAdapter(context, errors);
            listview.setAdapter(adapter);

            //Add the dismiss button on the Custom Dialog
            Button dismiss = (Button) dialog.findViewById(R.id.dismiss);

            //Add OnclickListener for the dismiss button and a dismiss method
            dismiss.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view){
                    //Dismiss the Custom Dialog
                    dialog.dismiss();

                    //Clears the errors List
                    errors.clear();
                }
            });

            //Include Oncancel listerner for the custom dialog
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    errors.clear();
                }
            });

            //Always remember to show your dialog
            dialog.show();
        }

    }


    //Hide software keyboard
    public static void hideSoftKeyboard(final Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        //TODO throw correct exceptions
        try {
            // With no focused view, getCurrentFocus returns null and this call throws. The
            // exception is caught and the keyboard stays as is.
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Data Currently Saved will be lost. Do you wish to continue?
    //To be used for back/Add Form
    public static void dataLossDialog(final Context context, final String formName, final String destination, final int formId){
        new AlertDialog.Builder(context)
                .setTitle("Discard Entry?")
                .setIcon(ContextCompat.getDrawable(context, R.drawable.ic_caution))
                .setMessage("The data entered will be lost. Do you wish to continue?")
                .setNegativeButton("No", null)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // "map" opens the map with every queued entry for formId as a JSON array,
                        // "list" opens the entry list, and any other value goes to Settings with
                        // from=other. Queued entries that fail to parse are left out.
                        if(destination.equals("map")){
                            DatabaseManager db = new DatabaseManager(context);
                            QueueList queuedList = db.getAllQueued(formId);
                            JSONArray formArray = new JSONArray();
                            JSONObject formObject = new JSONObject();
                            if(queuedList.getAllQueue().size() > 0){

                            for(Queue q:queuedList.getAllQueue()){
                                try {
                                    formArray.put(new JSONObject(q.getJsonString()));
                                } catch (Exception w) {
                                    w.printStackTrace();
                                }
                            }
                        }
                            Intent mapIntent = new Intent(context, EntryMapActivity.class);
                            mapIntent.putExtra("form", formName);
                            mapIntent.putExtra("data", formArray.toString());
                            context.startActivity(mapIntent);
                      } else if (destination.equals("list")){
                            try {
                                Intent listIntent = new Intent(context, EntryListActivity.class);
                                listIntent.putExtra("form", formName);
                                context.startActivity(listIntent);
                            } catch (Exception w) {
                                w.printStackTrace();
                            }
                        } else {
                            Intent settings = new Intent(context, SettingsActivity.class);
                            settings.putExtra("from", "other");
                            context.startActivity(settings);
                        }
                    }
                })
                .create().show();
    }

    //Check map values if the entity has data to save
    public static boolean hasData(Map<Integer, Object[]> dataMap, Set<AudioView> audioSet){
        // Returns true as soon as any field has input. values[1] is text that contains "(image)"
        // for image fields, values[2] is the input view or, for image fields, the saved path, and
        // values[3] is a radio group's RadioButton array. Any exception ends the scan and returns
        // what was found so far.
        Boolean hasData = false;
        try {
            for (Object[] values : dataMap.values()) {
                if (values[2] instanceof TextBox) {
                    if(!((TextBox) values[2]).getMyEditText().getText().toString().equals("")){
                        hasData = true;
                        break;
                    }
                } else if (values[2] instanceof BarCodeView) {
                    if(!((BarCodeView) values[2]).getMyEditText().getText().toString().equals("")){
                        hasData = true;
                        break;
                    }
                } else if (values[2] instanceof DateTimeView) {
                    if(!((DateTimeView) values[2]).getMyEditText().getText().toString().equals("")){
                        hasData = true;
                        break;
                    }
                } else if (values[2] instanceof  ArrayList){
                    ArrayList<CheckBox> checkArrayList = (ArrayList<CheckBox>) values[2];
                    String data = " ";
                    for (CheckBox c : checkArrayList) {
                        if (c.isChecked()) {
                            data += c.getText().toString() +" ,";
                        }
                    }
                    // data is " " plus "text ," for each checked box. Dropping the last character
                    // and trimming leaves "" when none is checked.
                    if(!data.substring(0, data.length() - 1).trim().equals("")){
                        hasData = true;
                        break;
                    }
                } else if (values[2]instanceof  RadioGroup){
                    RadioButton[] radioButtons =(RadioButton[]) values[3];
                    int radioCount = radioButtons.length;
                    String val = " ";
                    for(int i = 0; i < radioCount; i++) {
                        RadioButton radioButton = radioButtons[i];
                        if(((RadioGroup)values[2]).getCheckedRadioButtonId() == radioButton.getId()){
                            val = radioButton.getText().toString();
                        }
                    }
                    // val keeps its " " sentinel unless a button's id equals the checked id;
                    // getCheckedRadioButtonId is -1 when nothing is checked.
                    if(!val.equals(" ")){
                        hasData = true;
                        break;
                    }
                } else if(values[2] instanceof Spinner){
                    Spinner spinner = (Spinner) values[2];
                    String val =spinner.getSelectedItem().toString();
                    // The placeholder entry contains "Select Option". A null selection throws and
                    // ends the scan.
                    if(!val.contains("Select Option")) {
                        hasData = true;
                        break;
                    }
                } else if (("" + values[1]).contains("(image)")){

                    //An image field whose saved file has content ends the check
                    if (values[2] != null) {
                        File f = new File(values[2].toString());
                        if (f.exists() && f.length() > 0) {
                            hasData = true;
                            break;
                        }
                    }
                }
            }
            // A non-empty audio output file counts as data even when no field has input.
            for(AudioView audioView: audioSet) {
                try {
                    File f = new File(audioView.getOutputFile());
                    if(f != null) {
                        if (f.exists() && f.length() > 0) {
                            hasData = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }catch(Exception e){
            e.printStackTrace();
        }

        return hasData;
    }

    //Check map values if the entity has data to save
    public static boolean hasData(Map<Integer, String> dataMap){
        // Any entry counts, even one with an empty string.
        Boolean hasData = false;
        if(!dataMap.isEmpty()){
            hasData = true;
        }

        return hasData;
    }

    /**
     * Checks if a point is inside a polygon
     *
     * @param point
     * @param geoJson
     * @return
     */
    public static boolean isPointInPolygon(LatLng point, String geoJson){

        // Even-odd ray casting: counts the edges crossed by a ray running east from the point, and
        // an odd count means inside. Edges join consecutive points without wrapping, so the ring
        // must repeat its first point at the end, as GeoJSON polygons do. A null from jsonToLatLng
        // makes size() throw.
        List<LatLng> latLngList = jsonToLatLng(geoJson);

        int intersects = 0;
        for (int i = 0; i < latLngList.size() - 1; i++) {
            LatLng p1 = latLngList.get(i);
            LatLng p2 = latLngList.get(i + 1);
            if (rayCastIntersect(point, p1, p2) == true) {
                intersects++;
            }
        }
        if (intersects % 2 == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     *
     * @param tap
     * @param vertA
     * @param vertB
     * @return
     */
    private static boolean rayCastIntersect(LatLng tap, LatLng vertA, LatLng vertB) {

        // Longitude is x and latitude is y. For the edge (0,0)-(10,10) and a point at latitude 5,
        // longitude 2: m = 1, bee = 0, x = 5 > 2, so the edge counts.
        double aY = vertA.latitude;
        double bY = vertB.latitude;
        double aX = vertA.longitude;
        double bX = vertB.longitude;
        double pY = tap.latitude;
        double pX = tap.longitude;

        if((aY>pY && bY>pY) || (aY<pY && bY<pY) || (aX<pX && bX<pX)) {
            return false;  //a and b can't both be above or below pt.y, and a or b must be east of pt.x
        }
        if (aX == bX) return aX > pX;  //a north-south edge has no slope; it is crossed when east of pt.x

        double m = (aY-bY) / (aX-bX);  //Rise over run
        double bee = (-aX) * m + aY;   //y = mx + b
        double x = (pY - bee) / m;     //algebra is neat!

        return x > pX;
    }

    //Method that refreshes the media gallery
    public static void galleryAddPic(String imagePath, Context context) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(imagePath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * A method that checks if one location is within a geo-fenced location point
     *
     * @param projectId
     * @param entityLocation
     * @param activity
     */
    public static void boundaryCheck(int projectId, JSONObject entityLocation, Activity activity) throws Exception {
        // insideAnyArea turns true once the point is inside any area, so the dialog shows only
        // when it is inside none. No areas for the project means no check. A missing latitude or
        // longitude throws JSONException.
        Boolean insideAnyArea = false;

        //Get the latitude and longitude values
        Double latitude = entityLocation.getDouble("latitude");
        Double longitude = entityLocation.getDouble("longitude");

        //Instantiate a new LatLng with the given latitude and longitude
        LatLng latLng = new LatLng(latitude, longitude);

        //Initialize database manager and retrieve the areasOfinterest
        DatabaseManager db = new DatabaseManager(activity);
        List<AreaOfInterest> areaOfInterests = db.getAoi(projectId);

        //Check if Aois is empty then exiting from the method happens
        if (areaOfInterests.isEmpty()) {
            return;
        }


        //Checks the passed latlng point if it is within any of the given polygons in an AreaOfInterest
        for (AreaOfInterest aoi : areaOfInterests) {
            if (isPointInPolygon(latLng, aoi.getGeojson())) {
                insideAnyArea = true;
            }
        }

        //The point lies in none of the polygons, so a dialog is displayed
        if (!insideAnyArea) {
            Dialog dialog = new AlertDialog.Builder(activity)
                    .setTitle("Caution")
                    .setIcon(ContextCompat.getDrawable(activity, R.drawable.ic_caution))
                    .setMessage("Data location is outside the Geo-fence(s) location set for this form. ")
                    .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            activity.finish();
                        }
                    })
                    .create();

            // Back presses and outside taps can't dismiss this dialog, so Ok, which finishes the
            // activity, is the only way out.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Checks the network
     * @param context
     * @return
     */
    public static boolean isConnected(Context context){
      ConnectivityManager cm =
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

    // getActiveNetworkInfo is null when there is no network.
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    boolean isConnected = activeNetwork != null &&
                          activeNetwork.isConnected();
    return  isConnected;
    }


    public static void sendNotification(String title, String text, Context context) {
        Intent resultIntent = new Intent(context, EntryListActivity.class);
        Intent logoutIntent = new Intent(context, SettingsActivity.class);
        Intent unassignedIntent = new Intent(context, SettingsActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if(title.equalsIgnoreCase("Account Inactive")) {
            logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            logoutIntent.putExtra("Status", "logout");
        }
if(title.equalsIgnoreCase("Unassigned")){
            unassignedIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            unassignedIntent.putExtra("Status", "unassigned");
}

        PendingIntent pendingResult = PendingIntent.getActivity(context, 1, resultIntent, PendingIntent.FLAG_ONE_SHOT);
        PendingIntent pendingLogoutIntent = PendingIntent.getActivity(context, 1, logoutIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent pendingUnassignedIntent = PendingIntent.getActivity(context, 1, unassignedIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        // The notification title is fixed. The passed title becomes the content text and text the
        // expanded body. Notification id 1 means each call replaces the previous one.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_blueform_logo)
                .setContentTitle("Dorravio Notification")
                .setContentText(title)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setSound(notificationSound)
                .setLights(Color.BLUE, 2000, 2000);
        // Only the "Unassigned" title routes a tap to Settings with Status=unassigned; every other
        // title opens the entry list.
        if(title.equalsIgnoreCase("Unassigned")) {
            mBuilder.setContentIntent(pendingUnassignedIntent);
        }else {
            if (title.equalsIgnoreCase("Account Inactive")) {
                mBuilder.setContentIntent(pendingResult);
            } else {
                mBuilder.setContentIntent(pendingResult);
            }
        }

        NotificationManager manager =
                (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(1, mBuilder.build());

    }

    public static void expiredDialog(final Context context, String title, String errorDetail){
        // Not cancellable; Ok opens Settings with Status=logout.
        new AlertDialog.Builder(context)
                .setTitle("Account Inactive")
                .setIcon(ContextCompat.getDrawable(context, R.drawable.ic_danger))
                .setCancelable(false)
                .setMessage("Kindly Contact Your Administrator. Redirecting To Settings Page.")
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent settings_intent = new Intent(context, SettingsActivity.class);
                                settings_intent.putExtra("Status", "logout");
                                context.startActivity(settings_intent);
                            }
                        }).create().show();
    }

    /**
     * Method shows alert dialog for inactive account
     * @param context
     * @param title
     * @param errorDetail
     */
    public static void expirationPrompt(final Context context, String title, String errorDetail){
        new AlertDialog.Builder(context)
                .setTitle("Account Inactive")
                .setIcon(ContextCompat.getDrawable(context, R.drawable.ic_danger))
                .setCancelable(false)
                .setMessage("Kindly Contact Your Administrator. Click Ok To Close.\nNOTE: On Logout, All Data Will Be Lost.")
                .setPositiveButton(
                        "Ok",
                        null).create().show();
    }

    //Dialog Prompt for Image Thumbnail
    public static void imageDialogue(String imagePath, final Context context, WindowManager windowManager){

        //Get the Display object from the WindowManager
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;

        //Decode the file to a bitmap
        Bitmap img = BitmapFactory.decodeFile(imagePath);
        // The image is decoded at full resolution, then halved until both sides fit the screen
        // less 20 px. For 4000x3000 on a 1080x1920 screen it goes 2000x1500, then 1000x750.
        int imgHeight = img.getHeight(); // image height
        int imgWidth = img.getWidth(); // image width

        /* Perform a loop to scale the image to fit the holder */
        while(imgHeight > (screenHeight - 20) || imgWidth > (screenWidth - 20)){
            //Half the values
            imgHeight = imgHeight / 2;
            imgWidth = imgWidth / 2;
        }

        //Create a BitmapDrawable object
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(img, imgWidth, imgHeight, false));

        //Initializing the Custom Dialog
        final Dialog dialog = new Dialog(context);

        // Removes the Title bar
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Set the Dialog layout with the thumbnail resource xml file
        dialog.setContentView(R.layout.thumbnail);

        //Add the image to the Image View object
        ImageView imageView = (ImageView) dialog.findViewById(R.id.imageview);
        imageView.setBackground(drawable);

        //Tapping the image dismisses the dialog
        imageView.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){
                //Dismiss the Custom Dialog
                dialog.dismiss();

            }
        });

        dialog.getWindow().setBackgroundDrawable(null);
        dialog.setCanceledOnTouchOutside(true);


        //Always remember to show your dialog
        dialog.show();

    }

    //Method to change timestamp to date
    public static String dateResolver(String date){
        String dateString = date;
        // date must be epoch milliseconds as text; anything else is returned unchanged. Formatting
        // uses the default time zone and locale: day, short month, year, and 12-hour time with
        // AM/PM.
        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy h:mm:ss a");
        try{
            dateString = dateFormat.format(new Date(Long.parseLong(date)));
        } catch (Exception e){
            e.printStackTrace();
        }
        return dateString;
    }

    /**
     * Creates an Audio filepath depending on a specific voiceLabel
     *
     * @param voiceLabel
     * @return
     * @throws IOException
     */
    public static File createAudioFile(String voiceLabel) throws IOException {
        // Create an audio file name
        // The name is voiceLabel_<current millis>.mp3. Only the folder is created, not the file.
        String fileName = voiceLabel + "_" + Calendar.getInstance().getTimeInMillis();
        File audioFolder = new File(audioPath());
        //Create the file directory
        if (!audioFolder.exists())
            audioFolder.mkdirs();

        //return the file path
        return new File(audioFolder +"/"+ fileName + ".mp3");
    }

    /**
     * Retrieves the audio file duration.
     *
     * @param fileUri
     * @param context
     * @return
     */
    public static int duration(Uri fileUri, Context context) {
        // MediaPlayer.create returns null for a Uri it can't open, and getDuration then throws.
        MediaPlayer player;
        int durationInMillis;

        //Get a new mediaPlayer from the extracted Uri
        player = MediaPlayer.create(context, fileUri);

        //Get the Audio File duration and store into an int
        durationInMillis = player.getDuration();

        //MediaPlayer release
        player.release();

        return durationInMillis;
    }

    /**
     * A method that starts a repeating alarm for the AlarmReceiver
     */
    public static void startAlarmManager(Context context, int intervalSeconds) {
        // 30 seconds give a 30,000 ms interval, and the first firing is
        // immediate. Values above 2,147,483 overflow the int product. The PendingIntent equals
        // cancelAlarmManager's, so a new call replaces the existing alarm instead of adding one.
        Log.d("util", "startAlarmManager");

        //Initiatialize an alarm Intent
        Intent gpsTrackerIntent = new Intent(context, AlarmReceiver.class);

        //Initialize an Alarm manager
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        //Initialize a pending intent
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, GPS_REQUEST,
                gpsTrackerIntent, 0);

        //Set a repeating alarm with the given interval in seconds
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), intervalSeconds * 1000, pendingIntent);

    }


    public static void startAlarmManager(Context context, int intervalSeconds, PendingIntent pendingIntent) {
        // Same seconds rule and overflow limit. The caller's pendingIntent identifies the alarm,
        // so cancelling needs an equal one.
        Log.d("util", "startAlarmManager");

        //Initialize an Alarm manager
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        //Set a repeating alarm with the given interval in seconds
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), intervalSeconds * 1000, pendingIntent);

    }

    //The method resolves complex computations by giving you access to embedded parentheses for the math function
    public static String arithemeticDependency(String arithemetic){
        // Resolves parenthesised groups, innermost and rightmost first. Each group is swapped for
        // a key B1, B2, ... and computed in key order. For "(2.0 + (3.0 * 4.0))" this stores B1 =
        // "(3.0 * 4.0)" and B2 = "(2.0 + B1)", leaves "B2", and returns "14.0". A space just
        // inside a parenthesis leaves an empty token that fails to parse.
        String res = "";
        Map<String, String> bracketMap = new HashMap<>();

        //First check if the brackets exists, else postModified is arithemetic
        boolean hasBrackets = arithemetic.contains("(");
        String postModified = arithemetic;
        if(hasBrackets) {
            int count = 0;
            for (int i = 0; i < arithemetic.length(); i++) {
                if (arithemetic.charAt(i) == '(') {
                    count++;
                }
            }

            //store string beginning with the last bracket
            for (int i = 1; i <= count; i++) {
                int firstBracket = postModified.lastIndexOf('(');
                if (firstBracket < 0) break;
                int secondBracket = postModified.indexOf(')', firstBracket);
                String bracketStr = postModified.substring(firstBracket, secondBracket + 1);
                // String.replace swaps every identical copy of the group, so repeated groups share
                // one key.
                postModified = postModified.replace(bracketStr, "B" + i);
                bracketMap.put("B" + i, bracketStr);
            }
        }
        System.out.println("---------------------------------");
        System.out.println();
        System.out.println(postModified);
        System.out.println();
        System.out.println("---------------------------------");

        List<String> keys = new ArrayList<String>(bracketMap.keySet());

        //Checks whether the new string is being modified to fit the arithemetic
        System.out.println();
        for(int j = 1; j <= keys.size(); j++){
            System.out.println("B"+j+" :    "+ bracketMap.get("B"+j));

            //Before modifying the arithemeticDependecy modify it internally to fit the nature of arithemic
            //check if the first entry contains an arithemetic at index 0, then proceed to replace it with its result
            for(int originPoint = j + 1; originPoint <= keys.size(); originPoint++){
                if(bracketMap.get("B"+originPoint).matches(".*B"+j+"\\b.*")){
                    try{
                        bracketMap.put("B"+originPoint, (bracketMap.get("B"+originPoint).replaceAll("B"+j+"\\b", calculate(bracketMap.get("B"+j)))));
                    } catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }

            // Top-level keys take their computed value here; any inner keys were filled in on
            // earlier passes.
            if(postModified.matches(".*B"+j+"\\b.*")){
                try{
                    postModified = postModified.replaceAll("B"+j+"\\b", calculate(bracketMap.get("B"+j)));
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

        }
        System.out.println();
        System.out.println("---------------------------------");
        System.out.println();
        try {
            res = calculate(postModified);
            System.out.println(res+" rr");
        } catch (Exception e){
            e.printStackTrace();
        }
        System.out.println();
        System.out.println("---------------------------------");

        // NaN, as from 0.0 / 0.0, is reported as "0", while Infinity passes through. If the final
        // step throws, res stays "" and that is returned.
        if(res.equalsIgnoreCase("nan")){
            res = "0";
        }
        return res;
    }

    /**
     * The method resolves arithmetic without parentheses as these are resolved by arithemeticDependency
     * @param calc A string of simple arithmetic to be resolved
     * @return
     */
    public static String calculate(String calc) throws Exception {
        // Evaluates space-separated tokens that alternate number and operator, such as "2.0 + 3.0
        // * 4.0 - 1.0". All * and / are folded first, one per pass, and then + and - are folded
        // left to right, so the example gives "13.0". The result is always in Double.toString
        // form.
        boolean hasMD = true;
        String[] stringARR;
        //Strip the parentheses
        calc = calc.replace("(","");
        // Parentheses are dropped, not honoured; grouping is resolved by arithemeticDependency
        // before this is called.
        calc = calc.replace(")","");

        //Convert the string passed through the method into double
        calc = doubleConverter(calc);

            while (hasMD) {
                if ((calc.contains("*")) || (calc.contains("/"))) {
                    String[] calcMD = calc.split(" ");
                    List<Integer> m = new ArrayList<Integer>();
                    for (int i = 1; i < calcMD.length; i = i + 2) {
                        if (calcMD[i].equals("*") || calcMD[i].equals("/"))
                            m.add(i);
                    }
                    if (m.size() == 0) {
                        break;
                    }
                    // Only the leftmost * or / is folded per pass, which keeps left-to-right
                    // order: 8.0 / 2.0 * 2.0 becomes 4.0 * 2.0 and then 8.0.
                    int index = m.get(0);
                    System.out.println("index of " + index);
                    String working = "";
                    try {
                        Double x = Double.valueOf(calcMD[index - 1]);
                        Double y = Double.valueOf(calcMD[index + 1]);
                        if (calcMD[index].equals("/")) {
                            working = x / y + "";
                            // The pair is found only when both operands appear in calc in
                            // Double.toString form (3.0, not 3), because x and y are turned back
                            // into text here. Only the first copy, the leftmost pair, is replaced,
                            // since a later copy may follow another * or /.
                            calc = (" " + calc + " ").replaceFirst(java.util.regex.Pattern.quote(" " + x + " / " + y + " "), " " + working + " ").trim();
                        } else if (calcMD[index].equals("*")) {
                            working = x * y + "";
                            calc = (" " + calc + " ").replaceFirst(java.util.regex.Pattern.quote(" " + x + " * " + y + " "), " " + working + " ").trim();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                    System.out.println("solution of " + working + "testing values " + calc);
                } else {
                    break;
                }
            }

        //Perform a simple addition
        System.out.println("testing values " + calc);
        stringARR = calc.split(" ");

            // + and - carry the running result into the next operand slot. For 2.0 + 12.0 - 1.0
            // the slots become 14.0 and then 13.0, and res ends at 13.0. A single token is
            // returned as its double value.
            double res = 0;
            if (stringARR.length == 1) {
                res = Double.valueOf(stringARR[0]);
            } else {
                for (int s = 1; s < stringARR.length; s = s + 2) {
                    System.out.println(stringARR[s] + " test");
                    double firstOperand = Double.valueOf(stringARR[s - 1]);
                    double secondOperand = Double.valueOf(stringARR[s + 1]);

                    if (stringARR[s].equals("+")) {
                        res = firstOperand + secondOperand;
                        stringARR[s + 1] = res + "";
                    } else if (stringARR[s].equals("-")) {
                        res = firstOperand - secondOperand;
                        stringARR[s + 1] = res + "";
                    }
                    res = Double.valueOf(stringARR[s + 1]);
                }
            }

        return res + "";
    }

    /**
     * The method(doubleConverter), converts given string into only double values
     * @param doubleString
     * @return
     */
    public static String doubleConverter(String doubleString){
        // Rewrites each operand at an even token index into Double.toString form, so " 4 " becomes
        // " 4.0 ". An operand that is empty or not a number makes Double.valueOf throw
        // NumberFormatException.
        System.out.println("Before method \n"+doubleString);
        // The spaces around it let the first and last operands match the space-padded pattern used below.
        doubleString = doubleString + " ";
        String[] stringCollector = doubleString.split(" ");
        doubleString = " " + doubleString;

        //Store the Integer values into a hashMap in order to Retain the positions of the values
        Map<String, String> numMap = new HashMap<>();

        //Use the for loop and store the values into the hashMap
        for (int i = 0; i < stringCollector.length;i = i + 2){

            //fix the value of the new integer value
            String formString = "" + Double.valueOf(stringCollector[i].trim());

            //Store the fixed String into the numb map
            numMap.put(stringCollector[i].trim(), formString);
        }

        //Use a for loop to replace each indexed value in doubleString with the values in numMap
        for(String key: numMap.keySet()) {
            // Matching with a space on each side keeps 1 from being replaced inside 12 or 1.5.
            // Repeated operands share one map entry, and every copy is replaced.
            doubleString = doubleString.replace(" " + key + " ", " " + numMap.get(key) + " ");
        }

        System.out.println("After method \n"+doubleString);
        return doubleString.trim();
    }

    /**
     *
     * @param formId
     * @param context
     * @throws Exception
     */
    public static void trackCheck(final int formId, final Context context) throws Exception{
        //Get Aoi for the form id
        DatabaseManager db = new DatabaseManager(context);
        // Any area of interest for formId makes tracking required. The dialog can't be cancelled,
        // and Ok opens Settings with from=other.
        List<AreaOfInterest> aoi = db.getAoi(formId);

        if (aoi.isEmpty()) {return;}

        //Create a Dialog
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Alert!")
                .setIcon(ContextCompat.getDrawable(context, R.drawable.ic_danger))
                .setCancelable(false)
                .setMessage("Tracking is required for this Project.")
                .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent settingIntent = new Intent(context, SettingsActivity.class);
                        settingIntent.putExtra("from", "other");
                        context.startActivity(settingIntent);
                    }
                })
                .create();

        dialog.show();
    }

    public static void stopAllPlayers(Set<AudioView> audios){
        try{
            for(AudioView a: audios){
                a.stopAllPlayers();
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Gets the audio files duration
     * @param uri
     * @return duration in terms of Seconds, Minutes and Hours
     */
    public static String fixDuration(String uri){
        // Returns HH:MM:SS from the metadata duration in milliseconds, so 3,725,000 gives
        // 01:02:05, and hours wrap at 24. Returns "" for a null, missing or empty file, or when
        // reading fails.
        String formattedDuration = "";
        int formDuration = 0;
        try{
            if(uri!= null){
                File file = new File(uri);
                if(file!= null && file.exists() && file.length() > 0) {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(uri);
                    String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    retriever.release();

                    formDuration = Integer.parseInt(duration);
                    int seconds = (int) Math.floor( formDuration/1000 % 60 );
                    int minutes = (int) Math.floor( formDuration/1000/60 % 60);
                    int hours = (int) Math.floor( formDuration/1000/60/60 % 24);
                    formattedDuration = String.format("%02d:%02d:%02d",hours, minutes,seconds);
                    return formattedDuration;
                }else{
                    System.out.println("testing things not null");
                }
            }
            System.out.println("testing things null stuff");
        } catch(Exception e){
            e.printStackTrace();
        }
        return formattedDuration;
    }

    /**
     * returns true if the provided permissions have been granted
     *
     * @param context
     * @param permissions
     * @return
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        // A null context, a null permissions array and an empty array all give true.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

}
