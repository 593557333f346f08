/*
 * Value holder for a user's sex, age, height and athlete flag; the constructor sets all four
 * fields, and only getters follow, so an instance cannot change.
 */
package com.lormetro.vuioht;

/**
 * Utility class to store user information.
 */
public class VUUserInfo {

    public enum Sex {
        Male,
        Female
    }

    private Sex sex;
    private int age;
    private double height;
    private boolean athlete;

    /**
     * No argument is checked, so sex may be null and age or height may be zero or negative.
     */
    public VUUserInfo(Sex sex, int age, double height, boolean athlete) {
        this.sex = sex;
        this.age = age;
        this.height = height;
        this.athlete = athlete;
    }

    public Sex getSex() {
        return sex;
    }

    public int getAge() {
        return age;
    }

    public double getHeight() {
        return height;
    }

    public boolean isAthlete() {
        return athlete;
    }
}
