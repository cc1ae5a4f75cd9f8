/*
 * Plain holder of one patient's id, name, gender and birthday, written with Java serialization;
 * the empty-string defaults keep the labels from showing null.
 */
package com.mimero.wirelessusgkit.view;

import java.io.Serializable;
import java.util.Date;

/**
 * The patient shown on the screen and written into saved files. Gender 0 is male, 1 female. A new
 * patient is born today, since the screen formats the birthday.
 */
public class PatientInfo implements Serializable {
    /**
     * The setters take any value, null included; nothing here checks them.
     */
    private String id = "";
    private String name = "";
    private int gender = 0;
    private Date birthday = new Date();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getGender() { return gender; }
    public void setGender(int gender) { this.gender = gender; }
    public Date getBirthday() { return birthday; }
    public void setBirthday(Date birthday) { this.birthday = birthday; }
}
