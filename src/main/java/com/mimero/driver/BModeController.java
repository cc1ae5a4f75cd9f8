package com.mimero.driver;

public class BModeController {
    private static BModeController instance;

    public static synchronized BModeController getInstance() {
        if (instance == null) instance = new BModeController();
        return instance;
    }

    public void stop() {}
}
