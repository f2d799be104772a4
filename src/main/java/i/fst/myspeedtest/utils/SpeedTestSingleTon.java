/*
 * Lazily creates one shared instance and offers a static check of whether the device currently has
 * a connected active network.
 */
package i.fst.myspeedtest.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class SpeedTestSingleTon {

    private static SpeedTestSingleTon speedTestSingleTon = null;
    private static Context context;

    /**
     * The instance is built on the first call and the same one is returned afterwards; the
     * constructor does not keep the context it is given.
     */
    public static SpeedTestSingleTon getInstance(Context ctx){
        if(speedTestSingleTon == null){
           speedTestSingleTon = new SpeedTestSingleTon(ctx);
        }
        return speedTestSingleTon;
    }


    private SpeedTestSingleTon(Context ctx){

    }


    /**
     * Function to check internet availability
     * @param context context
     * @return boolean
     */
    public static  boolean isInternetConnected(Context context) {
        boolean connected = false;
        ConnectivityManager connec =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connec != null) {
            NetworkInfo networkInfo = connec.getActiveNetworkInfo();
            // A null active network counts as disconnected, as does a missing connectivity
            // service.
            if (networkInfo != null && networkInfo.isConnected()) {
                connected = true;
            }
        }
        return connected;
    }

}
