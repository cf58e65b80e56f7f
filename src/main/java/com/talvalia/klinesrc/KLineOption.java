/*
 * Holds every drawing setting of the chart as public fields, filled from the option JSON by Gson
 * in KLineModule. The field initializers serve as defaults, because Gson starts from the
 * no-argument constructor and overwrites only the keys present. setOption_sync replaces the whole
 * object, while setPrice_sync edits the three price fields in place.
 */
package com.talvalia.klinesrc;

/**
 * dynamicValueWidth has no initializer, so it is 0 unless the JSON sets it. KLineModule converts
 * it with dipToPix into the view's rightPadding.
 */
public class KLineOption{
	/**
	 * The price lines are kept as strings exactly as the script sends them, and setPrice_sync
	 * overwrites each one only when its key is present.
	 */
	public String currentPrice;
	public String stopProfit;
	public String stopLoss;
	public String currentPriceDescText;
	public String stopProfitDescText;
	public String stopLossDescText;
	public String[] tipText;
	
	
	
	//标签大小
	public int textAreaSize = 48;
	//标签大小百分比
	public float textFontSizePercent = 1;
	//柱子宽度
	public int pillarWidth = 16;
	//最小柱子宽度
	public int minPillarWidth = 6;
	//小数点位数
	public int decimalplace = 2;
	//标签区方框颜色
	public String borderColor = "#c0c0c0";
	//背景色
	public String bgColor = "#ffffff";
	// 刻度颜色
		public String rangeColor = "#888888";
	// 刻度时间颜色
		public String timeRangeColor = "#010101";
	//交易量占比，加MACD不得超过1
	public float volAreaWeight = 0.15f;
	//MACD占比，加VOL不得超过1
	public float macdAreaWeight = 0f;
	//K线涨颜色
	public String colorForKlineUp = "#ee524e";
	//K线跌颜色
	public String colorForKlineDown ="#49bd7d";
	// 选中K线区域背景色
		public String selectedItemBgColor = "#1a000000";
	//是否绘制分时
	public boolean isMinute = false;
	//分时线颜色
	public String minuteLineColor = "#35c8b1";
	//分时填充颜色
	public String minuteFillColor = "#dfefed";
	//提示信息背景
	public String tipBgColor = "#cb000000";
	//提示信息框颜色
	public String tipBorderColor = "#bcdef1";
	//提示信息字体颜色
	public String tipTextColor = "#bcdef1";
	public String tipTextColorForUp = "#fd8366";
	public String tipTextColorForDown = "#47f03f";
	//MACD数值颜色
	public String macdValueColor = "#0f8988";
	//DIF线颜色
	public String difColor = "#49bd7d";
	//DEA线颜色
	public String deaColor = "#cf16d2";
	//MACD涨颜色
	public String macdUpColor = "#ee524e";
	//MACD跌颜色
	public String macdDownColor = "#49bd7d";
	
	//是否绘制动态价格
	public boolean drawDynamicValue = false;
	//动态价格显示宽度
	public int dynamicValueWidth;
	
	//止盈止损是否与当前线的价格方向一致
	public boolean stopProfitLossOnTopDown = false;
	//数据的时间与现在的时间差
	public int timeDifference = 0;
	
	
	
	
	//均线
	public int[] maItems = new int[] { 5, 10, 30};
	//均线颜色
	public String[] maColors = new String[] { "#35c8b1", "#e7b574", "#cf16d2" };
	//成交量均线
	public int[] volMaItems = new int[] { 5, 10 };
	//成交量均线颜色
	public String[] volMaColors = new String[] { "#35c8b1", "#e7b574" };
	// ma60 颜色
		public String ma60Color = "#cf16d2";
	
	
	
	//交易量标签颜色
	public String volTextColor = "#3283c5";
	//MACD参数
	public int[] macdConfig = { 12, 26, 9 };
	//时间格式
	public String timeFormat = "MM-dd HH:mm";
	
	
	//右侧实时价格方框颜色
	public String currentPriceBgColor = "#4186c9";
	
	//右侧实时价格文字颜色
	public String currentPriceTextColor = "#ffffff";
	//止盈文字颜色
	public String stopProfitTextColor = "#ffffff";
	//止损文字颜色
	public String stopLossTextColor = "#ffffff";


	public int kdj_cycle = 9;
	public int kdj_smoothMoveCycle = 3;
	/**
	 * The two default factors are 1/3 and 2/3, which together make 1.
	 */
	public float []kdj_smoothFactors = {1.0f/3f,2.0f/3f};




}
