package com.milaria.tv;

import android.app.Application;

public class MilariaApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Grava em Downloads qualquer exceção não tratada, em qualquer thread
        CrashLogger.init(this);
    }
}
