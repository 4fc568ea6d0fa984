/*
 * Samples the phone's GSM signal strength, converts it to dBm and feeds a rolling buffer of up to
 * 100 readings that a GraphView plots. Readings enter by two paths. One is the
 * SignalStrengthListener callback, which also decides the network error text. The other is a 250
 * ms timer that re-posts the last RSSI through the Handler. Both call SignalDatasource.add, whose
 * observable then fires MyPlotUpdater to push the list into the graph and show or hide the error
 * text. resume must run before pause, because pause cancels the timer that resume creates. The
 * sample list, current RSSI and error text are static, so every instance shares them.
 */
package com.lordatro.coveragetester;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class to collect signal strength data and generate a graph from it.
 * Main methods are:
 *   SignalGraph(GraphView graphView, TextView errorText)
 *   public void resume(Context context)
 *   public void pause(Context context)
 */
public class SignalGraph {
    Timer mTimer;
    Context mContext;
    TelephonyManager tm;
    /**
     * Top of the GSM RSSI scale: onSignalStrengthsChanged treats readings above it as out of
     * range, and dbForSignal maps exactly this value to -51 dBm.
     */
    public final static int MAX_RSSI = 31;
    public final static int MAX_METER_RSSI = MAX_RSSI-10;
    /**
     * Turned on by the constructor for non-debuggable builds; when true, only 3G network types
     * give readings and an out-of-range value becomes -1 instead of 1.
     */
    public static boolean mStrictNetworkTest = false;
    /**
     * Exclusive lower bounds in dBm for colourForDb, so a reading of exactly -83 falls in the
     * yellow band, not green.
     */
    static int GREEN_THRESHOLD = -83;
    static int YELLOW_THRESHOLD = -93;
    static int ORANGE_THRESHOLD = -103;

    GraphView mGraphView;
    TextView mErrorText;
    SignalStrengthListener mSignalStrengthListener;
    SignalDatasource mDataSource;
    /**
     * Created on the thread that builds SignalGraph, so timer samples are posted back to that
     * thread and the observers touch the views there rather than on the Timer thread.
     */
    Handler mHandler = new Handler();
    private MyPlotUpdater plotUpdater;
    static String mNetworkError;
    /**
     * Static and shared by every instance; holds at most 100 samples, oldest first, trimmed in
     * SignalDatasource.add.
     */
    static ArrayList<SignalDatum> mSignalData = new ArrayList<SignalDatum>();
    /**
     * Last raw RSSI set by the listener (-1 for no signal or any error); the timer re-reads it
     * every 250 ms so the graph keeps advancing between callbacks.
     */
    static int mCurrentRssi = 0;

    /**
     * @param graphView - graph view
     * @param errorText - text view showing network errors
     */
    SignalGraph(GraphView graphView, TextView errorText) {
        // Ensure strict mode if the app is not in DEBUG mode.
        if (!isDebugBuild(graphView.getContext()))
            mStrictNetworkTest = true;
        mGraphView = graphView;
        mErrorText = errorText;
        mSignalStrengthListener = new SignalStrengthListener();
        // The axis spans -120 dBm (rssi -1) to -51 dBm (MAX_RSSI), both taken from the special
        // cases in dbForSignal.
        int minDbm = dbForSignal(-1); // no signal
        int maxDbm = dbForSignal(MAX_RSSI);
        mGraphView.setMinMax(minDbm, maxDbm);
        plotUpdater = new MyPlotUpdater(mGraphView);
        mDataSource = new SignalDatasource();
    }

    /**
     * Starts listening for signal strength, and adds data to the graph.
     * Should be called in the onResume() handler of the client activity
     * @param context - pass in getApplicationContext()
     */
    public void resume(Context context) {
        startLogging(context);
    }

    /**
     * Stops listening for signal strength, and stops adding data to the graph.
     * Should be called in the onPause() handler of the client activity
     * @param context
     */
    public void pause(Context context) {
        stopLogging(context);
    }

    /**
     * Does nothing. Placeholder.
     * @param context
     */
    public void start(Context context) {
    }

    /**
     * Does nothing. Placeholder.
     * @param context
     */
    public void stop(Context context) {
    }
    
    /**
     * Clears the context reference
     */
    public void destroy() {
        mContext = null;
     }

    private void startLogging(Context context) {
        // Kept for the listener, which reads the airplane-mode setting and string resources
        // through it.
        mContext = context;
        // Fetched once and reused; the listener also reads phone and network type from this field.
        if (tm==null)
            tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(mSignalStrengthListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        // The observer is registered before the timer starts, so the first timer sample is already
        // drawn.
        mDataSource.addObserver(plotUpdater);
        // A new Timer is needed on every resume because pause cancels the old one, and a cancelled
        // java.util.Timer cannot schedule more tasks.
        mTimer = new Timer();
        // The first run is after 250 ms, then one every 250 ms: about four samples per second,
        // plus one for each listener callback.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mDataSource.add(SignalGraph.dbForSignal(currentRssi()));
                    }
                });
            }
        }, 250, 250);
    }

    private void stopLogging(Context context) {
        TelephonyManager tm =
                (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // LISTEN_NONE unregisters the listener; together with the cancel and removeObserver below,
        // this stops new points reaching the graph.
        tm.listen(mSignalStrengthListener, PhoneStateListener.LISTEN_NONE);
        mTimer.cancel();
        mDataSource.removeObserver(plotUpdater);
    }

    static int currentRssi() {
        return mCurrentRssi;
    }

    private class SignalStrengthListener extends PhoneStateListener {

      @Override
      public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        // Every error branch below leaves this -1, so each error also plots as -120 dBm.
        int rssi = -1; // no signal
        
        // Checks run in order: airplane mode, then a non-GSM phone, then (in strict mode only) an
        // unknown or non-3G network type. The first match sets the error text.
        if (mContext!=null && 
                Settings.System.getInt(mContext.getContentResolver(),
                        Settings.Global.AIRPLANE_MODE_ON, 0) != 0) {
            mNetworkError = mContext.getString(R.string.in_airplane_mode);
        } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_GSM) {
            mNetworkError = mContext.getString(R.string.no_gsm_connection);
        } else {
            int networkType = tm.getNetworkType();
            if (networkType==TelephonyManager.NETWORK_TYPE_UNKNOWN && mStrictNetworkTest) {
                mNetworkError = mContext.getString(R.string.no_signal);
            } else if (!is3GNetworkType(networkType) && mStrictNetworkTest) {
                mNetworkError = String.format(mContext.getString(R.string.not_3g), networkTypeName(networkType));
            } else {
                mNetworkError = null;
                rssi = signalStrength.getGsmSignalStrength();
                // Non-strict: a reading of 45 becomes 1 and plots at -111 dBm. Strict: the same
                // reading fails the next check and becomes -1, which plots at -120 dBm.
                if (!mStrictNetworkTest && rssi > MAX_RSSI)
                	rssi = 1; // out-of-range reading counts as a weak signal when not strict
                if (rssi > MAX_RSSI)
                    rssi = -1; // bad data
            }
        }
        
        // Stored for the timer, which keeps re-plotting this value until the next callback.
        SignalGraph.mCurrentRssi = rssi;
        mDataSource.add(dbForSignal(rssi));
      }
    }

    private class MyPlotUpdater implements Observer {

        GraphView graphView;

        public MyPlotUpdater(GraphView graph) {
            graphView = graph;
        }

        @Override
        public void update(Observable o, Object arg) {
            // Passes the shared static list, so the graph sees the current window of up to 100
            // samples.
            graphView.setData(SignalGraph.mSignalData);
            if (mNetworkError==null) {
                mErrorText.setVisibility(View.GONE);
            } else {
                mErrorText.setVisibility(View.VISIBLE);
                mErrorText.setText(mNetworkError);
            }
        }
    }

    /**
     * One sample: the dBm value and the wall-clock time it was added, which getX turns into an
     * age.
     */
    public class SignalDatum {
        int dbm;
        long millis;
        public SignalDatum(int signalDbm, long time) {
            dbm = signalDbm;
            millis = time;
        }
    }

    public class SignalDatasource {
        private MyObservable notifier;
        public SignalDatasource() {
            notifier = new MyObservable();
        }
        public void add(int dbm) {
            mSignalData.add(new SignalDatum(dbm, System.currentTimeMillis()));
            // Drops entries from the front to keep the newest 100; at about four samples a second
            // that is roughly 25 seconds of history.
            while (mSignalData.size() > 100) {
                mSignalData.remove(0);
            }
            notifier.notifyObservers();
        }

        public int getItemCount(int series) {
            return mSignalData.size();
        }

        public Number getX(int series, int index) {
            // X is the sample's age in 250 ms ticks, using integer division: a sample added 1000
            // ms ago gives 4, and one added 1249 ms ago also gives 4. None of the getters use the
            // series argument.
            int x = (int)((System.currentTimeMillis() - mSignalData.get(index).millis) / 250);
            return x;
        }
        public Number getY(int series, int index) {
            int y = mSignalData.get(index).dbm;
            return y;
        }
        public void addObserver(Observer observer) {
            notifier.addObserver(observer);
        }
        public void removeObserver(Observer observer) {
            notifier.deleteObserver(observer);
        }
        class MyObservable extends Observable {
            @Override
            public void notifyObservers() {
                // java.util.Observable notifies only when its changed flag is set, so setting it
                // here makes every add reach the observers; the base call clears the flag again.
                setChanged();
                super.notifyObservers();
          }
        }
    }
    
    public static boolean isDebugBuild(Context context) {
    	// Starts as true, so if the package info cannot be found the build counts as debug and
    	// strict mode stays off.
    	boolean retVal = true;
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return retVal;
        }
        Log.w("SignalGraph", "DEBUG mode = " + Boolean.toString((pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0));
        retVal = (pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        return retVal;
    }

    
	private boolean is3GNetworkType(int networkType) {
		// Only UMTS and the HSPA family count as 3G. LTE, EDGE, GPRS and unknown types return
		// false, so in strict mode they produce the not-3G error.
		switch (networkType) {
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			return true;
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			return true;
		default:
			return false;
		}
	}

	private String networkTypeName(int networkType) {
		// Feeds the not-3G message; types not listed here fall through to "unknown".
		switch (networkType) {
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			return "1xRTT";
		case TelephonyManager.NETWORK_TYPE_CDMA:
			return "CDMA";
		case TelephonyManager.NETWORK_TYPE_EDGE:
			return "EDGE";
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			return "EHRPD";
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			return "EVDO 0";
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			return "EVDO A";
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			return "EVDO B";
		case TelephonyManager.NETWORK_TYPE_GPRS:
			return "GPRS";
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			return "HSPDA";
		case TelephonyManager.NETWORK_TYPE_HSPA:
			return "HSPA";
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			return "HSPAP";
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			return "HSUPA";
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return "IDEN";
		case TelephonyManager.NETWORK_TYPE_LTE:
			return "LTE";
		case TelephonyManager.NETWORK_TYPE_UMTS:
			return "UMTS";
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			return "unknown";
		}
		return "unknown";
	}

    static int colourForDb(int dbm) {
        // Strict greater-than comparisons: -90 gives yellow, -93 gives orange, and -103 or lower
        // gives red.
        if (dbm > GREEN_THRESHOLD)
            return Color.GREEN;
        if (dbm > YELLOW_THRESHOLD)
            return Color.YELLOW;
        if (dbm > ORANGE_THRESHOLD)
            return 0xFFFFCC00; // orange
        return Color.RED;
    }

    /**
     * Maps a raw RSSI to dBm: -2 (pending) gives -127, -1 gives -120, 0 gives -113, 1 gives -111
     * and MAX_RSSI gives -51; every other value uses the linear formula below.
     */
    static int dbForSignal(int rssi) {
       // special case: -2 = pending signal, -1 = no network signal
       if (rssi==SignalTable.PENDING_RSSI) {
          Log.e ("SignalGraph", "dbForSignal - pending signal!");
          return -127;
       } else if (rssi==-1) {
          return -120;
       } else if (rssi==0) {
          return -113;
       } else if (rssi==1) {
          return -111;
       } else if (rssi==MAX_RSSI) {
          return -51;
       }
       // linear from -109 dBm at rssi 2, 2 dBm per rssi step
       int minDbm = -109;
       // (rssi-2)*56/28 is exactly 2 dBm per step, because the multiply runs before the divide. So
       // rssi 10 gives -109+16 = -93, and rssi 30 gives -53.
       return minDbm + (rssi-2)*56/28;
    }

}
