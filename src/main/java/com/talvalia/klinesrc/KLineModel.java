/*
 * Mutable holder for one candlestick bar's time, prices, volume and indicator values (moving
 * averages, MACD, KDJ); with no logic, numeric fields start at zero and arrays at null.
 */
package com.talvalia.klinesrc;

public class KLineModel {

    public long times;

    public double close;
    // MA
    public double[] maValues;
    public double[] volMaValues;

    public double ma60;

    //Macd
    public double dif;
    public double dea;
    public double macd;

    //KDJ
    public double K;
    public double D;
    public double J;

    //K
    public double open;
    public double high;
    public double low;
    //volume
    public double vol;
    //color
    public int color;

    public int x;

    public double val;

    public double ema1;
    public double ema2;
}
