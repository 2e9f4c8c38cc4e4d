/*
 * Prints an ADC-code-to-temperature lookup table for an NTC thermistor in a voltage divider. The
 * constructor tabulates the thermistor's resistance with the beta equation every 0.01 °C from minT
 * to maxT. It converts the coldest and hottest resistances into ADC codes. For each code in
 * between, it inverts the divider and looks the resulting resistance up in that table.
 */
package com.garvolin.lib.tools;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class NtcCalculator {

    DecimalFormat decimalFormat = new DecimalFormat("#.##");

    List<Double> mResistances = new ArrayList<>();
    List<Double> mTemperatures = new ArrayList<>();
    double mUperR;
    int mDigitalFullRangeValue;

    private int getDigValue(double ntcR) {
        // The NTC sits below the fixed upper resistor, so the code is fullRange·R/(Rup+R). For
        // example, R = Rup = 10000 at 8 bits gives 256·0.5 = 128.
        final double value = mDigitalFullRangeValue * ntcR / (mUperR + ntcR);
        return (int) value;
    }

    private double getTemperatureFromDig(int dig) {
        // Inverts the divider formula, so code 128 of 256 with Rup = 10000 gives 10000 Ω.
        final double r = dig * mUperR / (mDigitalFullRangeValue - dig);
        for (int i = 0; i < mResistances.size(); i++) {
            // With a positive beta, resistance falls as temperature rises. The first entry below r
            // is therefore the lowest tabulated temperature at which the NTC has dropped under r.
            if (mResistances.get(i) < r) {
                return mTemperatures.get(i);
            }
        }
        return mTemperatures.get(mTemperatures.size()-1);
    }

    private NtcCalculator(double r0, double upperR, double beta, double t0, int minT, int maxT, int resolution, int digits) {
        mUperR = upperR;
        // A resolution of 8 gives a full range of 256.
        mDigitalFullRangeValue = (int) Math.pow(2, resolution);
        // Steps in hundredths of a degree, so -25 to 125 yields 15001 entries.
        for (int t = minT * 100; t <= maxT * 100; t++) {
            final double celsiusT = t * 0.01;
            final double kelvinT = celsiusT + 273.15;
            // Reference temperature fixed at 25 degrees Celsius (1 / 298.15 K)
            final double resitance = r0 * Math.exp(beta * ((1/kelvinT) - 0.0033540164346805303));
            mResistances.add(resitance);
            mTemperatures.add(celsiusT);
        }
        // An empty table, when minT is greater than maxT, ends the constructor with no output.
        if (mResistances.size() <= 0) {
            return;
        }
        // The last entry is the hottest, which has the lowest resistance and so gives the smallest
        // code.
        final double minR = mResistances.get(mResistances.size() - 1);
        final double maxR = mResistances.get(0);
        final int minDigitalValue = getDigValue(minR);
        final int maxDigitalValue = getDigValue(maxR);
        String str = "";
        for (int dig = minDigitalValue; dig <= maxDigitalValue; dig++) {
            double temperature = getTemperatureFromDig(dig);
            // digits scales the temperature into a fixed-point integer: 1 turns 25.0 °C into 250.
            // The cast truncates toward zero.
            int intT = (int) (temperature * Math.pow(10, digits));
            str += intT + ",//Dig:" + dig + " - T:" + decimalFormat.format(temperature) + "°C\r\n";
        }
        System.out.println(str);
    }

    public static void main(String[] args) {
        new NtcCalculator(10000, 10000, 3400, 25, -25, 125, 8, 1);
    }
}
