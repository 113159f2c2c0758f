package com.lormeRel.app.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.lormeRel.app.model.CommonModel;
import com.lormeRel.app.model.SendChatResponse;
import com.lormeRel.app.model.UpdateSettings;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.Collator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Shared helpers of the app: the calls to the server, the common dialogs, keyboard and network
 * checks, the device id, the country, currency and language lists, date formats and the file and
 * media helpers.
 * <p>
 * Every HTTP helper runs on the calling (worker) thread, stores the HTTP status with
 * {@link SharedPreferenceManager#setResponseCode(int)} and returns the body, also for 4xx
 * answers. When the request cannot be made at all it stores 0 and returns null. Helpers not
 * named ...WithoutHeader send the token stored at login as "Authorization: Bearer token".
 */
public class Common {

    private static final String TAG = "Common";

    private static final int CONNECT_TIMEOUT = 30000;
    private static final int READ_TIMEOUT = 120000;

    /** Dates as the screens show them in their labels (the pickers use the same pattern). */
    private static final String DISPLAY_DATE = "dd-MMM-yyyy";
    /** Dates as the server takes and sends them. */
    private static final String SERVER_DATE = "yyyy-MM-dd";
    /** Server dates in list rows and details ("12 Mar"). */
    private static final String SHORT_DATE = "dd MMM";
    /** Server dates in the traveler profile rows. */
    private static final String LIST_DATE = "dd MMM yyyy";
    /** Time label of chat messages and notifications. */
    private static final String CHAT_TIME = "dd MMM, hh:mm a";
    /** Patterns a date may arrive in, tried in this order. */
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss",
            SERVER_DATE, DISPLAY_DATE, LIST_DATE, "MMM dd yyyy"};

    /** Entry 0 of the country lists: position 0 of the spinners means no choice. */
    private static final String COUNTRY_PROMPT = "Select Country";

    private static ArrayList<String> moCountryNames, moCountryCodes;
    private static ArrayList<Currency> moCurrencies;

    /** Writes a request body onto the open connection. */
    private interface BodyWriter {
        void write(OutputStream foOut) throws IOException;
    }

    // ------------------------------------------------------------------------------------------
    // HTTP
    // ------------------------------------------------------------------------------------------

    /**
     * @MethodName : callWebservice.
     * @Description :POSTs the pairs as a form to the endpoint named by pMethod, with the token.
     */
    public static String callWebservice(Context ctx, String method, List<NameValuePair> params) {
        return post(ctx, WebService.getReqestURL(ctx, method), true, pairsOf(params));
    }

    /**
     * @MethodName : callWebserviceWithoutHeader.
     * @Description :Same as callWebservice without the token (login, registration).
     */
    public static String callWebserviceWithoutHeader(Context ctx, String method, List<NameValuePair> params) {
        return post(ctx, WebService.getReqestURL(ctx, method), false, pairsOf(params));
    }

    /**
     * @MethodName : getResponse.
     * @Description :POSTs the pairs as a form to a full URL (query included), with the token.
     */
    public static String getResponse(Context ctx, String url, List<NameValuePair> params) {
        return post(ctx, url, true, pairsOf(params));
    }

    /**
     * @MethodName : GET.
     * @Description :GETs a full URL with the token.
     */
    public static String GET(Context ctx, String url) {
        return request(ctx, url, "GET", true, null, -1, null);
    }

    /**
     * @MethodName : DELETE.
     * @Description :DELETEs a full URL with the token.
     */
    public static String DELETE(Context ctx, String url) {
        return request(ctx, url, "DELETE", true, null, -1, null);
    }

    /**
     * @MethodName : POST.
     * @Description :POSTs an empty form to a full URL with the token.
     */
    public static String POST(Context ctx, String url) {
        return post(ctx, url, true, new ArrayList<String[]>());
    }

    /**
     * @MethodName : Post_Create_Traveler_Profile.
     * @Description :POSTs the profile fields as a form.
     */
    public static String Post_Create_Traveler_Profile(Context ctx, String url, Map<String, String> params) {
        return post(ctx, url, true, pairsOf(params));
    }

    /**
     * @MethodName : Update_Traveler_Profile.
     * @Description :POSTs the edited profile fields as a form.
     */
    public static String Update_Traveler_Profile(Context ctx, String url, Map<String, String> params) {
        return post(ctx, url, true, pairsOf(params));
    }

    /**
     * @MethodName : Post_Story_Traveler_Profile.
     * @Description :POSTs the story fields (profile id, story, caption and thumb URLs) as a form.
     */
    public static String Post_Story_Traveler_Profile(Context ctx, String url, Map<String, String> params) {
        return post(ctx, url, true, pairsOf(params));
    }

    /**
     * @MethodName : Post_Story_Traveler_Profile.
     * @Description :POSTs the fields and the local story files as multipart/form-data; file i
     * goes in the part "stories[i]".
     */
    public static String Post_Story_Traveler_Profile(Context ctx, String url, Map<String, String> params,
                                                     ArrayList<String> files) {
        final List<String[]> loFields = pairsOf(params);
        final List<String> loFiles = files == null ? new ArrayList<String>() : files;
        final String lsBoundary = "----LormeRel" + UUID.randomUUID().toString().replace("-", "");
        return request(ctx, url, "POST", true, "multipart/form-data; boundary=" + lsBoundary, -1,
                new BodyWriter() {
                    @Override
                    public void write(OutputStream foOut) throws IOException {
                        for (String[] loField : loFields) {
                            foOut.write(("--" + lsBoundary + "\r\n"
                                    + "Content-Disposition: form-data; name=\"" + loField[0] + "\"\r\n"
                                    + "Content-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
                            foOut.write(loField[1].getBytes("UTF-8"));
                            foOut.write("\r\n".getBytes("UTF-8"));
                        }
                        for (int i = 0; i < loFiles.size(); i++) {
                            File loFile = new File(loFiles.get(i));
                            foOut.write(("--" + lsBoundary + "\r\n"
                                    + "Content-Disposition: form-data; name=\"stories[" + i + "]\"; filename=\""
                                    + loFile.getName() + "\"\r\n"
                                    + "Content-Type: " + mimeTypeOf(loFile.getName()) + "\r\n\r\n").getBytes("UTF-8"));
                            InputStream loIn = new FileInputStream(loFile);
                            try {
                                copy(loIn, foOut);
                            } finally {
                                loIn.close();
                            }
                            foOut.write("\r\n".getBytes("UTF-8"));
                        }
                        foOut.write(("--" + lsBoundary + "--\r\n").getBytes("UTF-8"));
                    }
                });
    }

    /**
     * @MethodName : Post_Upload_Card_AWS.
     * @Description :POSTs the card fields as a form; image (the uploaded picture's URL) is sent
     * as "image" when given, else the map's own value stays. Returns the parsed reply, or null.
     */
    public static CommonModel Post_Upload_Card_AWS(Context ctx, String url, String image, Map<String, String> params) {
        String lsBody = post(ctx, url, true, pairsOf(withValue(params,
                Constants.RequestParam.CreateRequestCardParam.IMAGE.toString(), image)));
        return parse(lsBody, CommonModel.class);
    }

    /**
     * @MethodName : Update_Settings.
     * @Description :POSTs the profile settings as a form; image is sent as "image" when given.
     * Returns the parsed reply, or null.
     */
    public static UpdateSettings Update_Settings(Context ctx, String url, String image, Map<String, String> params) {
        String lsBody = post(ctx, url, true, pairsOf(withValue(params,
                Constants.RequestParam.UpdateSettingsParam.IMAGE.toString(), image)));
        return parse(lsBody, UpdateSettings.class);
    }

    /**
     * @MethodName : Upload_Chat_Image.
     * @Description :POSTs a media message as a form; media (the uploaded file's URL) is sent as
     * "media" when given. Returns the parsed reply, or null.
     */
    public static SendChatResponse Upload_Chat_Image(Context ctx, String url, String media, Map<String, String> params) {
        String lsBody = post(ctx, url, true, pairsOf(withValue(params,
                Constants.RequestParam.SendChatMessage.MEDIA.toString(), media)));
        return parse(lsBody, SendChatResponse.class);
    }

    private static String post(Context ctx, String url, boolean withToken, List<String[]> fields) {
        final byte[] laBody = formBody(fields);
        return request(ctx, url, "POST", withToken, "application/x-www-form-urlencoded; charset=UTF-8",
                laBody.length, new BodyWriter() {
                    @Override
                    public void write(OutputStream foOut) throws IOException {
                        foOut.write(laBody);
                    }
                });
    }

    /**
     * Makes one request. The status is stored for the caller, the body is returned for every
     * status (the error stream for 4xx/5xx); null (status 0) when no answer could be had, and null
     * (with the status) when the body is not JSON, such as a server's HTML error page.
     */
    private static String request(Context ctx, String url, String method, boolean withToken,
                                  String contentType, long length, BodyWriter body) {
        HttpURLConnection loConnection = null;
        try {
            loConnection = (HttpURLConnection) new URL(url).openConnection();
            loConnection.setRequestMethod(method);
            loConnection.setConnectTimeout(CONNECT_TIMEOUT);
            loConnection.setReadTimeout(READ_TIMEOUT);
            loConnection.setUseCaches(false);
            loConnection.setRequestProperty("Accept", "application/json");
            if (withToken && ctx != null) {
                String lsToken = new SharedPreferenceManager(ctx).getToken();
                if (!TextUtils.isEmpty(lsToken)) {
                    loConnection.setRequestProperty("Authorization", "Bearer " + lsToken);
                }
            }
            if (body != null) {
                loConnection.setDoOutput(true);
                loConnection.setRequestProperty("Content-Type", contentType);
                // A known length is sent buffered, not streamed: a streamed request loses the body of a
                // 401 answer (the JDK's HttpURLConnection).
                if (length < 0) {
                    loConnection.setChunkedStreamingMode(0);
                }
                OutputStream loOut = loConnection.getOutputStream();
                try {
                    body.write(loOut);
                } finally {
                    loOut.close();
                }
            }
            int liCode = loConnection.getResponseCode();
            InputStream loIn = liCode >= 400 ? loConnection.getErrorStream() : loConnection.getInputStream();
            String lsResult = readStream(loIn);
            storeResponseCode(ctx, liCode);
            Log.i(TAG, method + " " + url + " : " + liCode);
            return readable(lsResult) ? lsResult : null;
        } catch (Exception e) {
            Log.i(TAG, method + " " + url + " failed : " + e);
            storeResponseCode(ctx, 0);
            return null;
        } finally {
            if (loConnection != null) {
                loConnection.disconnect();
            }
        }
    }

    /** True for an empty body or a JSON object or array: the answers the app reads. */
    private static boolean readable(String body) {
        if (TextUtils.isEmpty(body)) {
            return true;
        }
        try {
            JsonElement loJson = new JsonParser().parse(body);
            return loJson.isJsonObject() || loJson.isJsonArray();
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static void storeResponseCode(Context ctx, int code) {
        if (ctx != null) {
            new SharedPreferenceManager(ctx).setResponseCode(code);
        }
    }

    private static String readStream(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream loOut = new ByteArrayOutputStream();
            copy(in, loOut);
            return loOut.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] laBuffer = new byte[8192];
        int liRead;
        while ((liRead = in.read(laBuffer)) != -1) {
            out.write(laBuffer, 0, liRead);
        }
    }

    /** Name/value pairs in order; a null value is left out (no value to send). */
    private static List<String[]> pairsOf(List<NameValuePair> params) {
        List<String[]> loPairs = new ArrayList<>();
        if (params != null) {
            for (NameValuePair loPair : params) {
                if (loPair != null && loPair.getName() != null && loPair.getValue() != null) {
                    loPairs.add(new String[]{loPair.getName(), loPair.getValue()});
                }
            }
        }
        return loPairs;
    }

    private static List<String[]> pairsOf(Map<String, String> params) {
        List<String[]> loPairs = new ArrayList<>();
        if (params != null) {
            for (Map.Entry<String, String> loEntry : params.entrySet()) {
                if (loEntry.getKey() != null && loEntry.getValue() != null) {
                    loPairs.add(new String[]{loEntry.getKey(), loEntry.getValue()});
                }
            }
        }
        return loPairs;
    }

    /** A copy of the map where key holds value when value is non-empty. */
    private static Map<String, String> withValue(Map<String, String> params, String key, String value) {
        Map<String, String> loMap = new LinkedHashMap<>();
        if (params != null) {
            loMap.putAll(params);
        }
        if (!TextUtils.isEmpty(value)) {
            loMap.put(key, value);
        }
        return loMap;
    }

    private static byte[] formBody(List<String[]> fields) {
        StringBuilder loBody = new StringBuilder();
        try {
            for (String[] loField : fields) {
                if (loBody.length() > 0) {
                    loBody.append('&');
                }
                loBody.append(URLEncoder.encode(loField[0], "UTF-8")).append('=')
                        .append(URLEncoder.encode(loField[1], "UTF-8"));
            }
            return loBody.toString().getBytes("UTF-8");
        } catch (IOException e) {
            // UTF-8 is always supported.
            throw new IllegalStateException(e);
        }
    }

    private static <T> T parse(String body, Class<T> type) {
        if (TextUtils.isEmpty(body)) {
            return null;
        }
        try {
            return new Gson().fromJson(body, type);
        } catch (RuntimeException e) {
            Log.i(TAG, "unreadable reply for " + type.getSimpleName() + " : " + e);
            return null;
        }
    }

    private static String mimeTypeOf(String fileName) {
        String lsExtension = extensionOf(fileName);
        String lsType = TextUtils.isEmpty(lsExtension) ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(lsExtension);
        if (TextUtils.isEmpty(lsType)) {
            lsType = URLConnection.guessContentTypeFromName(fileName);
        }
        return TextUtils.isEmpty(lsType) ? "application/octet-stream" : lsType;
    }

    // ------------------------------------------------------------------------------------------
    // Dialogs, keyboard, connectivity
    // ------------------------------------------------------------------------------------------

    /**
     * @MethodName : isInternetAvailable.
     * @Description :True when the active network is connected.
     */
    public static boolean isInternetAvailable(Context ctx) {
        if (ctx == null) {
            return false;
        }
        ConnectivityManager loManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (loManager == null) {
            return false;
        }
        NetworkInfo loInfo = loManager.getActiveNetworkInfo();
        return loInfo != null && loInfo.isConnected();
    }

    /**
     * @MethodName : networkError.
     * @Description :Tells the user that there is no connection.
     */
    public static void networkError(Context ctx) {
        showMessage(ctx, "No internet connection. Please check your network and try again.", false);
    }

    /**
     * @MethodName : errorDialog.
     * @Description :Shows the message with an OK button that closes the dialog.
     */
    public static void errorDialog(Context ctx, String message) {
        showMessage(ctx, message, false);
    }

    /**
     * @MethodName : errorExitDialog.
     * @Description :Shows the message; OK also leaves the screen (pops the back stack).
     */
    public static void errorExitDialog(Context ctx, String message) {
        showMessage(ctx, message, true);
    }

    /**
     * @MethodName : CommonDialog.
     * @Description :Shows a (success) message with an OK button that closes the dialog.
     */
    public static void CommonDialog(Context ctx, String message) {
        showMessage(ctx, message, false);
    }

    private static void showMessage(Context ctx, String message, final boolean exit) {
        final Activity loActivity = activityOf(ctx);
        if (loActivity == null) {
            if (ctx != null) {
                Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (loActivity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(loActivity)
                .setMessage(message)
                .setCancelable(!exit)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (exit) {
                            leaveScreen(loActivity);
                        }
                    }
                })
                .show();
    }

    private static void leaveScreen(Activity activity) {
        if (activity instanceof FragmentActivity) {
            FragmentManager loManager = ((FragmentActivity) activity).getSupportFragmentManager();
            if (loManager.getBackStackEntryCount() > 0 && !loManager.isStateSaved()) {
                loManager.popBackStack();
            }
        } else if (!activity.isFinishing()) {
            activity.finish();
        }
    }

    private static Activity activityOf(Context ctx) {
        Context loContext = ctx;
        while (loContext instanceof ContextWrapper) {
            if (loContext instanceof Activity) {
                return (Activity) loContext;
            }
            loContext = ((ContextWrapper) loContext).getBaseContext();
        }
        return null;
    }

    /**
     * @MethodName : dismissProgressDialog.
     * @Description :Dismisses the dialog when it is there and showing.
     */
    public static void dismissProgressDialog(ProgressDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // Its window is already gone with the activity.
                Log.i(TAG, "dismissProgressDialog : " + e);
            }
        }
    }

    /**
     * @MethodName : hideSoftKeyboard.
     * @Description :Hides the keyboard of the activity's focused view.
     */
    public static void hideSoftKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View loFocus = activity.getCurrentFocus();
        if (loFocus != null) {
            hidesoftkeyboard(activity, loFocus.getWindowToken());
        }
    }

    /**
     * @MethodName : hidesoftkeyboard.
     * @Description :Hides the keyboard of the window with the given token.
     */
    public static void hidesoftkeyboard(Context ctx, IBinder windowToken) {
        if (ctx == null || windowToken == null) {
            return;
        }
        InputMethodManager loManager = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (loManager != null) {
            loManager.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Device
    // ------------------------------------------------------------------------------------------

    /**
     * @MethodName : isAboveAPI6.
     * @Description :True from Marshmallow on, where permissions are asked at run time.
     */
    public static boolean isAboveAPI6() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * @MethodName : hasStorage.
     * @Description :True when external storage is mounted (and writable, if asked).
     */
    public static boolean hasStorage(boolean requireWriteAccess) {
        String lsState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(lsState)) {
            return true;
        }
        return !requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(lsState);
    }

    /**
     * @MethodName : getIMEI.
     * @Description :The id of this device, sent with the push token and at logout. It is the
     * IMEI where the platform still gives it, else the Android id, else a random id; the first
     * one found is kept in the preferences so that every call returns the same.
     */
    @SuppressWarnings({"deprecation", "MissingPermission", "HardwareIds"})
    public static String getIMEI(Context ctx) {
        SharedPreferenceManager loManager = new SharedPreferenceManager(ctx);
        String lsId = loManager.getIMEI();
        if (!TextUtils.isEmpty(lsId)) {
            return lsId;
        }
        try {
            TelephonyManager loTelephony = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (loTelephony != null && ContextCompat.checkSelfPermission(ctx,
                    Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                lsId = loTelephony.getDeviceId();
            }
        } catch (RuntimeException e) {
            // From Android 10 only privileged apps may read it.
            Log.i(TAG, "getIMEI : " + e);
        }
        if (TextUtils.isEmpty(lsId)) {
            lsId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (TextUtils.isEmpty(lsId)) {
            lsId = UUID.randomUUID().toString();
        }
        loManager.setIMEI(lsId);
        return lsId;
    }

    /**
     * @MethodName : getDeviceUniqueId.
     * @Description :The same device id as getIMEI, so that logout names the device whose push
     * token was registered.
     */
    public static String getDeviceUniqueId(Context ctx) {
        return getIMEI(ctx);
    }

    /**
     * @MethodName : getAllLanguages.
     * @Description :English names of the languages the platform knows, sorted.
     */
    public static ArrayList<String> getAllLanguages() {
        TreeSet<String> loLanguages = new TreeSet<>(Collator.getInstance(Locale.ENGLISH));
        for (Locale loLocale : Locale.getAvailableLocales()) {
            String lsName = loLocale.getDisplayLanguage(Locale.ENGLISH);
            if (!TextUtils.isEmpty(lsName) && !lsName.equals(loLocale.getLanguage())) {
                loLanguages.add(lsName);
            }
        }
        return new ArrayList<>(loLanguages);
    }

    // ------------------------------------------------------------------------------------------
    // Countries and currencies
    // ------------------------------------------------------------------------------------------

    /**
     * @MethodName : getCountryList.
     * @Description :Country names for the spinners: entry 0 is the prompt, then the ISO 3166
     * countries by English name. Index-aligned with getCountryCodeList.
     */
    public static ArrayList<String> getCountryList(Context ctx) {
        loadCountries();
        return new ArrayList<>(moCountryNames);
    }

    /**
     * @MethodName : getCountryCodeList.
     * @Description :The ISO 3166 two-letter code of each entry of getCountryList ("" for the
     * prompt). The code is what the server stores.
     */
    public static ArrayList<String> getCountryCodeList(Context ctx) {
        loadCountries();
        return new ArrayList<>(moCountryCodes);
    }

    /**
     * @MethodName : getSpecificCountry.
     * @Description :The name of the country with the given code; an unknown value is returned
     * as it is.
     */
    public static String getSpecificCountry(Context ctx, String countryId) {
        if (countryId == null || "null".equals(countryId)) {
            return "";
        }
        loadCountries();
        int liIndex = moCountryCodes.indexOf(countryId.trim().toUpperCase(Locale.US));
        return liIndex > 0 ? moCountryNames.get(liIndex) : countryId;
    }

    private static synchronized void loadCountries() {
        if (moCountryNames != null) {
            return;
        }
        List<String[]> loCountries = new ArrayList<>();
        for (String lsCode : Locale.getISOCountries()) {
            String lsName = new Locale("", lsCode).getDisplayCountry(Locale.ENGLISH);
            if (!TextUtils.isEmpty(lsName) && !lsName.equals(lsCode)) {
                loCountries.add(new String[]{lsCode, lsName});
            }
        }
        final Collator loCollator = Collator.getInstance(Locale.ENGLISH);
        Collections.sort(loCountries, new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                return loCollator.compare(a[1], b[1]);
            }
        });
        ArrayList<String> loNames = new ArrayList<>();
        ArrayList<String> loCodes = new ArrayList<>();
        loNames.add(COUNTRY_PROMPT);
        loCodes.add("");
        for (String[] loCountry : loCountries) {
            loCodes.add(loCountry[0]);
            loNames.add(loCountry[1]);
        }
        moCountryCodes = loCodes;
        moCountryNames = loNames;
    }

    /**
     * @MethodName : getCurrencyList.
     * @Description :The currencies in use in the ISO countries, by code: "USD - US Dollar ($)".
     * Index-aligned with getCurrencyName.
     */
    public static ArrayList<String> getCurrencyList(Context ctx) {
        ArrayList<String> loList = new ArrayList<>();
        for (Currency loCurrency : currencies()) {
            String lsSymbol = symbolOf(loCurrency);
            String lsEntry = loCurrency.getCurrencyCode() + " - " + loCurrency.getDisplayName(Locale.ENGLISH);
            loList.add(lsSymbol.equals(loCurrency.getCurrencyCode()) ? lsEntry : lsEntry + " (" + lsSymbol + ")");
        }
        return loList;
    }

    /**
     * @MethodName : getCurrencyName.
     * @Description :The symbol of entry index of getCurrencyList, as written on the currency
     * button and sent with the price.
     */
    public static String getCurrencyName(Context ctx, int index) {
        List<Currency> loCurrencies = currencies();
        return index >= 0 && index < loCurrencies.size() ? symbolOf(loCurrencies.get(index)) : "";
    }

    /**
     * @MethodName : getCurrentCurrency.
     * @Description :The symbol of the device locale's currency (US dollar where the locale names
     * no country).
     */
    public static String getCurrentCurrency() {
        Currency loCurrency = null;
        try {
            loCurrency = Currency.getInstance(Locale.getDefault());
        } catch (IllegalArgumentException e) {
            Log.i(TAG, "getCurrentCurrency : " + e);
        }
        if (loCurrency == null) {
            loCurrency = Currency.getInstance(Locale.US);
        }
        return symbolOf(loCurrency);
    }

    private static String symbolOf(Currency currency) {
        return currency.getSymbol(Locale.ENGLISH);
    }

    private static synchronized List<Currency> currencies() {
        if (moCurrencies == null) {
            TreeMap<String, Currency> loByCode = new TreeMap<>();
            for (String lsCountry : Locale.getISOCountries()) {
                try {
                    Currency loCurrency = Currency.getInstance(new Locale("", lsCountry));
                    if (loCurrency != null) {
                        loByCode.put(loCurrency.getCurrencyCode(), loCurrency);
                    }
                } catch (IllegalArgumentException e) {
                    // A country without a currency of its own.
                }
            }
            moCurrencies = new ArrayList<>(loByCode.values());
        }
        return moCurrencies;
    }

    // ------------------------------------------------------------------------------------------
    // Dates
    // ------------------------------------------------------------------------------------------

    /**
     * @MethodName : getCurrentDateString.
     * @Description :Today as the date labels show it (dd-MMM-yyyy).
     */
    public static String getCurrentDateString() {
        return new SimpleDateFormat(DISPLAY_DATE, Locale.US).format(new Date());
    }

    /**
     * @MethodName : getDateTimeString.
     * @Description :A Date.toString() text ("EEE MMM dd HH:mm:ss zzz yyyy") as the date labels
     * show it (dd-MMM-yyyy). The day is read as written, whatever the zone.
     */
    public static String getDateTimeString(String date) {
        Date loDate = null;
        if (date != null) {
            String[] laParts = date.trim().split("\\s+");
            if (laParts.length == 6) {
                loDate = parse(laParts[1] + " " + laParts[2] + " " + laParts[5], TimeZone.getDefault());
            }
            if (loDate == null) {
                loDate = parse(date, TimeZone.getDefault());
            }
        }
        return format(loDate, DISPLAY_DATE, TimeZone.getDefault());
    }

    /**
     * @MethodName : getDateTimeStringCreateTraveler.
     * @Description :A label date (dd-MMM-yyyy) in the server's form (yyyy-MM-dd); a text that is
     * no date is returned as it is.
     */
    public static String getDateTimeStringCreateTraveler(String displayDate) {
        if (TextUtils.isEmpty(displayDate)) {
            return "";
        }
        Date loDate = parse(displayDate, TimeZone.getDefault());
        return loDate == null ? displayDate.trim() : format(loDate, SERVER_DATE, TimeZone.getDefault());
    }

    /**
     * @MethodName : getDateTimeStringServer.
     * @Description :A server date (yyyy-MM-dd, with or without time) as "12 Mar"; "" when there
     * is none.
     */
    public static String getDateTimeStringServer(String serverDate) {
        return format(parse(serverDate, TimeZone.getDefault()), SHORT_DATE, TimeZone.getDefault());
    }

    /**
     * @MethodName : getDateTimeStringMangeTraveler.
     * @Description :A server date as "12 Mar 2019" for the profile rows; "" when there is none.
     */
    public static String getDateTimeStringMangeTraveler(String serverDate) {
        return format(parse(serverDate, TimeZone.getDefault()), LIST_DATE, TimeZone.getDefault());
    }

    /**
     * @MethodName : getDateTimeForChat.
     * @Description :A created_at time of the server (UTC, yyyy-MM-dd HH:mm:ss) in the device's
     * time as "12 Mar, 04:05 PM"; "" when there is none.
     */
    public static String getDateTimeForChat(String createdAt) {
        return format(parse(createdAt, TimeZone.getTimeZone("UTC")), CHAT_TIME, TimeZone.getDefault());
    }

    private static Date parse(String date, TimeZone zone) {
        if (TextUtils.isEmpty(date)) {
            return null;
        }
        for (String lsPattern : DATE_PATTERNS) {
            SimpleDateFormat loFormat = new SimpleDateFormat(lsPattern, Locale.US);
            loFormat.setLenient(false);
            loFormat.setTimeZone(zone);
            try {
                return loFormat.parse(date.trim());
            } catch (ParseException e) {
                // Try the next pattern.
            }
        }
        return null;
    }

    private static String format(Date date, String pattern, TimeZone zone) {
        if (date == null) {
            return "";
        }
        SimpleDateFormat loFormat = new SimpleDateFormat(pattern, Locale.US);
        loFormat.setTimeZone(zone);
        return loFormat.format(date);
    }

    // ------------------------------------------------------------------------------------------
    // Files, media, URIs
    // ------------------------------------------------------------------------------------------

    /**
     * @MethodName : getFileExtension.
     * @Description :The extension (without dot) of the content behind the Uri, from its MIME type
     * or its name; "" when neither tells.
     */
    public static String getFileExtension(Context ctx, Uri uri) {
        if (uri == null) {
            return "";
        }
        String lsExtension = null;
        if (ctx != null && "content".equalsIgnoreCase(uri.getScheme())) {
            String lsType = null;
            try {
                lsType = ctx.getContentResolver().getType(uri);
            } catch (RuntimeException e) {
                Log.i(TAG, "getFileExtension : " + e);
            }
            if (!TextUtils.isEmpty(lsType)) {
                lsExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(lsType);
                if (TextUtils.isEmpty(lsExtension) && lsType.indexOf('/') > 0) {
                    lsExtension = lsType.substring(lsType.indexOf('/') + 1);
                }
            }
            if (TextUtils.isEmpty(lsExtension)) {
                lsExtension = extensionOf(displayName(ctx, uri));
            }
        }
        if (TextUtils.isEmpty(lsExtension)) {
            lsExtension = extensionOf(uri.getLastPathSegment());
        }
        return lsExtension == null ? "" : lsExtension.toLowerCase(Locale.US);
    }

    private static String extensionOf(String name) {
        if (name == null) {
            return "";
        }
        int liDot = name.lastIndexOf('.');
        return liDot >= 0 && liDot < name.length() - 1 && name.indexOf('/', liDot) < 0
                ? name.substring(liDot + 1) : "";
    }

    private static String displayName(Context ctx, Uri uri) {
        Cursor loCursor = null;
        try {
            loCursor = ctx.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                    null, null, null);
            if (loCursor != null && loCursor.moveToFirst()) {
                return loCursor.getString(0);
            }
        } catch (RuntimeException e) {
            Log.i(TAG, "displayName : " + e);
        } finally {
            if (loCursor != null) {
                loCursor.close();
            }
        }
        return null;
    }

    /**
     * @MethodName : createFile.
     * @Description :Copies the content behind source into dest.
     */
    public static void createFile(Context ctx, Uri source, File dest) {
        InputStream loIn = null;
        OutputStream loOut = null;
        try {
            File loParent = dest.getParentFile();
            if (loParent != null && !loParent.exists()) {
                loParent.mkdirs();
            }
            loIn = ctx.getContentResolver().openInputStream(source);
            if (loIn == null) {
                Log.i(TAG, "createFile : nothing to read at " + source);
                return;
            }
            loOut = new FileOutputStream(dest);
            copy(loIn, loOut);
        } catch (Exception e) {
            Log.i(TAG, "createFile " + source + " -> " + dest + " : " + e);
        } finally {
            closeQuietly(loIn);
            closeQuietly(loOut);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Nothing left to do with it.
            }
        }
    }

    /**
     * @MethodName : deleteFile.
     * @Description :Deletes the file at path when it is there.
     */
    public static void deleteFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File loFile = new File(path);
        if (loFile.exists() && !loFile.delete()) {
            Log.i(TAG, "deleteFile : could not delete " + path);
        }
    }

    /**
     * @MethodName : getImageUri.
     * @Description :Saves the bitmap as a JPEG in the app's cache and returns its file Uri; null
     * when there is no bitmap or it cannot be written.
     */
    public static Uri getImageUri(Context ctx, Bitmap bitmap) {
        if (ctx == null || bitmap == null) {
            return null;
        }
        File loDir = ctx.getExternalCacheDir();
        if (loDir == null) {
            loDir = ctx.getCacheDir();
        }
        OutputStream loOut = null;
        try {
            loDir.mkdirs();
            File loFile = File.createTempFile("IMG_", ".jpg", loDir);
            loOut = new FileOutputStream(loFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, loOut);
            return Uri.fromFile(loFile);
        } catch (IOException e) {
            Log.i(TAG, "getImageUri : " + e);
            return null;
        } finally {
            closeQuietly(loOut);
        }
    }

    /**
     * @MethodName : getPathFromURIP.
     * @Description :For a picked video: [thumbnail Bitmap (may be null), file path]. Content that
     * has no file path of its own is copied into the app's cache first. Empty when the content
     * cannot be had.
     */
    public static ArrayList<Object> getPathFromURIP(Context ctx, Uri videoUri) {
        ArrayList<Object> loResult = new ArrayList<>();
        if (ctx == null || videoUri == null) {
            return loResult;
        }
        String lsPath = null;
        try {
            lsPath = pathOf(ctx, videoUri);
        } catch (RuntimeException e) {
            Log.i(TAG, "getPathFromURIP : " + e);
        }
        if (TextUtils.isEmpty(lsPath) || !new File(lsPath).canRead()) {
            File loDir = ctx.getExternalCacheDir() != null ? ctx.getExternalCacheDir() : ctx.getCacheDir();
            String lsExtension = getFileExtension(ctx, videoUri);
            File loCopy = new File(loDir, "VID_" + System.currentTimeMillis()
                    + (TextUtils.isEmpty(lsExtension) ? "" : "." + lsExtension));
            createFile(ctx, videoUri, loCopy);
            lsPath = loCopy.length() > 0 ? loCopy.getAbsolutePath() : null;
        }
        if (TextUtils.isEmpty(lsPath)) {
            return loResult;
        }
        Bitmap loThumbnail = null;
        try {
            loThumbnail = ThumbnailUtils.createVideoThumbnail(lsPath, MediaStore.Video.Thumbnails.MINI_KIND);
        } catch (RuntimeException e) {
            Log.i(TAG, "getPathFromURIP thumbnail : " + e);
        }
        loResult.add(loThumbnail);
        loResult.add(lsPath);
        return loResult;
    }

    /** The file path behind a document, content or file Uri; null when it has none. */
    private static String pathOf(Context ctx, Uri uri) {
        if (DocumentsContract.isDocumentUri(ctx, uri)) {
            String lsDocId = DocumentsContract.getDocumentId(uri);
            String[] laSplit = lsDocId.split(":");
            if (isExternalStorageDocument(uri)) {
                if ("primary".equalsIgnoreCase(laSplit[0]) && laSplit.length > 1) {
                    return Environment.getExternalStorageDirectory() + "/" + laSplit[1];
                }
            } else if (isDownloadsDocument(uri)) {
                if (lsDocId.startsWith("raw:")) {
                    return lsDocId.substring(4);
                }
                try {
                    return getDataColumn(ctx, ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(lsDocId)), null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if (isMediaDocument(uri) && laSplit.length > 1) {
                Uri loContentUri = null;
                if ("image".equals(laSplit[0])) {
                    loContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(laSplit[0])) {
                    loContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(laSplit[0])) {
                    loContentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                return getDataColumn(ctx, loContentUri, "_id=?", new String[]{laSplit[1]});
            }
            return null;
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(ctx, uri, null, null);
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /**
     * @MethodName : getDataColumn.
     * @Description :The _data column (file path) of the first row the query finds; null when
     * there is none.
     */
    public static String getDataColumn(Context ctx, Uri uri, String selection, String[] selectionArgs) {
        if (ctx == null || uri == null) {
            return null;
        }
        Cursor loCursor = null;
        try {
            loCursor = ctx.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                    selection, selectionArgs, null);
            if (loCursor != null && loCursor.moveToFirst()) {
                int liIndex = loCursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                return liIndex >= 0 ? loCursor.getString(liIndex) : null;
            }
        } catch (RuntimeException e) {
            Log.i(TAG, "getDataColumn " + uri + " : " + e);
        } finally {
            if (loCursor != null) {
                loCursor.close();
            }
        }
        return null;
    }

    /**
     * @MethodName : isExternalStorageDocument.
     * @Description :True for a document of the external storage provider.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * @MethodName : isDownloadsDocument.
     * @Description :True for a document of the downloads provider.
     */
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * @MethodName : isMediaDocument.
     * @Description :True for a document of the media provider.
     */
    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * @MethodName : exifToDegrees.
     * @Description :The clockwise rotation an EXIF orientation asks for.
     */
    public static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    /**
     * @MethodName : processimage.
     * @Description :Decodes the image at path scaled down to at most 1024 pixels a side and turned
     * upright by its EXIF orientation; null when it cannot be decoded.
     */
    public static Bitmap processimage(String path) {
        if (TextUtils.isEmpty(path) || !new File(path).canRead()) {
            return null;
        }
        BitmapFactory.Options loBounds = new BitmapFactory.Options();
        loBounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, loBounds);
        int liSample = 1;
        while (loBounds.outWidth / liSample > 1024 || loBounds.outHeight / liSample > 1024) {
            liSample *= 2;
        }
        BitmapFactory.Options loOptions = new BitmapFactory.Options();
        loOptions.inSampleSize = liSample;
        Bitmap loBitmap = BitmapFactory.decodeFile(path, loOptions);
        if (loBitmap == null) {
            return null;
        }
        int liRotate = 0;
        try {
            liRotate = exifToDegrees(new ExifInterface(path)
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
        } catch (IOException e) {
            Log.i(TAG, "processimage exif : " + e);
        }
        if (liRotate != 0) {
            Matrix loMatrix = new Matrix();
            loMatrix.postRotate(liRotate);
            Bitmap loRotated = Bitmap.createBitmap(loBitmap, 0, 0, loBitmap.getWidth(), loBitmap.getHeight(), loMatrix, true);
            if (loRotated != loBitmap) {
                loBitmap.recycle();
            }
            loBitmap = loRotated;
        }
        return loBitmap;
    }

    /**
     * @MethodName : getVideoDuration.
     * @Description :The length of the video file in whole seconds; 0 when it cannot be read.
     */
    public static long getVideoDuration(Context ctx, File video) {
        if (video == null) {
            return 0;
        }
        MediaMetadataRetriever loRetriever = new MediaMetadataRetriever();
        try {
            loRetriever.setDataSource(video.getAbsolutePath());
            String lsDuration = loRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return TextUtils.isEmpty(lsDuration) ? 0 : Long.parseLong(lsDuration.trim()) / 1000;
        } catch (RuntimeException e) {
            Log.i(TAG, "getVideoDuration " + video + " : " + e);
            return 0;
        } finally {
            release(loRetriever);
        }
    }

    /**
     * @MethodName : getVideoFrameFromVideo.
     * @Description :A frame of the video at the URL (or path) for its thumbnail; null when none
     * can be had.
     */
    public static Bitmap getVideoFrameFromVideo(String videoUrl) {
        if (TextUtils.isEmpty(videoUrl)) {
            return null;
        }
        MediaMetadataRetriever loRetriever = new MediaMetadataRetriever();
        try {
            if (videoUrl.startsWith("http://") || videoUrl.startsWith("https://")) {
                loRetriever.setDataSource(videoUrl, new HashMap<String, String>());
            } else {
                loRetriever.setDataSource(videoUrl);
            }
            return loRetriever.getFrameAtTime();
        } catch (RuntimeException e) {
            Log.i(TAG, "getVideoFrameFromVideo " + videoUrl + " : " + e);
            return null;
        } finally {
            release(loRetriever);
        }
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            Log.i(TAG, "release : " + e);
        }
    }

    /**
     * @MethodName : isValidEmail.
     * @Description :True for an e-mail address.
     */
    public static boolean isValidEmail(String s) {
        return !TextUtils.isEmpty(s) && Patterns.EMAIL_ADDRESS.matcher(s).matches();
    }

    /**
     * @MethodName : isValidPhoneNumber.
     * @Description :True for a phone number of 6 to 15 digits (with the usual +, spaces,
     * dashes, dots and brackets).
     */
    public static boolean isValidPhoneNumber(String s) {
        if (TextUtils.isEmpty(s) || !Patterns.PHONE.matcher(s).matches()) {
            return false;
        }
        int liDigits = 0;
        for (int i = 0; i < s.length(); i++) {
            if (Character.isDigit(s.charAt(i))) {
                liDigits++;
            }
        }
        return liDigits >= 6 && liDigits <= 15;
    }
}
