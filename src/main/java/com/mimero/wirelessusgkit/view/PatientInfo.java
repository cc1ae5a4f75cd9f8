package com.mimero.wirelessusgkit.view;

import java.io.Serializable;
import java.util.Date;

public class PatientInfo implements Serializable {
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
