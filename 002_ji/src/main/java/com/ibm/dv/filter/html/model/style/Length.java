package com.ibm.dv.filter.html.model.style;

/**
 * A style length: a value with its unit. Unit 1 holds points, unit 2 a percentage and unit 3 a
 * multiple of the font size (em). A new Length has unit 0 and value 0 until set.
 */
public class Length {

    private int   unit;

    private float value;

    /**
     * @return the unit
     */
    public int getUnit() {

        return unit;
    }

    /**
     * @param unit
     *        the unit to set
     */
    public void setUnit(int unit) {

        this.unit = unit;
    }

    /**
     * @return the value
     */
    public float getValue() {

        return value;
    }

    /**
     * @param value
     *        the value to set
     */
    public void setValue(float value) {

        this.value = value;
    }

    @Override
    public String toString() {

        // Unit 0, or any unknown unit, prints the bare number: value 12 with unit 1 gives
        // "12.0pt", and with unit 0 gives "12.0".
        return value + (unit == 1 ? "pt" : unit == 2 ? "%" : unit == 3 ? "em" : "");
    }

}
