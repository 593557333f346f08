/*
 * Carries one weighing and its body-composition results as plain double fields. Each field is read
 * and written through its own getter and setter, with no checks, conversions or computation. The
 * values arrive already derived by whatever fills the object, and nothing here links one field to
 * another.
 */
package com.lormetro.vuioht.model.device_data;

/**
 * A weight in kg with the body metrics derived from it: BMI, basal metabolism in kcal, and the
 * body composition a fat scale gives (percentages, bone in kg, visceral fat level).
 */
public class VUWeight extends AbsDeviceData {

    /**
     * Every field starts at 0.0, which looks the same as a measured zero. Nothing here marks a
     * metric as absent.
     */
    private double weight;
    /**
     * Kept apart from weight: setWeight leaves it as it was, so whoever changes one must also set
     * the other to keep them consistent.
     */
    private double BMI;
    private double basalMetabolism;
    private double bodyFat;
    private double bodyWater;
    private double boneDensity;
    private double muscleMass;
    private double proteinContent;
    private double visceralFat;

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public double getBMI() {
        return BMI;
    }

    public void setBMI(double BMI) {
        this.BMI = BMI;
    }

    public double getBasalMetabolism() {
        return basalMetabolism;
    }

    public void setBasalMetabolism(double basalMetabolism) {
        this.basalMetabolism = basalMetabolism;
    }

    public double getBodyFat() {
        return bodyFat;
    }

    public void setBodyFat(double bodyFat) {
        this.bodyFat = bodyFat;
    }

    public double getBodyWater() {
        return bodyWater;
    }

    public void setBodyWater(double bodyWater) {
        this.bodyWater = bodyWater;
    }

    public double getBoneDensity() {
        return boneDensity;
    }

    public void setBoneDensity(double boneDensity) {
        this.boneDensity = boneDensity;
    }

    public double getMuscleMass() {
        return muscleMass;
    }

    public void setMuscleMass(double muscleMass) {
        this.muscleMass = muscleMass;
    }

    public double getProteinContent() {
        return proteinContent;
    }

    public void setProteinContent(double proteinContent) {
        this.proteinContent = proteinContent;
    }

    public double getVisceralFat() {
        return visceralFat;
    }

    public void setVisceralFat(double visceralFat) {
        this.visceralFat = visceralFat;
    }
}
