/*
 * Shows an update-check screen: at creation it displays the installed version name, then starts a
 * waiting thread that posts a CheckForUpdatesTask to the main thread and steps the progress bar
 * every 100 ms until tmResult is set or Cancel sets _stopWait. The task posts the package name,
 * version code and device ID to the update server, splits the reply on "||", and when the first
 * field is "have update" downloads the package named by the second field into a file. tmResult is
 * the only handoff between the task and the screen: once the waiting thread sees it non-null, it
 * hides the bar and calls ShowResult on the main thread. ShowResult enables the install button
 * only for a downloaded update, and that button opens the saved package with a VIEW intent and
 * closes the screen.
 */
package com.valsatro.VenueKiosk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import timber.log.Timber;

public class UpdatesActivity extends Activity {
    private Context ctx;
    private Button btnCancel=null;
    private Button btnAction=null;
    private ProgressBar progressBar = null;
    private LinearLayout contButtons=null;
    private TextView txtMessage=null;
    /**
     * Polls for tmResult and drives the progress bar; Cancel interrupts it so a pending sleep ends
     * at once.
     */
    private Thread mWaitForDownloadThread;
    /**
     * Written by the Cancel thread and the waiting thread and read in the waiting loop, hence
     * volatile; true ends the loop.
     */
    private volatile boolean _stopWait=false;
    /**
     * Written on the waiting thread and read inside runnables posted to the main thread; it cycles
     * through 10, 20 … 90, 0.
     */
    private int progress = 0;
    /**
     * Created while the activity is constructed on the main thread, so every runnable posted to it
     * runs on the main thread, where views may be touched.
     */
    private Handler handler= new Handler();
    /**
     * Null means the check has not finished; doInBackground writes it from the task's worker
     * thread while the waiting thread and ShowResult read it, hence volatile.
     */
    private volatile CheckForUpdateResult tmResult=null;

    @Override
     protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_updates);

        btnCancel = findViewById(R.id.btnCancel);
        btnAction = findViewById(R.id.btnAction);
        progressBar=findViewById(R.id.progressBar);
        contButtons=findViewById(R.id.contButtons);
        txtMessage=findViewById(R.id.txtMessage);

        ctx=this;
        // The waiting loop below keeps running for as long as this stays null.
        tmResult=null;

        String packageName=ctx.getPackageName();
        PackageManager pm = ctx.getPackageManager();
        String versionName ="";
        try {
            PackageInfo packageInfo;
            // If the lookup fails, versionName stays "" and the message below leaves out the
            // version.
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e.getMessage());
        }

        // A null or empty version name gives the message without "Current version is".
        if(versionName==null || versionName.isEmpty())
            txtMessage.setText("Checking for updates...");
        else
            txtMessage.setText("Current version is " + versionName +". Checking for updates...");

        // The bar stays hidden until the check starts, and install stays disabled until ShowResult
        // reports a downloaded update.
        progressBar.setVisibility(View.GONE);
        btnAction.setEnabled(false);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Setting _stopWait ends the waiting loop, and the interrupt wakes it from
                // Thread.sleep so it checks the flag at once instead of after the next 100 ms.
                Thread cancel=new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                _stopWait=true;
                                mWaitForDownloadThread.interrupt();
                                finish();
                            }
                        }
                );
                cancel.start();
            }
        });

        btnAction.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Thread startPromptInstall=new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                Intent promptInstall =
                                        new Intent(Intent.ACTION_VIEW)
                                                .setDataAndType(Uri.parse("file://"+ tmResult.Apk),
                                                        "application/vnd.android.package-archive");
                                startActivity(promptInstall);

                                // The screen closes right after handing the package to the
                                // installer.
                                finish();
                            }
                        }
                );
                startPromptInstall.start();
            }
        });//btnAction.setOnClickListener(....)

        mWaitForDownloadThread=new Thread(new Runnable() {
            @Override
            public void run() {
                // The task is created and started on the main thread through the handler, as
                // AsyncTask expects, while this thread only waits.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.VISIBLE);
                        CheckForUpdatesTask task = new CheckForUpdatesTask();
                        task.execute();
                    }
                });

                progress=0;

                // Each pass sleeps 100 ms and adds 10, and 100 wraps to 0, so the bar fills and
                // restarts about once a second until a result arrives or Cancel is pressed.
                while(!_stopWait && tmResult==null) {
                    try {
                        // An interrupt from Cancel is swallowed here; the loop then exits because
                        // _stopWait is already true.
                        Thread.sleep(100);
                    }catch (InterruptedException ex) {

                    }
                    progress +=10;
                    // Update the progress bar
                    if(progress>=100)
                        progress=0;

                    handler.post(new Runnable() {
                        public void run() {
                            progressBar.setProgress(progress);
                        }
                    });
                }

                // The bar is shown full whichever way the loop ended.
                handler.post(new Runnable() {
                    public void run() {
                        progressBar.setProgress(100);
                    }
                });

                _stopWait=true;

                // If Cancel ended the wait before any result, nothing is shown because the
                // activity is already finishing.
                if(tmResult!=null) {
                    handler.post(new Runnable() {
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            ShowResult();
                        }
                    });
                }
            }//run
        });

        mWaitForDownloadThread.start();
    }//onCreate


    /**
     * Runs on the main thread through the handler once tmResult is non-null; the install button is
     * enabled only if the update both exists and was saved.
     */
    private void ShowResult() {
        txtMessage.setText(tmResult.Message);
        if(tmResult.HasUpdate && tmResult.Downloaded) {
            btnAction.setEnabled(true);
        }
    }

    /**
     * Does the network check and the download on a worker thread, and reports only by assigning
     * tmResult, which the waiting thread polls.
     */
    private class CheckForUpdatesTask extends AsyncTask<Void, Void, String[]> {

        @Override
        protected String [] doInBackground(Void ... v) {
            // Start time for the elapsed-time log written in the finally block.
            final long  mTStart = System.currentTimeMillis();
            String API_URL = "https://api.updates.example/api/command/checkforlatestupdate";

            // One client serves both the check POST and the package GET and is shut down in the
            // finally block.
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpPost post = new HttpPost(API_URL);

            String[] result=null;

            int versionCode = 0;
            String versionName ="";


            String packageName=ctx.getPackageName();
            ctx.getSharedPreferences(packageName + "_CheckForUpdates", 0);

            // Get unique ID for device
            String device_id=Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

            PackageManager pm = ctx.getPackageManager();
            try {
                PackageInfo packageInfo;
                // On failure versionCode stays 0 and versionName stays "", so the server is sent
                // version=0.
                packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
                versionCode = packageInfo.versionCode;
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Timber.e(e.getMessage());
            }

            HttpParams httpParameters = new BasicHttpParams();
            // A 3-second connect timeout and a 5-second read timeout apply to both requests; when
            // one expires, the exception lands in the IOException handler.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
            HttpConnectionParams.setSoTimeout(httpParameters, 5000);
            httpclient.setParams(httpParameters);

            try {
                //API post data
                StringEntity params = new StringEntity(
                        "pkgname="+packageName
                                +"&version="+versionCode
                                +"&id="+device_id
                );
                // The body is the key=value pairs joined with &, sent as a form.
                post.setHeader("Content-Type", "application/x-www-form-urlencoded");
                post.setEntity(params);

                HttpResponse httpresponse = httpclient.execute(post);
                // A non-200 status throws a RuntimeException that reaches the generic Exception
                // handler, so a 404 shows as "Error : Failed : HTTP error code : 404".
                if (httpresponse.getStatusLine().getStatusCode() != 200) {
                    throw new RuntimeException("Failed : HTTP error code : "
                            + httpresponse.getStatusLine().getStatusCode());
                }

                String response = EntityUtils.toString(httpresponse.getEntity(), "UTF-8");
                // Removes every double quote, so a reply sent as a quoted string, such as "no
                // update" with its quotes, becomes no update.
                response=response.replace("\"", "");

                Timber.v("got a reply from update server");

                // Both pipes are escaped because a bare | means alternation in a regex; this
                // splits on the literal "||".
                String regex="\\|\\|";

                //this means there's an update and can start downloading the package
                result = response.split(regex);

                // For a reply "have update||X/app-2.apk", result[0] matches regardless of case and
                // result[1] is the package URL; a reply without "||", including an empty one,
                // gives length 1 and takes the no-update branch.
                if(result.length>1 && result[0].equalsIgnoreCase("have update")){

                    // Downloads the package from the second reply field and applies the same
                    // 200-only status check.
                    HttpGet request = new HttpGet(result[1]);
                    HttpResponse httpresponse2 = httpclient.execute(request);
                    if (httpresponse2.getStatusLine().getStatusCode() != 200) {
                        throw new RuntimeException("Failed : HTTP error code : "
                                + httpresponse2.getStatusLine().getStatusCode());
                    }
                    HttpEntity entity_from_post = httpresponse2.getEntity();

                    Timber.v("got a package from update server");

                    FileOutputStream  fos;
                    //Extract local package filename from response
                    String fname = result[1].substring(result[1].lastIndexOf("/") + 1);
                    String fileDir=ctx.getFilesDir().getAbsolutePath();

                    // From API 21 the package goes to the public Download folder, created if
                    // needed, readable and executable by all and writable by the owner only; below
                    // 21 it is written into the app's files directory with MODE_WORLD_READABLE.
                    if(Build.VERSION.SDK_INT >=21){
                        fileDir = "/sdcard/Download/";
                        File file = new File(fileDir+fname);
                        file.getParentFile().mkdirs();
                        fos = new FileOutputStream(file);
                        file.setExecutable(true,false);
                        file.setReadable(true, false);
                        file.setWritable(true,true);
                    }else{
                        fos = ctx.openFileOutput(fname, Context.MODE_WORLD_READABLE);
                    }

                    // The stream is closed even when writeTo fails, and that failure then reaches
                    // the IOException handler.
                    try {
                        entity_from_post.writeTo(fos);
                    } finally {
                        fos.close();
                    }
                    result[1]=fname;


                    tmResult = new CheckForUpdateResult();
                    tmResult.HasUpdate=true;
                    tmResult.Downloaded=true;
                    // For example, fileDir "/sdcard/Download/" and fname "app-2.apk" give
                    // "/sdcard/Download//app-2.apk", which names the same file.
                    tmResult.Apk = fileDir + "/" + fname ;
                    tmResult.Message="A new version is available. Click to install.";
                    Timber.v("Download completed : " + tmResult.Apk );
                } else {

                    // Any reply other than "have update" with a second field counts as up to date,
                    // and the message names the installed version.
                    tmResult = new CheckForUpdateResult();
                    tmResult.HasUpdate=false;
                    tmResult.Downloaded=false;
                    tmResult.Apk = null;
                    tmResult.Message="You have the most up-to-date Brightloop app version " + versionName;
                    Timber.v("No update available." );
                }

            } catch (ParseException e) {
                // Every handler builds the same failed result, with no update and no file, and
                // shows "Error : " plus the exception message, or "Error occurred" when the
                // message is null.
                if (e!=null)
                    e.printStackTrace();

                tmResult = new CheckForUpdateResult();
                tmResult.HasUpdate=false;
                tmResult.Downloaded=false;
                tmResult.Apk = null;

                if(e!=null && e.getMessage()!=null)
                    tmResult.Message="Error : " + e.getMessage();
                else
                    tmResult.Message="Error occurred";

                if(e!=null && e.getMessage()!=null) {
                    Timber.e(e.getMessage());
                }
            }catch (ClientProtocolException e) {
                // ClientProtocolException is a subclass of IOException, so this handler has to
                // come before the IOException one.
                if (e!=null)
                    e.printStackTrace();

                tmResult = new CheckForUpdateResult();
                tmResult.HasUpdate=false;
                tmResult.Downloaded=false;
                tmResult.Apk = null;

                if(e!=null && e.getMessage()!=null)
                    tmResult.Message="Error : " + e.getMessage();
                else
                    tmResult.Message="Error occurred";

                if(e!=null && e.getMessage()!=null) {
                    Timber.e(e.getMessage());
                }
            }catch (IOException e) {
                // Covers connection failures, timeouts and errors while writing the package file.
                if (e!=null)
                    e.printStackTrace();

                tmResult = new CheckForUpdateResult();
                tmResult.HasUpdate=false;
                tmResult.Downloaded=false;
                tmResult.Apk = null;

                if(e!=null && e.getMessage()!=null)
                    tmResult.Message="Error : " + e.getMessage();
                else
                    tmResult.Message="Error occurred";

                if(e!=null && e.getMessage()!=null) {
                    Timber.e(e.getMessage());
                }
            } catch(Exception e) {
                // Catches the RuntimeException thrown for a non-200 status and any other unchecked
                // failure.
                if (e!=null)
                    e.printStackTrace();

                tmResult = new CheckForUpdateResult();
                tmResult.HasUpdate=false;
                tmResult.Downloaded=false;
                tmResult.Apk = null;

                if(e!=null && e.getMessage()!=null)
                    tmResult.Message="Error : " + e.getMessage();
                else
                    tmResult.Message="Error occurred";

                if(e!=null && e.getMessage()!=null)
                    Timber.e(e.getMessage());
            }
            finally {
                // Runs on every path, releasing the connections of both requests and logging the
                // elapsed milliseconds.
                httpclient.getConnectionManager().shutdown();
                final long timetaken = System.currentTimeMillis() - mTStart;
                Timber.v("update check finished in " + timetaken + "ms");
            }

            // The outcome goes back through tmResult, which the waiting thread polls, not through
            // onPostExecute.
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground starts.
            Timber.v("checking if there's update on the server");
        }

        @Override
        protected void onPostExecute(String[] params) {
        }
    }//CheckForUpdatesTask
}
