package com.beltavio.interactivediamonds;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * The Class MainActivity. Application's main activity
 */
public class MainActivity extends Activity implements View.OnClickListener
{
    /**
     * Icons of the configured app buttons.
     */
    public static Bitmap[] icons;
    /**
     * Titles of the configured app buttons.
     */
    public static String[] titles;
    /**
     * References to the applications package names.
     */
    public static String[] configPackages;
    /**
     * The dialog title.
     */
    private static String   dialogTitle;
    /**
     * The splash text.
     */
    private static String   splashText;
    /**
     * The splash package.
     */
    private static String   splashPackage;
    /**
     * The splash image.
     */
    private static Bitmap   splashImage;
    /**
     * The pending click id.
     */
    private static int      pendingClickId = -3;

    /**
     * Loads a bitmap from the url given reusing the old bitmap or creating a new one if needed
     * 
     * @param url the url of the image
     * @param oldBitmap a bitmap that we want to recycle
     * @return the bitmap obtained from the url or null if something went wrong
     */
    private Bitmap loadBitmap(String url, Bitmap oldBitmap)
    {
        Bitmap bitmap;
        try
        {
            // The random "r" parameter varies the request URL between calls.
            URLConnection connection = (new URL(url + "?r=" + randomInt(256))).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.connect();

            BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());
            Bitmap fullRes = BitmapFactory.decodeStream(stream);
            stream.close();
            // Data that is no image decodes to null.
            if(fullRes == null)
            {
                return null;
            }
            Canvas c = new Canvas();
            Paint p = new Paint();
            // Reuses oldBitmap only if it exists and is not recycled. The result then keeps
            // oldBitmap's dimensions: it is cleared to transparent and the new image is drawn at
            // its top-left corner. Canvas.setBitmap accepts only mutable bitmaps.
            if(oldBitmap != null && !oldBitmap.isRecycled()){
                bitmap = oldBitmap;
            }else{
                bitmap = Bitmap.createBitmap(fullRes.getWidth(), fullRes.getHeight(), Bitmap.Config.ARGB_8888);
            }
            c.setBitmap(bitmap);
            c
                    .drawColor(Color.TRANSPARENT,
                            android.graphics.PorterDuff.Mode.CLEAR);
            c.drawBitmap(fullRes, 0, 0, p);
            // The decoded copy is recycled once drawn; only bitmap is returned.
            fullRes.recycle();
            
        }
        catch(IOException e)
        {
            // As for data that is no image, the caller gets null and treats it as no image.
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Chooses a random element from the config loaded from the pcfg
     * 
     * @param max the max value
     * @param splashTitle the splash titles
     * @param splashDescription the splash descriptions 
     * @param splashImage the splash images
     * @param splashPackage the splash packages 
     */
    private void showSplash(int max, String[] splashTitle, String[] splashDescription, String[] splashImage, String[] splashPackage)
    {
        // max is the number of complete splash entries; every field is taken from the same index.
        int appSplashIndex = randomInt(max);
        dialogTitle = splashTitle[appSplashIndex];
        splashText = splashDescription[appSplashIndex];
        // The field is static, so the previous splash bitmap is reused across activity instances.
        MainActivity.splashImage = loadBitmap(splashImage[appSplashIndex], MainActivity.splashImage);
        MainActivity.splashPackage = splashPackage[appSplashIndex];

        // Checked after the download, so a failed splash image suppresses the splash. Nothing is
        // offered for an app that is already installed.
        if(splashText != null && dialogTitle != null && MainActivity.splashImage != null && MainActivity.splashPackage != null)
        {
            PackageManager pm = getPackageManager();
            if(pm != null)
            {
                if(!isPackageInstalled(MainActivity.splashPackage, pm))
                {
                    // This runs on the img thread; the view and the dialog are made on the UI
                    // thread, unless onDestroy has cleared progressDialog meanwhile.
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            if(progressDialog == null)
                            {
                                return;
                            }
                            buildSplashView();

                            // Shows the dialog with probability valSplashFreq / baseSplashFreq:
                            // with base 10 and val 3, only draws 0 to 2 pass, about 30%. The
                            // defaults of 1 and 1 always pass.
                            if(splashView != null && randomInt(baseSplashFreq) < valSplashFreq)
                            {
                                showSplashDialog();
                            }
                        }
                    });
                }
            }
        }
    }
    

    /**
     * Handles the click event of one of the buttons, tracks it with the event "'category' clicked"
     * and may show an interstitial ad before performing the action.
     * 
     * @param category the category
     * @param showAd whether an interstitial ad may be shown
     */
    private void onAppClicked(String category, boolean showAd)
    {
        if(mainButtonsCategory != null && category != null)
        {
            tracker.send(new HitBuilders.EventBuilder().setCategory(mainButtonsCategory).setAction("'" + category + "' clicked").build());
            // Same odds rule as the splash, valAdFreq out of baseAdFreq. When the interstitial is
            // shown, the pending click is not run here but from onAdClosed, so the store or
            // settings opens only after the ad is closed.
            if(adHelper != null && adHelper.interstitial.isLoaded() && showAd && randomInt(baseAdFreq) < valAdFreq)
            {
                adHelper.interstitial.show();
            }
            else
            {
                handlePendingClick();
            }
        }
    }

    /**
     * Checks if a package is installed.
     * 
     * @param appPackage the app package
     * @param packageManager the package manager
     * @return true, if is package installed
     */
    private boolean isPackageInstalled(String appPackage, PackageManager packageManager)
    {
        // Only NameNotFoundException marks the package as missing.
        boolean installed = true;
        try
        {
            packageManager.getPackageInfo(appPackage, PackageManager.GET_ACTIVITIES);
        }
        catch(PackageManager.NameNotFoundException e)
        {
            installed = false;
        }
        return installed;
    }

    /**
     * Manages the actions that must be performed when an app button is clicked or the wallpaper button is clicked.
     */
    private void handlePendingClick()
    {
        // BUTTON_POSITIVE is sent by the splash install button. BUTTON_NEGATIVE, from the cancel
        // button or back, falls to default and does nothing beyond the tracking already sent.
        switch(pendingClickId)
        {
        case DialogInterface.BUTTON_POSITIVE:
            openMarket(MainActivity.splashPackage);
            break;
        case R.id.settingsBtn:
            openSettings();
            break;
        case R.id.setWallpaper:
            changeWallpaper();
            break;
        case R.id.appButton1:
            openMarket(appPackages[0]);
            break;
        case R.id.appButton2:
            openMarket(appPackages[1]);
            break;
        case R.id.appButton3:
            openMarket(appPackages[2]);
            break;
        case R.id.appButton4:
            openMarket(appPackages[3]);
            break;
        default:
            break;
        }
        // -3 means nothing is pending; resetting after every dispatch keeps a later onAdClosed
        // from repeating the same action.
        pendingClickId = -3;
    }

    /**
     * Fills the app buttons with the icons, titles and packages loaded from the config
     * 
     * @param installedAppsCount the number of apps configured in the config file to be shown.
     */
    private void populateAppButtons(int installedAppsCount)
    {
        int[] buttonIds =
        { R.id.appButton1, R.id.appButton2, R.id.appButton3, R.id.appButton4 };
        int[] txtIds =
        { R.id.textButton1, R.id.textButton2, R.id.textButton3, R.id.textButton4 };

        for(int i = 0; i < installedAppsCount; i++)
        {
            // A slot whose icon download failed keeps its default icon, caption and package even
            // when its title and package were read.
            if(icons[i] != null)
            {
                Button appImg = findViewById(buttonIds[i]);
                BitmapDrawable newImage = new BitmapDrawable(getResources(), icons[i]);
                // setBackground exists from API 16; older versions use the deprecated
                // setBackgroundDrawable.
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                {
                    appImg.setBackground(newImage);
                }
                else
                {
                    appImg.setBackgroundDrawable(newImage);
                }
                TextView appTxt = findViewById(txtIds[i]);
                buttonTexts[i] = titles[i];
                appTxt.setText(buttonTexts[i]);
                appPackages[i] = configPackages[i];
            }
        }
    }

    /**
     * Random int. 
     * 
     * @param range the range
     * @return new random int from 0 to range-1
     */
    private int randomInt(int range) 
    {
        // Scales an unsigned 32-bit random value into [0, range) by multiplying and keeping the
        // high 32 bits. Example: nextInt() 0x80000000 is 2147483648 unsigned; times range 3 gives
        // 6442450944, and shifting right by 32 gives 1. A range of 0 always yields 0.
        return (int)((random.nextInt() & 0xFFFFFFFFL) * range >> 32);
    }

    /**
     * The background id's array.
     */
    private int[]     backgrounds;
    /**
     * The buttons captions.
     */
    private String[]  buttonTexts;
    /**
     * The is paused flag.
     */
    private volatile boolean   paused;
    /**
     * The activity.
     */
    private MainActivity  activity;
    /**
     * The is running flag.
     */
    private volatile boolean   running;
    /**
     * The base ad frequency.
     */
    private int baseAdFreq = 1;
    /**
     * The validator for ads.
     */
    private int valAdFreq = 1;
    /**
     * The base Splash Frequency.
     */
    private int baseSplashFreq = 1;
    /**
     * The validator for the splash screen.
     */
    private int valSplashFreq = 1;
    /**
     * The splash view
     */
    private View splashView;
    
    /**
     * The alert dialog.
     */
    private AlertDialog     dialog;
    /**
     * The progress dialog.
     */
    private ProgressDialog  progressDialog;
    /**
     * The splash titles
     */
    private String[] splashTitles;
    /**
     * The splash descriptions
     */
    private String[] splashDescriptions;
    /**
     * References to the Splash image urls
     */
    private String[] splashImages;
    /**
     * The splash packages
     */
    private String[] splashPackages;
    /**
     * Execution thread
     */
    public volatile Thread    img;


    /** The ad helper. Handles the loading, showing and destroying of the ads */
    private AdHelper adHelper;
    /** The time the last ad was shown. */
    private long lastAdTime;
    /**
     * The time delay needed to show a new ad.
     */
    private int longAdDelay;
    /**
     * The current add delay.
     */
    private int currentAdDelay;
    
    /** The consent helper. */
    private ConsentHelper consentHelper;
    
    /**
     * The app packages
     */
    private String[] appPackages = 
    { 
        "com.beltavio.hoverhearts3d",
        "com.beltavio.christmassparks",
        "com.beltavio.cubesanddices",
        "com.beltavio.hoverblocks3d"
    };
    
    /**
     * The button count
     */
    private int buttonCount = 4;
    /**
     * Tracker manager
     */
    private Tracker tracker;
    /**
     * Category: the clicks on the buttons of the main activity
     */
    private String mainButtonsCategory = "IDiamonds Main Buttons";
    /**
     * Category: The click on the wallpaper button of the main activity
     */
    private String wallpaperCategory = "IDiamonds initWallpaper";
    /**
     * Category: the ads of the main activity
     */
    private String adsCategory = "IDiamonds Main Buttons Ads";
    
    private boolean unsupportedReported = false;

    private boolean firstLoad = true;
    /**
     * The random generator.
     */
    private Random random;

    private boolean personalized = false;

    private int titleCount = 0;

    private int iconCount = 0;

    private int packageCount = 0;

    private int splashTitleCount = 0;

    private int splashDescriptionCount = 0;

    private int splashPackageCount = 0;

    private int splashImageCount = 0;

    private int splashCapacity = 4;

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        random = new Random();
        backgrounds = new int[]
        {
            R.drawable.diamond_blue_img,
            R.drawable.heart_scene_img,
            R.drawable.diamonds3_img
        };
        RelativeLayout baseLayout = findViewById(R.id.activityMainId);
        baseLayout.setBackgroundResource(backgrounds[randomInt(backgrounds.length)]);
        
        tracker = TrackerManager.getInstance(this).getTracker(TrackerManager.Target.APP);
        tracker.enableAdvertisingIdCollection(true);
        tracker.setScreenName(mainButtonsCategory + " screen");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        
        // Lifts the main thread's StrictMode limits; the config and its images download on the
        // img thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        activity = this;
        lastAdTime = System.currentTimeMillis();
        paused = false;
        longAdDelay = 20000;
        currentAdDelay = longAdDelay;
        running = true;
        Bundle bundle = getIntent().getExtras();
        // A "link" or "app" extra only forwards to the browser or store and closes; initialize is
        // not run, so adHelper, the dialogs and the thread stay unset, and onDestroy allows for
        // their null values.
        if(bundle != null && bundle.get("link") != null)
        {
            openUrl((String)bundle.get("link"));
          finish();
        }else if(bundle != null && bundle.get("app") != null){
            openMarket((String)bundle.get("app"));
            finish();
        }
        else
        {// MAIN APP INIT
            initialize();
            
        }
        
    }

    /**
     * Part two of the onCreate method.
     */
    private void initialize()
    {
        adHelper = new AdHelper(this, this.getResources().getString(R.string.interstitial_ad_main_unit_id));
        consentHelper = new ConsentHelper(this);
        
        setupButtons();
        // These arrays are static and allocated only once, so a recreated activity starts with the
        // previous config values until the new download overwrites them.
        titles = titles == null ? new String[buttonCount] : titles;
        icons = icons == null ? new Bitmap[buttonCount] : icons;
        configPackages = configPackages == null ? new String[buttonCount] : configPackages;

        // pendingClickId is static, so a click still pending from a previous instance of this
        // activity, for example one destroyed before its ad closed, is carried out now.
        if(pendingClickId != -3)
        {
            handlePendingClick();
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.tPleaseWait));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();

        img = new Thread()
        {
            public void run()
            {

                try
                {
                    while(running)
                    {

                        // While paused, this loop sleeps in 50 ms steps without looking at
                        // running, so anything that stops the thread clears paused first.
                        while(paused)
                        {
                            try
                            {
                                Thread.sleep(50);
                            }
                            catch(InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        synchronized(this)
                        {
                            sleep(100);
                        }
                        // The config is fetched once per thread, after the first 100 ms sleep; the
                        // spinner shown in initialize stays up until loadConfig returns.
                        if(firstLoad)
                        {
                            
                            firstLoad = false;
                            // loads the apps configuration online
                            loadConfig();
                            // onDestroy may have dismissed and cleared the spinner meanwhile.
                            ProgressDialog spinner = progressDialog;
                            if(spinner != null)
                            {
                                spinner.dismiss();
                            }
                        }

                        // Elapsed time counts from the last shown ad or the last onResume. If no
                        // interstitial is loaded, the posted task changes nothing, so the check
                        // repeats about every 100 ms until one loads.
                        if(System.currentTimeMillis() - lastAdTime > currentAdDelay)
                        {
                            activity.runOnUiThread(new Runnable()
                            {

                                public void run()
                                {
                                    if(!paused)
                                    {
                                        if(adHelper != null && adHelper.interstitial.isLoaded()){
                                            // Restarting the delay here keeps the thread from
                                            // posting another show request for the full delay.
                                            currentAdDelay = longAdDelay;
                                            lastAdTime = System.currentTimeMillis();
                                            adHelper.interstitial.show();
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        };
        img.start();
    }

    /**
     * Inflates and loads references to the splash view references.
     */
    private void buildSplashView()
    {
        splashView = View.inflate(this, R.layout.splash_dlg, null);

        TextView textView = splashView.findViewById(R.id.splashText);
        textView.setText(splashText);

        ImageView icon = splashView.findViewById(R.id.splashImage);
        BitmapDrawable newImage = new BitmapDrawable(getResources(), splashImage);
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
        {
            icon.setBackground(newImage);
        }
        else
        {
            icon.setBackgroundDrawable(newImage);
        }
    }

    /**
     * Loads the configuration from the remote config
     */
    private void loadConfig()
    {
        splashTitles = new String[splashCapacity];
        splashDescriptions = new String[splashCapacity];
        splashPackages = new String[splashCapacity];
        splashImages = new String[splashCapacity];

        // Download the config and parse it to assign values to the app variables
        String line;
        String key;
        StringTokenizer tokenizer;
        try
        {
            URLConnection connection = (new URL("https://config.example/_android_sets/main_config_interactive_diamonds.pcfg?r="+randomInt(256))).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.connect();

            BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            while((line = reader.readLine()) != null)
            {
                // Blank lines and lines starting with '#' are comments.
                if(line.length() == 0 || line.charAt(0) == '#')
                {
                    continue;
                }
                tokenizer = new StringTokenizer(line, "=");
                // A key without a value, such as "title" or "title=", is skipped.
                if(tokenizer.countTokens() < 2)
                {
                    continue;
                }
                key = tokenizer.nextToken().trim();
                if(key.equalsIgnoreCase("title"))
                {
                    // Entries past the array length are ignored. The counters belong to this
                    // instance and are never reset, and firstLoad allows one pass per instance, so
                    // each array fills from index 0.
                    if(titleCount < titles.length)
                    {
                        titles[titleCount] = tokenizer.nextToken().trim();
                        titleCount++;
                    }
                }
                else if(key.equalsIgnoreCase("icon"))
                {
                    if(iconCount < icons.length){
                        icons[iconCount] = loadBitmap(tokenizer.nextToken(), icons[iconCount]);
                        iconCount++;
                    }
                }
                else if(key.equalsIgnoreCase("package"))
                {
                    if(packageCount < configPackages.length){
                        configPackages[packageCount] = tokenizer.nextToken().trim();
                        packageCount++;
                    }
                }
                // --- splash screen variables assignments ---
                else if(key.equalsIgnoreCase("splashTitle"))
                {
                    if(splashTitleCount < splashTitles.length)
                    {
                        splashTitles[splashTitleCount] = tokenizer.nextToken().trim();
                        splashTitleCount++;
                    }
                }
                else if(key.equalsIgnoreCase("splashDescription"))
                {
                    if(splashDescriptionCount < splashDescriptions.length)
                    {
                        splashDescriptions[splashDescriptionCount] = tokenizer.nextToken().trim();
                        splashDescriptionCount++;
                    }
                }
                else if(key.equalsIgnoreCase("splashImage"))
                {
                    if(splashImageCount < splashImages.length)
                    {
                        splashImages[splashImageCount] = tokenizer.nextToken().trim();
                        splashImageCount++;
                    }
                }
                else if(key.equalsIgnoreCase("splashPackage"))
                {
                    if(splashPackageCount < splashPackages.length)
                    {
                        splashPackages[splashPackageCount] = tokenizer.nextToken().trim();
                        splashPackageCount++;
                    }
                }else if(key.equalsIgnoreCase("baseAdFreq"))
                {
                    try
                    {
                        // A value that is not an integer leaves the previous setting in place; the
                        // same holds for every numeric key below.
                        baseAdFreq = Integer.parseInt(tokenizer.nextToken().trim());
                    }
                    catch(NumberFormatException e)
                    {
                        e.printStackTrace();
                    }
                }
                else if(key.equalsIgnoreCase("valAdFreq"))
                {
                    try
                    {
                        valAdFreq = Integer.parseInt(tokenizer.nextToken().trim());
                    }
                    catch(NumberFormatException e)
                    {
                        e.printStackTrace();
                    }
                }
                else if(key.equalsIgnoreCase("longTime"))
                {
                    try
                    {
                        // longTime is in milliseconds, matching the System.currentTimeMillis()
                        // differences it is compared against; the default of 20000 set in onCreate
                        // is 20 seconds.
                        longAdDelay = Integer.parseInt(tokenizer.nextToken().trim());
                        currentAdDelay = longAdDelay;
                    }
                    catch(NumberFormatException e)
                    {
                        e.printStackTrace();
                    }
                }
                else if(key.equalsIgnoreCase("baseSplashFreq"))
                {
                    try
                    {
                        baseSplashFreq = Integer.parseInt(tokenizer.nextToken().trim());
                    }
                    catch(NumberFormatException e)
                    {
                        e.printStackTrace();
                    }
                }
                else if(key.equalsIgnoreCase("valSplashFreq"))
                {
                    try
                    {
                        valSplashFreq = Integer.parseInt(tokenizer.nextToken().trim());
                    }
                    catch(NumberFormatException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            reader.close();

            activity.runOnUiThread(new Runnable()
            {

                public void run()
                {
                    // onDestroy clears progressDialog: a config that arrives later changes no view.
                    // Buttons change only when titles, icons and packages arrived in equal numbers
                    // from 1 to 4; otherwise every button keeps its default caption and package.
                    if(progressDialog != null && titleCount > 0 && titleCount <= appPackages.length && titleCount == iconCount && titleCount == packageCount)
                    {
                        populateAppButtons(titleCount);
                    }
                }
            });
            // The splash needs the four lists to be non-empty and equally long, since one random
            // index is read from all of them. Its image downloads here, off the UI thread.
            if(splashTitleCount > 0 && splashTitleCount == splashDescriptionCount && splashTitleCount == splashImageCount && splashTitleCount == splashPackageCount)
            {
                showSplash(splashTitleCount, splashTitles, splashDescriptions, splashImages, splashPackages);
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Displays the splash screen ad.
     */
    private void showSplashDialog()
    {
        // Keeps at most one splash dialog on screen.
        if(dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
        }
        dialog = new AlertDialog.Builder(this).setTitle(dialogTitle).setView(splashView).setPositiveButton(R.string.splashPositive,
        new DialogInterface.OnClickListener()
        {

            public void onClick(DialogInterface dialog, int which)
            {
                // which is BUTTON_POSITIVE here, which handlePendingClick maps to the store page
                // of splashPackage. Passing false keeps an interstitial from appearing for splash
                // clicks.
                pendingClickId = which;
                onAppClicked(dialogTitle + " Install",false);
            }
        }).setNegativeButton(R.string.splashNegative, new DialogInterface.OnClickListener()
        {

            public void onClick(DialogInterface dialog, int which)
            {
                pendingClickId = which;
                onAppClicked(dialogTitle + " Cancel",false);
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {

            public void onCancel(DialogInterface dialog)
            {
                // Back is handled like the negative button.
                pendingClickId = DialogInterface.BUTTON_NEGATIVE;
                onAppClicked(dialogTitle + " BACK",false);
            }
        }).create();
        dialog.show();
    }

    /**
     * Handles the set wallpaper button.
     */
    private void changeWallpaper()
    {// SET WALLPAPER BUTTON
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
        { //API 16+
            Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            // Preselects this app's wallpaper service in the system preview, available from API
            // 16.
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(getPackageName(), movieWallpaperService.class.getCanonicalName()));

            // Falls back to the generic chooser when no activity handles the preview intent.
            if(intent.resolveActivityInfo(getPackageManager(), 0) != null)
            {
                tracker.send(new HitBuilders.EventBuilder().setCategory(wallpaperCategory).setAction("ACTION_CHANGE_LIVE_WALLPAPER").build());
                paused = false;
                // Stops the image thread before leaving; the result for request 123 closes this
                // activity in onActivityResult.
                running = false;
                startActivityForResult(intent, 123);
            }
            else
            {
                openWallpaperChooser();
            }

        }
        else
        {
            openWallpaperChooser();
        }
    }

    /**
     * Opens the wallpaper chooser in case the changeWallpaper fails.
     */
    private void openWallpaperChooser()
    {
        Intent intent = new Intent();
        intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
        if(intent.resolveActivityInfo(getPackageManager(), 0) != null)
        {
            Resources res = getResources();
            String toastText = res.getString(R.string.picker_toast_prefix) + res.getString(R.string.lwp_name) + res.getString(R.string.picker_toast_suffix);
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
            tracker.send(new HitBuilders.EventBuilder().setCategory(wallpaperCategory).setAction("ACTION_LIVE_WALLPAPER_CHOOSER").build());
            paused = false;
            running = false;
            startActivityForResult(intent, 123);
        }
        else
        {
            showWallpaperUnsupported();
        }
    }

    /**
     * Shows the wallpaper unsupported dialog to the user in case that the wallpaper is not supported
     */
    private void showWallpaperUnsupported()
    {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int baseX = 1080, baseY = 1920;
        // Padding scales from a 1080x1920 reference: on a 720x1280 screen x = 720*10/1080 = 6 and
        // y = 1280*48/1920 = 32 pixels.
        int x = size.x * 10 / baseX; 
        int y = size.y * 48 / baseY;

        TextView msg = new TextView(this);
        msg.setText(R.string.tNotSupported);
        msg.setGravity(Gravity.CENTER);
        msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        msg.setPadding(x, y, x, y);
        msg.setTextColor(Color.WHITE);
        new AlertDialog.Builder(this).setTitle(this.getString(R.string.app_name)).setView(msg).setPositiveButton(R.string.tClose, new DialogInterface.OnClickListener()
        {

            public void onClick(DialogInterface dialog, int which)
            {
                // The unsupported event is sent at most once per activity instance, whichever way
                // the dialog closes.
                if(!unsupportedReported)
                {
                    trackUnsupported();
                    unsupportedReported = true;
                }
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {

            public void onCancel(DialogInterface dialog)
            {
                if(!unsupportedReported)
                {
                    trackUnsupported();
                    unsupportedReported = true;
                }
            }
        }).show();
    }

    /**
     * Tracks that the live wallpaper is not supported.
     */
    private void trackUnsupported()
    {
        tracker.send(new HitBuilders.EventBuilder().setCategory(wallpaperCategory).setAction("Wallpaper not supported").build());
    }

    /**
     * Gets the intent flags.
     * 
     * @return the api value intent flags
     */
    private int getIntentFlags()
    {
        // On API 21+ FLAG_ACTIVITY_NEW_DOCUMENT takes the place of the deprecated
        // FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET, which has the same value. NO_HISTORY keeps the
        // opened screen out of the history stack.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            return Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        }
        else
        {
            return Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        }
    }

    /**
     * Opens the settings activity.
     */
    private void openSettings()
    {
        Intent prefActivity = new Intent(getApplicationContext(), SettingsActivity.class);

        startActivity(prefActivity);

    }

    /**
     * Tries to open the google play/market app, if it fails it opens the html version.
     */
    public void openMarket(String packageName)
    {
        int flags = getIntentFlags();
        try
        {
            // Tries the market scheme first; when no app handles it, the web store page is opened
            // instead.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", "market://details", packageName)));
            i.addFlags(flags);
            startActivity(i);
        }
        catch(android.content.ActivityNotFoundException anfe)
        {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", "https://play.google.com/store/apps/details", packageName)));
            i.addFlags(flags);
            startActivity(i);
        }
    }

    /**
     * Tells the helper classes to load the ads.
     * 
     * @param personalizedAds
     *            true, if the ads should be personalized
     */
    public void loadAds(boolean personalizedAds)
    {
        // The consent answer may come after onDestroy has cleared adHelper.
        if(adHelper == null)
        {
            return;
        }
        // Stored so the reload in onAdClosed repeats the same personalized setting.
        this.personalized = personalizedAds;
        adHelper.loadInterstitial(personalizedAds);
        adHelper.loadBanner(findViewById(R.id.adViewBannerMain), personalizedAds);
        
        adHelper.interstitial.setAdListener(new AdListener()
        {
            @Override
            public void onAdClosed()
            {
                tracker.send(new HitBuilders.EventBuilder().setCategory(adsCategory).setAction("AdClosed").build());
                // Runs the click that was waiting behind this ad, then preloads the next
                // interstitial with the same personalization choice.
                handlePendingClick();
                if(adHelper != null)
                {
                    adHelper.loadInterstitial(activity.personalized);
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode)
            {

                // Codes not listed are reported as "OTHER".
                String errorString = "OTHER";
                switch(errorCode)
                {
                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                    errorString = "ERROR_CODE_INTERNAL_ERROR";
                    break;
                case AdRequest.ERROR_CODE_INVALID_REQUEST:
                    errorString = "ERROR_CODE_INVALID_REQUEST";
                    break;
                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                    errorString = "ERROR_CODE_NETWORK_ERROR";
                    break;
                case AdRequest.ERROR_CODE_NO_FILL:
                    errorString = "ERROR_CODE_NO_FILL";
                    break;
                }

                tracker.send(new HitBuilders.EventBuilder().setCategory(adsCategory).setAction("ERROR: " + errorString).build());
            }

            @Override
            public void onAdLoaded()
            {
                tracker.send(new HitBuilders.EventBuilder().setCategory(adsCategory).setAction("AdLoaded").build());
            }

            @Override
            public void onAdOpened()
            {
                tracker.send(new HitBuilders.EventBuilder().setCategory(adsCategory).setAction("AdOpened").build());
                // Holds the thread's ad timer while the interstitial is in front; onResume clears
                // it again and restarts the delay.
                paused = true;
            }

            @Override
            public void onAdClicked()
            {
                tracker.send(new HitBuilders.EventBuilder().setCategory(adsCategory).setAction("AdClicked").build());
            }

            @Override
            public void onAdImpression()
            {
                tracker.send(new HitBuilders.EventBuilder().setCategory(adsCategory).setAction("AdImpression").build());
            }
        });
    }

    /**
     * Open url.
     * 
     * @param url
     *            the url
     */
    public void openUrl(String url)
    {
        int flags = getIntentFlags();
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        i.addFlags(flags);
        startActivity(i);
    }

    
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data){
        // Returning from either wallpaper screen finishes the activity unless it is already
        // finishing.
        if(requestCode == 123 && !isFinishing()){
            finish();
        }
    }
    
    /**
     * The OnClick listener.
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v)
    {
        // The id is stored before onAppClicked so the action can run either now or after an
        // interstitial closes.
        pendingClickId = v.getId();
        switch(pendingClickId)
        {

        case R.id.appButton1:
            // The caption doubles as the tracking label; until the config loads it is the default
            // string.
            onAppClicked(buttonTexts[0],true);
            break;
        case R.id.appButton2:
            onAppClicked(buttonTexts[1],true);
            break;
        case R.id.appButton3:
            onAppClicked(buttonTexts[2],true);
            break;
        case R.id.appButton4:
            onAppClicked(buttonTexts[3],true);
            break;
        case R.id.settingsBtn:
            onAppClicked("Settings",true);
            break;
        case R.id.setWallpaper:
            onAppClicked("setWallpaper",true);
            break;
        }
    }

    /**
     * Sets up the buttons with the native ids.
     */
    private void setupButtons(){
        buttonTexts = new String[]    {getString(R.string.tAppBtn1),getString(R.string.tAppBtn2),getString(R.string.tAppBtn3),getString(R.string.tAppBtn4)};
        int[] buttonIds = new int[] {  R.id.appButton1, R.id.appButton2, R.id.appButton3, R.id.appButton4 ,R.id.setWallpaper,R.id.settingsBtn};
        // All six buttons share this activity as listener; onClick tells them apart by view id.
        for(int i = 0; i < buttonIds.length; i++){
            findViewById(buttonIds[i]).setOnClickListener(this);
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        // paused is cleared before running so the image thread leaves its inner paused loop and
        // reaches the running check; with paused still true it would keep sleeping.
        paused = false;
        running = false;
        if(adHelper != null)
        {
            adHelper.destroyBanner();
            adHelper = null;
        }

        if(progressDialog != null)
        {
            if(progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
        if(dialog != null)
        {
            if(dialog.isShowing())
            {
                dialog.dismiss();
            }
            dialog = null;
        }
        if(splashView != null){
            ImageView icon = splashView.findViewById(R.id.splashImage);
            if(icon != null)
            {
                icon.setImageBitmap(null);
            }
            splashView = null;
        }

       
      RelativeLayout baseLayout = findViewById(R.id.activityMainId);
      // Dropping the background resource and the splash image lets their bitmaps go with the
      // activity.
      baseLayout.setBackgroundResource(0);
      super.onDestroy();
      stopService(new Intent(this, movieWallpaperService.class));
      System.gc();
    }
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause()
    {
        super.onPause();
        if(adHelper != null && adHelper.bannerView != null)
        {
            adHelper.bannerView.pause();
        }
        // Lets the image thread idle while the activity is hidden.
        paused = true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if(adHelper != null && adHelper.bannerView != null)
        {
            adHelper.bannerView.resume();
        }
        // The full delay counts from the return to this screen, not from before the pause.
        lastAdTime = System.currentTimeMillis();
        paused = false;
    }

    @Override
    public void onBackPressed()
    {
        paused = false;
        running = false;
        super.onBackPressed();
    }
    
}
