package com.mimero.driver;

public class ColorFrame extends PdiFrame {
}
