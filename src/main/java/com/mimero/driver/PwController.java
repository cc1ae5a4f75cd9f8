package com.mimero.driver;

public class PwController {
    private static PwController instance;

    public static synchronized PwController getInstance() {
        if (instance == null) instance = new PwController();
        return instance;
    }

    public void stop() {}
}
