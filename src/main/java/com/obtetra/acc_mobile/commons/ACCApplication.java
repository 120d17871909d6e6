/*
 * Application entry point that starts the main controller and keeps static access to itself and to
 * the most recently started AppCompat activity. It forwards process-wide foreground, background
 * and low-memory events to the controller. onCreate runs the setup, registers itself for activity
 * callbacks, then observes the process lifecycle.
 */
package com.obtetra.acc_mobile.commons;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

public class ACCApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Only onActivityStarted writes this, so it keeps the last started activity after that
     * activity stops. It is null when that activity is not an AppCompatActivity.
     */
    private static AppCompatActivity mCurrentActivity = null;
    private static ACCApplication mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        commonInit();

        ProcessLifecycleOwner.get().getLifecycle().addObserver(new ApplicationObserver());
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (activity instanceof AppCompatActivity) {
            mCurrentActivity = (AppCompatActivity) activity;
        } else {
            mCurrentActivity = null;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Frees cached camera thumbnails when the system reports low memory.
        MainController.Companion.getInstance().clearCameraThumbnailCache();
    }

    public static AppCompatActivity getCurrentActivity() {
        return mCurrentActivity;
    }

    /**
     * Returns null until onCreate has run commonInit.
     */
    public static ACCApplication getInstance() {
        return mInstance;
    }

    private void commonInit() {
        // Set before the controller starts, so code reached from startup can already call
        // getInstance.
        mInstance = this;

        MainController.Companion.getInstance().startup(this);

        ACCApplication.this.registerActivityLifecycleCallbacks(this);
    }

    /**
     * Receives ON_START and ON_STOP for the whole process, not for single activities, and passes
     * them on to the controller.
     */
    public class ApplicationObserver implements LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        void onForeground(){
            handleApplicationCameBackToForeground();
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        void onBackground(){
            handleApplicationWentIntoBackground();
        }
    }

    private void handleApplicationWentIntoBackground() {
        MainController.Companion.getInstance().handleApplicationWentIntoBackground();
    }

    private void handleApplicationCameBackToForeground() {
        MainController.Companion.getInstance().handleApplicationCameBackToForeground();
    }
}
