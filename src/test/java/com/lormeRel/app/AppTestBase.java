package com.lormeRel.app;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.backend.Backend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the backend stand-in in-process and points the app at it; helpers to drive the app. */
public abstract class AppTestBase {

    protected static Backend moBackend;

    @BeforeClass
    public static void startBackend() {
        if (moBackend == null) moBackend = Backend.start();
        System.setProperty("lormerel.host", moBackend.host());
    }

    /** The sandbox server's state (the app's default server). */
    protected static JsonObject sandbox() {
        return moBackend.state("sandbox");
    }

    /** Lets the main looper and the app's background calls run until the condition holds. */
    protected static void waitFor(BooleanSupplier foCondition) {
        long llEnd = System.currentTimeMillis() + 20000;
        while (!foCondition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < llEnd);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Posts a form to the stand-in as another client would; returns the body. */
    protected static String post(String fsMethod, String fsToken, String... foKeyValues) throws Exception {
        StringBuilder loBody = new StringBuilder();
        for (int i = 0; i < foKeyValues.length; i += 2)
            loBody.append(i == 0 ? "" : "&").append(foKeyValues[i]).append('=').append(URLEncoder.encode(foKeyValues[i + 1], "UTF-8"));
        HttpURLConnection loConnection = (HttpURLConnection) new URL(moBackend.host() + "/api/v1/" + fsMethod).openConnection();
        loConnection.setRequestMethod("POST");
        loConnection.setDoOutput(true);
        if (fsToken != null) loConnection.setRequestProperty("Authorization", "Bearer " + fsToken);
        try (OutputStream loOut = loConnection.getOutputStream()) {
            loOut.write(loBody.toString().getBytes("UTF-8"));
        }
        java.io.InputStream loIn = loConnection.getResponseCode() < 400 ? loConnection.getInputStream() : loConnection.getErrorStream();
        return new String(loIn.readAllBytes(), "UTF-8");
    }

    /** Registers a user through the stand-in's API (as a second device would). */
    protected static void registerUser(String fsName, String fsEmail, String fsPassword) throws Exception {
        post("register", null, "name", fsName, "username", fsName.toLowerCase().replace(' ', '_'), "email", fsEmail,
                "contact_number", "5550100", "password", fsPassword);
    }

    /** Starts the activity class that the given activity started last. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity foFrom, Class<T> foExpected) {
        android.content.Intent loIntent = shadowOf(foFrom).getNextStartedActivity();
        assertTrue("no activity started", loIntent != null);
        assertTrue("started " + loIntent.getComponent(), loIntent.getComponent().getClassName().equals(foExpected.getName()));
        return Robolectric.buildActivity(foExpected, loIntent).setup().get();
    }

    /** The fragment shown in MainActivity's content_frame. */
    protected static Fragment current(FragmentActivity foActivity) {
        return foActivity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Every visible text under the view, in order. */
    protected static List<String> texts(View foView) {
        List<String> loTexts = new ArrayList<>();
        collect(foView, loTexts);
        return loTexts;
    }

    private static void collect(View foView, List<String> foTexts) {
        if (foView.getVisibility() != View.VISIBLE) return;
        if (foView instanceof TextView && ((TextView) foView).getText().length() > 0)
            foTexts.add(((TextView) foView).getText().toString());
        if (foView instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) foView).getChildCount(); i++)
                collect(((ViewGroup) foView).getChildAt(i), foTexts);
    }

    protected static android.content.Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Registers the user at the stand-in, signs in on LoginActivity's fields and follows it to MainActivity. */
    protected static MainActivity logIn(String fsName) throws Exception {
        String lsEmail = fsName.toLowerCase().replace(' ', '.') + "@example.com";
        registerUser(fsName, lsEmail, "secret1");
        LoginActivity loLogin = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((android.widget.EditText) loLogin.findViewById(R.id.edtEmail)).setText(lsEmail);
        ((android.widget.EditText) loLogin.findViewById(R.id.edtPassword)).setText("secret1");
        loLogin.findViewById(R.id.email_sign_in_button).performClick();
        waitFor(loLogin::isFinishing);
        MainActivity loMain = follow(loLogin, MainActivity.class);
        waitFor(() -> true);
        return loMain;
    }

    /**
     * The host's part for the AWS SDK's TransferService, which Robolectric only records as started:
     * runs each start the app asked for, then idles the main looper until each of those transfers
     * has reached COMPLETED or FAILED and the app's listener has heard it.
     */
    protected static void transfers() {
        android.app.Application loApp = RuntimeEnvironment.getApplication();
        com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility loTransfers =
                com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility.builder().context(loApp)
                        .s3Client(new com.amazonaws.services.s3.AmazonS3Client(
                                new com.amazonaws.auth.BasicAWSCredentials("host", "host"))).build();
        List<Integer> loIds = new ArrayList<>();
        for (android.content.Intent loIntent; (loIntent = shadowOf(loApp).getNextStartedService()) != null; ) {
            if (loIntent.getComponent().getClassName().equals(
                    com.amazonaws.mobileconnectors.s3.transferutility.TransferService.class.getName())) {
                loIds.add(loIntent.getIntExtra("id", -1));
                Robolectric.buildService(com.amazonaws.mobileconnectors.s3.transferutility.TransferService.class,
                        loIntent).create().startCommand(0, 1);
            }
        }
        waitFor(() -> loIds.stream().map(loTransfers::getTransferById).allMatch(lo -> lo == null
                || lo.getState() == com.amazonaws.mobileconnectors.s3.transferutility.TransferState.COMPLETED
                || lo.getState() == com.amazonaws.mobileconnectors.s3.transferutility.TransferState.FAILED));
        // The SDK writes the state, then posts the listener's call to the main looper: let that call arrive.
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The S3 stand-in holds a fixed port: the one of this class's sandbox takes it back (see S3.serve). */
    @BeforeClass
    public static void serveS3() {
        if (moBackend != null && moBackend.s3() != null) moBackend.s3().serve();
    }

    /**
     * Runs the app's AsyncTasks one after another, as AsyncTask's serial executor does, and lets
     * the main thread take each result before the next call starts, as on a device, where the
     * main thread is free while the network answers. (The stand-in answers at once; then a call
     * queued behind another could overwrite the one stored response code before the first result
     * is read.)
     */
    protected static void deviceTiming() {
        java.util.concurrent.ExecutorService loCalls = java.util.concurrent.Executors.newSingleThreadExecutor();
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(r -> loCalls.execute(() -> {
            r.run();
            java.util.concurrent.CountDownLatch loTaken = new java.util.concurrent.CountDownLatch(1);
            new android.os.Handler(Looper.getMainLooper()).post(loTaken::countDown);
            try {
                loTaken.await(20, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }));
    }

    /** The app's AsyncTasks not yet finished (see countTasks). */
    protected static final java.util.concurrent.atomic.AtomicInteger moPending = new java.util.concurrent.atomic.AtomicInteger();

    /** AsyncTasks run one after another as AsyncTask.execute runs them, counted in moPending so that a test can wait for them. */
    protected static void countTasks() {
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(foTask -> {
            moPending.incrementAndGet();
            android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    foTask.run();
                } finally {
                    moPending.decrementAndGet();
                }
            });
        });
    }
}
