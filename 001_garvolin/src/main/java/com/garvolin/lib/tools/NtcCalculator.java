/*
 * Prints a lookup table that maps ADC readings of an NTC thermistor to temperatures. The
 * constructor fills parallel lists with the beta-model resistance for each 0.01 °C step from minT
 * to maxT. It converts the end resistances to ADC codes through a divider formed with a fixed
 * upper resistor. Then, for each code between those two, it inverts the divider and picks a
 * temperature from the lists. main runs it with fixed values, and all work and console output
 * happen inside the constructor.
 */
package com.garvolin.lib.tools;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class NtcCalculator {
    DecimalFormat decimalFormat = new DecimalFormat("#.##");

    /**
     * Parallel lists sharing one index per step; with a positive beta, resistance falls as the
     * index and the temperature rise.
     */
    List<Double> mResistances = new ArrayList<>();
    List<Double> mTemperatures = new ArrayList<>();

    double mUperR;
    int mDigitalFullRangeValue;

    private int getDigValue(double ntcR)
    {
        // Thermistor on the low side of the divider: code = fullRange·R/(upperR+R), truncated.
        // E.g. 10 kΩ with a 1 kΩ upper resistor at 8 bits gives 256·10000/11000 = 232.7, so 232.
        double value = (mDigitalFullRangeValue * ntcR) / (mUperR + ntcR);
        return (int)value;
    }
    private double getTemperatureFromDig(int dig)
    {
        // Inverts the divider formula, then returns the first and coldest tabulated temperature
        // whose resistance is already below r; if none is, the warmest entry is used.
        double r = (dig*mUperR) / (mDigitalFullRangeValue-dig);
        for (int i = 0; i < mResistances.size(); i++)
            if(mResistances.get(i) < r)
                return mTemperatures.get(i);
        return mTemperatures.get(mTemperatures.size()-1);
    }

    private NtcCalculator(
            double r0,          // unit: Ohm
            double upperR,      // unit: Ohm
            double beta,        // unit: Kelvin
            double t0,          // unit: Celcius
            int minT,           // unit: Celcius
            int maxT,           // unit: Celcius
            int resolution,
            int digits          // number of digits of output, 0,1,2)
            )
    {
        mUperR = upperR;
        // Full-scale count, e.g. 2^8 = 256 for resolution 8.
        mDigitalFullRangeValue = (int) Math.pow(2,resolution);

        // Steps in hundredths of a degree, so -45 to 130 gives 17501 entries.
        for(int t=minT*100; t<=maxT*100;t++)
        {
            double celsiusT = t*0.01;
            double kelvinT = celsiusT + 273.15;

            // reference temperature of the beta equation is t0
            double resitance =  r0*Math.exp(beta*((1/kelvinT)-(1/(t0+273.15))));
            mResistances.add(resitance);
            mTemperatures.add(celsiusT); 
        }
        // If minT is above maxT the lists stay empty and the get calls below would throw, so the
        // constructor returns without printing.
        if(mResistances.size() <= 0 )
            return;

        // The last entry is the warmest and so has the lowest resistance, which gives the smallest
        // code.
        double minR = mResistances.get(mResistances.size()-1);
        double maxR = mResistances.get(0);

        int minDigitalValue = getDigValue(minR);
        int maxDigitalValue = getDigValue(maxR);

        String str = "";
        for (int dig = minDigitalValue; dig <= maxDigitalValue; dig++) 
        {
            double temperature = getTemperatureFromDig(dig);
            // Scales by 10^digits and truncates toward zero, e.g. 25.37 °C with digits 1 becomes
            // 253.
            int intT = (int)(temperature * Math.pow(10, digits));
            // Each output line is the integer followed by a // note with the code and the
            // temperature.
            str += intT + ",//Dig:" + dig + " - T:" + decimalFormat.format(temperature) + "°C\r\n";
        }
        System.out.println(str);
    }
    public static void main(String[] args) 
    {
        // The object is not used further; constructing it prints the table.
        NtcCalculator ntc = new NtcCalculator(10000.0,
                                            1000.0,
                                            3900.0,
                                            25.0,
                                            -45,
                                            130,
                                            8,
                                            1);
    }
}
