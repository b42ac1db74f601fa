/*
 * Formats doubles as text: whole percentages, decimals rounded half-up to two or one place, and
 * whole values without a fraction.
 */
package com.elritec.app.doctor.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class MathsUtil {

	public final static String getPercent(double up, double down) {
		String result = "";
		if (down != 0) {
			double ratio = (up / down);
			
			// The % pattern scales by 100 and rounds to a whole number, so 1/3 gives "33%".
			DecimalFormat df = new DecimalFormat("##%");
			result = df.format(ratio);
		} else {
			result = "0%";
		}

		return result;
	}

	/**
	 * 保留两位小数
	 * @param d
	 * @return
	 */
	public final static String getDecimalFormat(double d) {
		String text = "";
		// BigDecimal(double) keeps the exact binary value, so 2.675 rounds to 2.67, while whole
		// values such as 3.0 skip rounding and return "3.0".
		BigDecimal bd = new BigDecimal(d);
		if(d == (int)d){
		text = String.valueOf(d);
	}else{
		bd = bd
				.setScale(2, BigDecimal.ROUND_HALF_UP);
		text = bd.toString();
	}
	return text;
}
	/**
	 * 保留一位小数
	 * @param d
	 * @return
	 */
public final static String getDecimalFormatOne(double d) {
	String text = "";
	BigDecimal bd = new BigDecimal(d);
	if(d == (int)d){
		text = String.valueOf(d);
	}else{
		bd = bd
				.setScale(1, BigDecimal.ROUND_HALF_UP);
		text = bd.toString();
	}
	return text;
}
	
	
	public final static String getNumFormat(double d) {
		String text = "";
		// Any fraction, negative ones too, is kept, e.g. -1.5 gives "-1.5".
		if (d-(int)d!=0.0){
			System.out.println(d);
			text =String.valueOf(d);
		}else{
			// A whole value prints without its fraction: 5.0 gives "5".
			text =  String.valueOf((int)d);
		}
		return text;
	}
}
