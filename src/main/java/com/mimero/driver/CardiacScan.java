package com.mimero.driver;

public class CardiacScan extends PhasedScan {
}
