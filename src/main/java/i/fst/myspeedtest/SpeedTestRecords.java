package i.fst.myspeedtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeedTestRecords extends Fragment{

    TextView t1,choice;
    RecyclerView recyclerView;
    ArrayList<SpeedTest> speedValues;
    /**
     * These hold running sums while entries are read, then the rounded averages.
     */
    float avDownload,avUpload;
    ArcProgress downloadProgress;
    ArcProgress records;
    /**
     * A float so it can go straight to setProgress; it is reduced for each skipped entry.
     */
    Float size;
    String hit_value;
    String SpeedResponse;
    String user_id;
    SharedPreferences sp;
    int j=1;
    ProgressBar mProgressBar;
    InterstitialAd mInterstitialAd;
    View v;
    ArcProgress uploadProgress;
    GlowingText glowText,glowButton;
    float startGlowRadius = 25, minGlowRadius = 3, maxGlowRadius = 15;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        v=inflater.inflate(R.layout.fragment_speed_test_records,container,false);

        downloadProgress = (ArcProgress) v.findViewById(R.id.arc_progress);
        uploadProgress = (ArcProgress) v.findViewById(R.id.arc_progress1);
        records = (ArcProgress) v.findViewById(R.id.arc_progress3);

        MobileAds.initialize(getActivity(), "YOUR_ADMOB_APP_ID");


        // The "speed" preferences file holds user_id, hit_value and the cached SpeedResponse.
        sp = getActivity().getSharedPreferences("speed", Context.MODE_PRIVATE);
        user_id=sp.getString("user_id","");
        hit_value=sp.getString("hit_value","");
        ((MainActivity) getActivity()).getValue("2");
        choice=(TextView)v.findViewById(R.id.choice);
        t1=(TextView)v.findViewById(R.id.t1);
        glowText = new GlowingText(getActivity(), getActivity(), t1, minGlowRadius, maxGlowRadius, startGlowRadius, Color.WHITE, 1);
        glowText = new GlowingText(getActivity(), getActivity(),choice, minGlowRadius, maxGlowRadius, startGlowRadius, Color.WHITE, 1);
        glowText.setGlowColor(Color.WHITE);
        glowText.setStartGlowRadius(5);
        glowText.setMaxGlowRadius(15);
        glowText.setMinGlowRadius(3);

        choice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewDialog alert = new ViewDialog();
                alert.showDialog(getActivity(),"internet");

            }
        });

        mProgressBar =(ProgressBar)v.findViewById(R.id.google_progress);
        mInterstitialAd=new InterstitialAd(getActivity());

        // The replacement drawable gets the old drawable's bounds; without them it would not draw
        // at the spinner's size.
        Rect bounds = mProgressBar.getIndeterminateDrawable().getBounds();
        ChromeFloatingCirclesDrawable drawable = (ChromeFloatingCirclesDrawable) new ChromeFloatingCirclesDrawable.Builder(getActivity())
                .colors(getProgressDrawableColors())
                .build();
        mProgressBar.setIndeterminateDrawable(drawable);
        mProgressBar.getIndeterminateDrawable().setBounds(bounds);
        mProgressBar.setVisibility(View.GONE);
        mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");

        // Read before setOffline can run. When nothing is cached, parsing fails, the empty catch
        // swallows it, and nothing is shown.
        SpeedResponse=sp.getString("SpeedResponse","");

        if (!mInterstitialAd.isLoading() && !mInterstitialAd.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
        }


        // The listener is attached after loadAd is called, but loading is asynchronous, so
        // onAdLoaded still reaches it. The ad is then shown 8 seconds later.
        mInterstitialAd
                .setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        displayInterstitial();
                    }
                });



        Handler handler = new Handler();
        handler.postDelayed( new Runnable() {
            @Override
            public void run() {
            }
        }, 2000 );

        recyclerView=(RecyclerView)v.findViewById(R.id.list);

        // "0" means a cached response exists and is used offline with today's data. "1", an empty
        // value on first run, or anything else fetches from the network.
        if(hit_value.equals("1"))
        {
            setAdapter();
        }
        else if(hit_value.equals("0"))
        {
            setOffline("today_data");
        }
        else
        {
            setAdapter();
        }




        return v;
    }
    /**
     * Each of the four spinner colours falls back to a resource colour when no preference is
     * stored.
     */
    private int[] getProgressDrawableColors()
    {
        int[] colors = new int[4];
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        colors[0] = prefs.getInt(getString(R.string.firstcolor_pref_key), getResources().getColor(R.color.colorPrimary));
        colors[1] = prefs.getInt(getString(R.string.secondcolor_pref_key), getResources().getColor(R.color.colorPrimary));
        colors[2] = prefs.getInt(getString(R.string.thirdcolor_pref_key), getResources().getColor(R.color.fbutton_default_shadow_color));
        colors[3] = prefs.getInt(getString(R.string.fourthcolor_pref_key), getResources().getColor(R.color.fbutton_default_shadow_color));

        return colors;
    }
    /**
     * Rebuilds the list, averages and arcs from the cached response. time must be a key of that
     * response: "today_data", "week_data" or "month_data". A missing key or a bad entry aborts
     * silently through the empty catch.
     */
    private void setOffline(String time)
    {
        speedValues=new ArrayList<>();
        // Averages are recomputed from scratch for the selected period
        avDownload = 0;
        avUpload = 0;
        try {
            JSONObject jj=new JSONObject(SpeedResponse);
            String status=jj.getString("status");

            if(status.equals("200"))
            {
                JSONArray ja=jj.getJSONArray(time);

                int ja_size=ja.length();

                // At most the first 30 entries are read, and size is capped to match, so the
                // records arc never shows more than 30 here.
                size = (float) ja.length();
                if(size>30){
                    ja_size=30;
                    size=30.0f;
                }
                if(ja.length()==0)
                {
                    Toast.makeText(getActivity(),"No Data Found",Toast.LENGTH_SHORT).show();
                }


                JSONObject jo1;
                for (int i1 = 0; i1 < ja_size; i1++)
                {
                    jo1 = ja.getJSONObject(i1);
                    SpeedTest speedTest = new SpeedTest();
                    // Both conditions use the non-short-circuit |, so "upload" is always read, and
                    // a missing key throws into the catch below even when download is already
                    // empty. Skipped entries reduce size, so averages divide only by entries that
                    // were counted.
                    if (jo1.getString("download").equals("") | jo1.getString("upload").equals("")) {
                        size = size - 1;
                    }
                    else {
                        speedTest.setDownload(jo1.getString("download"));
                        String download_value = jo1.getString("download");

                        Float avD = Float.parseFloat(download_value.replace(" Mbps", ""));
                        avDownload += avD;
                        String upload_value = jo1.getString("upload");
                        Float avU = Float.parseFloat(upload_value.replace(" Mbps", ""));
                        avUpload += avU;



                        speedTest.setDate(jo1.getString("created_date"));
                        speedTest.setLocation(jo1.getString("location"));
                        speedTest.setPing(jo1.getString("ping"));
                        speedTest.setUpload(jo1.getString("upload"));
                        speedValues.add(speedTest);
                    }
                }

                // Guards against dividing by zero when every entry was skipped or the array is
                // empty; both averages then show 0.
                avDownload = size > 0 ? avDownload / size : 0;
                avUpload = size > 0 ? avUpload / size : 0;
                // Rounds to one decimal through text, e.g. 12.345 becomes "12.3" and then 12.3f.
                // Locale.US keeps '.' as the separator so parseFloat can read the string back.
                String uploadText = String.format(Locale.US, "%.1f", avUpload);
                String downloadText = String.format(Locale.US, "%.1f", avDownload);
                avDownload = Float.parseFloat(downloadText);
                avUpload = Float.parseFloat(uploadText);

                downloadProgress.setProgress(avDownload);
                uploadProgress.setProgress(avUpload);
                // Shows the number of entries counted, not the number listed in the array.
                records.setProgress(size);

                // Lists entries in the reverse of the order the server sent them.
                Collections.reverse(speedValues);
                RecyclerViewAdapter adapter = new RecyclerViewAdapter(speedValues, getActivity());
                recyclerView.setAdapter(adapter);
                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.getLayoutManager().setAutoMeasureEnabled(true);
                recyclerView.setNestedScrollingEnabled(false);
                recyclerView.setHasFixedSize(false);
            }
        }
        catch (JSONException e1) {

        }
    }
    public void displayInterstitial() {
        // If Ads are loaded, show Interstitial else show nothing.
        Handler handler = new Handler();
        handler.postDelayed( new Runnable() {
            @Override
            public void run() {
                // Checked again when the delay ends, because the ad may have been shown or
                // invalidated during the wait.
                if (mInterstitialAd != null&&mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
            }
        }, 8000);

    }

    private void setAdapter()
    {
        speedValues=new ArrayList<>();
        mProgressBar.setVisibility(View.VISIBLE);
        // This is a GET, so the user id is sent in the query string. getParams below is not used
        // for a GET and returns an empty map.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://speedtest-api.example/speedtestapp/api.php?rquest=getdata_userwise&userid=" + user_id,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // the page has been left
                        if (getActivity() == null) {
                            return;
                        }

                        try {
                            JSONObject jj=new JSONObject(response);
                            String status=jj.getString("status");

                            if(status.equals("200"))
                            {
                                SpeedResponse = response;
                                JSONArray ja=jj.getJSONArray("today_data");

                                size = (float) ja.length();
                                avDownload = 0;
                                avUpload = 0;

                                JSONObject jo1;

                                for (int i1 = 0; i1 < ja.length(); i1++)
                                {
                                    // The cache is written on each pass of the loop, so an empty
                                    // today_data leaves the stored response and hit_value
                                    // unchanged. Setting hit_value to "0" makes the next
                                    // onCreateView read the cache instead of fetching.
                                    SharedPreferences.Editor editor = sp.edit();
                                    editor.putString("SpeedResponse", response);
                                    editor.putString("hit_value", "0");
                                    editor.commit();
                                    jo1 = ja.getJSONObject(i1);
                                    SpeedTest speedTest = new SpeedTest();
                                    speedTest.setDownload(jo1.getString("download"));
                                    String download_value = jo1.getString("download");
                                    if (download_value.equals("") | jo1.getString("upload").equals("")) {
                                        size = size - 1;
                                    }
                                    else {
                                        download_value = download_value.replace(" Mbps", "");
                                        // A download of only " Mbps" becomes empty here. The entry
                                        // is still listed and counted in size, but it adds nothing
                                        // to the sums, which lowers both averages.
                                        if (!download_value.equals(""))
                                        {

                                            Float avD = Float.parseFloat(download_value);
                                            avDownload += avD;
                                            String upload_value = jo1.getString("upload");
                                            Float avU = Float.parseFloat(upload_value.replace(" Mbps", ""));
                                            avUpload += avU;

                                        }
                                        speedTest.setDate(jo1.getString("created_date"));
                                        speedTest.setLocation(jo1.getString("location"));
                                        speedTest.setPing(jo1.getString("ping"));
                                        speedTest.setUpload(jo1.getString("upload"));
                                        speedValues.add(speedTest);
                                    }

                                }
                                Collections.reverse(speedValues);
                                avDownload = size > 0 ? avDownload / size : 0;
                                avUpload = size > 0 ? avUpload / size : 0;
                                String uploadText = String.format(Locale.US, "%.1f", avUpload);
                                String downloadText = String.format(Locale.US, "%.1f", avDownload);
                                avDownload = Float.parseFloat(downloadText);
                                avUpload = Float.parseFloat(uploadText);

                                downloadProgress.setProgress(avDownload);
                                uploadProgress.setProgress(avUpload);
                                records.setProgress(size);

                                RecyclerViewAdapter adapter = new RecyclerViewAdapter(speedValues, getActivity());
                                recyclerView.setAdapter(adapter);
                                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());

                                recyclerView.setLayoutManager(layoutManager);

                                recyclerView.getLayoutManager().setAutoMeasureEnabled(true);

                                recyclerView.setNestedScrollingEnabled(false);

                                recyclerView.setHasFixedSize(false);
                                mProgressBar.setVisibility(View.GONE);
                            }
                            // Hides the spinner also when status is not "200"; in that case the
                            // list and arcs keep their previous state.
                            mProgressBar.setVisibility(View.GONE);
                        }
                        catch (JSONException e)
                        {
                            mProgressBar.setVisibility(View.GONE);
                            // A response that is not valid JSON falls back to the cached week
                            // data, the same as a timeout.
                            setOffline("week_data");

                        }
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // the page has been left
                if (getActivity() == null) {
                    return;
                }
                mProgressBar.setVisibility(View.GONE);
                {
                    // NoConnectionError is a subclass of NetworkError in Volley, so this check has
                    // to come before the NetworkError branch. Only timeouts and lost connections
                    // fall back to cached week data; other errors just show a toast.
                    if (error instanceof TimeoutError || error instanceof NoConnectionError)
                    {
                        Toast.makeText(getActivity(),
                                "Communication Error!", Toast.LENGTH_SHORT).show();
                        setOffline("week_data");
                    }
                    else if (error instanceof AuthFailureError) {
                        Toast.makeText(getActivity(),
                                "Authentication Error!", Toast.LENGTH_SHORT).show();
                    } else if (error instanceof ServerError) {
                        Toast.makeText(getActivity(),
                                "Server Side Error!", Toast.LENGTH_SHORT).show();
                    } else if (error instanceof NetworkError) {
                        Toast.makeText(getActivity(),
                                "Network Error!", Toast.LENGTH_SHORT).show();
                    } else if (error instanceof ParseError) {
                        Toast.makeText(getActivity(),
                                "Parse Error!", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                //Creating parameters
                Map<String, String> params = new HashMap<String, String>();

                //returning parameters
                return params;
            }
        };
        // A new queue is created on every call.
        RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
        // Each attempt waits up to 16 seconds, with Volley's default retry count and backoff.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(16000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);

    }



    public class ViewDialog {

        /**
         * The dialog cannot be cancelled. Pressing OK with no option checked does nothing and
         * leaves it open. Each choice reloads from the cache and updates the label.
         */
        public void showDialog(Activity activity,String msg){
            final Dialog dialog = new Dialog(activity, R.style.Theme_UserDialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.layout_choose);


            final RadioButton r1=(RadioButton)dialog.findViewById(R.id.c1);
            final RadioButton r2 = (RadioButton) dialog.findViewById(R.id.c2);
            final RadioButton r3 = (RadioButton) dialog.findViewById(R.id.c3);
            TextView ok = (TextView) dialog.findViewById(R.id.ok);

            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(r1.isChecked())
                    {
                        setOffline("today_data");
                        choice.setText("TODAY");
                        dialog.dismiss();

                    }
                    else if(r2.isChecked())
                    {
                        setOffline("week_data");
                        choice.setText("THIS WEEK");
                        dialog.dismiss();

                    }
                    else if(r3.isChecked())
                    {
                        setOffline("month_data");
                        choice.setText("THIS MONTH");
                        dialog.dismiss();

                    }
                }
            });


            dialog.show();
        }

    }


    public Dialog onCreateDialogSingleChoice() {
        // Build the dialog and set up the button click handlers

        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());
        // Index 1 ("This Week") is preselected. The handlers do nothing with the choice.
        final CharSequence[] array = {"Today", "This Week", "This Month"};

        builder.setTitle("Select Duration")

                .setSingleChoiceItems(array, 1,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        })

                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }

                });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        return builder.create();
    }
    /**
     * Rounds half up to roundTo decimals, e.g. 1.25f with roundTo 1 gives "1.3" and then 1.3f.
     * Locale.US keeps '.' as the separator so parseFloat accepts the result.
     */
    public static float roundFloat(float value, int roundTo) {
        String pattern="#########.";
        for(int count=0;count<roundTo;count++) {
            pattern+="0";
        }
        DecimalFormat df = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
        df.setRoundingMode(RoundingMode.HALF_UP);
        String rounded = df.format(value);
        return Float.parseFloat(rounded);
    }
}
